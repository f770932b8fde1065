package dorvefen.nlp.common.util;

import static org.junit.Assert.assertTrue;

import dorvefen.nlp.morph.MorphDBLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

public class VerbStatsUtilTest {

	@Test
	public void mainCountsVerbLemmasOfIndexFiles() throws Exception {
		MorphDBLoader.main(new String[] {
				new File(getClass().getResource("/morph/morph_small.txt").toURI()).getPath() });
		String dir = new File(getClass().getResource("/morph/verbstats").toURI()).getPath();
		PrintStream old = System.out;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bos, true, "UTF-8"));
		try {
			VerbStatsUtil.main(new String[] { "-r", dir, "-s", "1", "-e", "1" });
		} finally {
			System.setOut(old);
		}
		String out = bos.toString("UTF-8");
		// ran, ran, runs, run and running fold into run; is and increased stay below 5
		assertTrue(out, out.contains("run (5)"));
		assertTrue(out, !out.contains("increase ("));
	}
}

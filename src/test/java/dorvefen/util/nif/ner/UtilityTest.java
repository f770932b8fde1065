/*
 * Checks the resource usage report: a copy of the idx_a.xml test index gets a resource ne element
 * added, Utility.prepResourceUsageReport runs on it while standard output is captured, and the
 * captured text must show the tagged resource and the paper and resource totals.
 */
package dorvefen.util.nif.ner;

import static org.junit.Assert.assertTrue;

import dorvefen.nlp.common.CharSetEncoding;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void reportCountsPapersWithResources() throws Exception {
		// String.replace adds the ne element after every occurrence of this tree ending, so the
		// copy differs from idx_a.xml only by those added annotations.
		String s = new String(Files.readAllBytes(new File(CRFRecognizersTest.res("idx_a.xml")).toPath()), StandardCharsets.UTF_8)
				.replace("(NN software))))) (. .)))</pt>", "(NN software))))) (. .)))</pt><ne start=\"26\" end=\"32\" type=\"resource\" />");
		File f = tmp.newFile("r.xml");
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
		PrintStream old = System.out;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The output is captured as UTF-8 and decoded with the same charset below, and the finally
		// block puts the old stream back even when the report throws.
		System.setOut(new PrintStream(bos, true, "UTF-8"));
		try {
			Utility.prepResourceUsageReport(Arrays.asList(f.getPath()), CharSetEncoding.UTF8);
		} finally {
			System.setOut(old);
		}
		String out = bos.toString("UTF-8");
		assertTrue(out, out.contains("S0001,ImageJ"));
		assertTrue(out, out.contains("#of papers with resources:1 (out of 2 papers)."));
		assertTrue(out, out.contains("Total resources tagged:1"));
	}
}

package dorvefen.nlp.types;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class AnnotatedSentenceTest {

	@Test
	public void mainPrintsTermPositions() throws Exception {
		PrintStream orig = System.out;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bos, true, "UTF-8"));
		try {
			AnnotatedSentence.main(new String[0]);
		} finally {
			System.setOut(orig);
		}
		String[] lines = bos.toString("UTF-8").trim().split("\\r?\\n");
		assertEquals(5, lines.length);
		assertEquals("TermPosInfo::[term=This,startIdx=0,endIdx=4]", lines[0]);
		assertEquals("TermPosInfo::[term=.,startIdx=19,endIdx=20]", lines[4]);
	}
}

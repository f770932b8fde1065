/*
 * Tests AnnotatedSentence and NERSentence: the term positions printed by main, the sentence text
 * fromXML rebuilds around dollar prices, and IOB parsing when the last token begins an entity.
 */
package dorvefen.nlp.types;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.jdom.Element;
import org.junit.Test;

public class AnnotatedSentenceTest {

	@Test
	public void mainPrintsTermPositions() throws Exception {
		PrintStream orig = System.out;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// System.out is swapped for a UTF-8 buffer so the printed lines can be checked, and it is
		// restored in finally.
		System.setOut(new PrintStream(bos, true, "UTF-8"));
		try {
			AnnotatedSentence.main(new String[0]);
		} finally {
			System.setOut(orig);
		}
		String[] lines = bos.toString("UTF-8").trim().split("\\r?\\n");
		// Ends are exclusive: "This" runs from 0 to 4, and the final period from 19 to 20.
		assertEquals(5, lines.length);
		assertEquals("TermPosInfo::[term=This,startIdx=0,endIdx=4]", lines[0]);
		assertEquals("TermPosInfo::[term=.,startIdx=19,endIdx=20]", lines[4]);
	}

	@Test
	public void fromXMLKeepsDollarSignsOfPrices() {
		Element e = new Element("sentence");
		e.addContent(new Element("text").setAttribute("idx", "1").setText("A dose costs ($5) or \"$10\" ."));
		e.addContent(new Element("pt").setAttribute("idx", "1").setText("(S1 (S (NP (DT A))))"));
		// Brackets and quotes come out separated by spaces, but "$5" and "$10" keep the dollar
		// sign attached to the number.
		assertEquals("A dose costs ( $5 ) or \" $10 \" .", AnnotatedSentence.fromXML(1, e).getSentence());
	}

	@Test
	public void iobEntityAtSentenceEndIsKeptWhole() {
		NERSentence ns = NERSentence.fromIOB("Patients|O received|O clozapine|B-DRUG");
		// No O token follows clozapine, yet the entity must still be closed and kept whole.
		assertEquals(1, ns.getNeList().size());
		assertEquals("clozapine", ns.getSentence().substring(ns.getNeList().get(0).getStartIdx(),
				ns.getNeList().get(0).getEndIdx()));
	}
}

/*
 * Checks that IOB2SentenceAligner maps each "token|tag" pair of an IOB line back to character
 * offsets in the raw sentence, where "(in" and "vitro)." are written without spaces. It then turns
 * a span given in IOB-line offsets back into the matching sentence tokens.
 */
package dorvefen.nlp.tools.sentence;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

public class IOB2SentenceAlignerTest {

	@Test
	public void alignsIOBLineWithSentence() throws Exception {
		String sentence = "IL-2 activates T cells (in vitro).";
		String iob = "IL-2|B-protein activates|O T|B-cell_type cells|I-cell_type (|O in|O vitro|O )|O .|O";
		List<TokenInfo> tiList = IOB2SentenceAligner.toTokens(sentence);
		List<IOBTokenInfo> iobList = IOB2SentenceAligner.toIOBTokens(iob);
		List<IOBMatchToken> mtList = new IOB2SentenceAligner(tiList, iobList).align();
		// There is exactly one match per IOB token, each holding that IOB token first and spanning
		// its text in the sentence.
		assertEquals(iobList.size(), mtList.size());
		for (int i = 0; i < mtList.size(); i++) {
			IOBMatchToken mt = mtList.get(i);
			assertSame(iobList.get(i), mt.getIobTiList().get(0));
			assertEquals(iobList.get(i).getTokValue(), sentence.substring(mt.getStart(), mt.getEnd()));
		}
		// the raw IOB span of "T|B-cell_type cells|I-cell_type" gives back the sentence tokens
		IOBTokenInfo t = iobList.get(2), cells = iobList.get(3);
		// These start and end offsets are positions in the IOB line, not in the sentence.
		List<TokenInfo> found = IOB2SentenceAligner.findMatchingTokenInfosByIOB(t.getStart(), cells.getEnd(), mtList);
		assertEquals(2, found.size());
		assertEquals("T cells", sentence.substring(found.get(0).getStart(), found.get(1).getEnd()));
		assertEquals("cell_type", t.getNeType());
	}
}

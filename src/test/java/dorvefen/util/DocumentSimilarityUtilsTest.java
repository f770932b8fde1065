/*
 * Builds two small document models over one shared vocabulary and checks DocumentSimilarityUtils.
 * KL divergence must match a hand-computed add-one smoothed value and be zero for a document
 * against itself. JS divergence must be positive, symmetric, and zero for identical documents.
 */
package dorvefen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dorvefen.learning.em.DocumentModel;
import dorvefen.learning.em.Vocabulary;

import java.util.Arrays;

import org.junit.Test;

public class DocumentSimilarityUtilsTest {

	/**
	 * Each space-separated token adds a count of one for its vocabulary id, so a repeated word
	 * adds up (fever reaches 2). prepWordCountMap runs only after all counts are in.
	 */
	static DocumentModel doc(Vocabulary v, String text) {
		DocumentModel dm = new DocumentModel(30, 1, text);
		for (String w : text.split(" ")) {
			dm.addWordFreq(v.addWord(w), 1);
		}
		dm.prepWordCountMap();
		return dm;
	}

	@Test
	public void klAndJsDivergencesOfTwoDocuments() {
		Vocabulary v = new Vocabulary();
		DocumentModel d1 = doc(v, "aspirin reduces fever fever");
		DocumentModel d2 = doc(v, "aspirin causes bleeding");
		assertEquals(2f, d1.getWordFreqMap().get(v.addWord("fever")), 0);

		DocumentSimilarityUtils dsu = new DocumentSimilarityUtils();
		// Both documents share five vocabulary words: aspirin, reduces, fever, causes and
		// bleeding.
		dsu.initialize(Arrays.asList(d1, d2));
		// add-one smoothing over V=5 words: d1 has 4 tokens, d2 has 3
		double kl = 2 / 9. * Math.log((2 / 9.) / (2 / 8.)) + 2 / 9. * Math.log((2 / 9.) / (1 / 8.))
				+ 3 / 9. * Math.log((3 / 9.) / (1 / 8.)) + 2 * (1 / 9. * Math.log((1 / 9.) / (2 / 8.)));
		// Worked term for fever: (2+1)/(4+5)=3/9 in d1 against (0+1)/(3+5)=1/8 in d2, giving
		// 3/9·ln(8/3).
		assertEquals(kl, dsu.calcKLDiv(d1, d2), 1e-9);
		assertEquals(0, dsu.calcKLDiv(d1, d1), 1e-12);

		double js = dsu.calcJSDiv(d1, d2);
		assertTrue(js > 0);
		assertEquals(js, dsu.calcJSDiv(d2, d1), 1e-12);
		assertEquals(0, dsu.calcJSDiv(d2, d2), 1e-12);
		// the cached symmetric KL of a pair is not taken for its JS divergence
		dsu.calcSymKLDiv(d1, d2, 0, 1);
		// The indices 0 and 1 are the same ones just given to calcSymKLDiv, so the result must
		// still equal the uncached JS value.
		assertEquals(js, dsu.calcJSDiv(d1, d2, 0, 1), 1e-6);
	}
}

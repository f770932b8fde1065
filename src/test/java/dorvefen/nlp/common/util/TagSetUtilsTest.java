package dorvefen.nlp.common.util;

import static org.junit.Assert.*;

import dorvefen.nlp.common.HeadWordDeterminer;
import dorvefen.nlp.common.Node;
import dorvefen.nlp.common.ParseTreeManager;

import org.junit.Test;

/**
 * The integer codes that callers compare against literals (HeadWordDeterminer, SRLUtils,
 * AppositionExtractor, ...).
 */
public class TagSetUtilsTest {

	@Test
	public void codesCallersRelyOn() {
		String[] pos = {"CC", "CD", "DT", "IN", "JJ", "JJR", "JJS", "NN", "NNS", "NNP", "NNPS", "POS", "RB",
				"TO", "VB", "VBD", "VBG", "VBN", "VBP", "VBZ", "WDT", "WRB", "$", ".", ",", ":", "''", "AUX"};
		int[] posCodes = {1, 2, 3, 6, 7, 8, 9, 12, 13, 14, 15, 17, 20, 25, 27, 28, 29, 30, 31, 32, 33, 36, 38, 39,
				40, 41, 48, 50};
		for (int i = 0; i < pos.length; i++)
			assertEquals(pos[i], posCodes[i], TagSetUtils.getPOSTagCode(pos[i]));
		assertEquals(42, TagSetUtils.getPOSTagCode("-LRB-"));
		assertEquals(0, TagSetUtils.getPOSTagCode("NP"));

		String[] syn = {"S", "SBAR", "SBARQ", "ADJP", "ADVP", "NP", "NX", "PP", "PRN", "QP", "UCP", "VP", "WHPP"};
		int[] synCodes = {101, 102, 103, 106, 107, 113, 114, 115, 116, 118, 120, 121, 125};
		for (int i = 0; i < syn.length; i++)
			assertEquals(syn[i], synCodes[i], TagSetUtils.getPTB2SynTagCode(syn[i]));
		assertEquals(113, TagSetUtils.getPTB2SynTagCode("NP-SBJ-1"));
		assertEquals(0, TagSetUtils.getPTB2SynTagCode("S1"));
		assertEquals(0, TagSetUtils.getPTB2SynTagCode("-NONE-"));
		assertEquals(0, TagSetUtils.getPTB2SynTagCode("NN"));

		// getTagCode: word tags and phrase labels in one space, punctuation skipped as 0
		assertEquals(12, TagSetUtils.getTagCode("NN"));
		assertEquals(38, TagSetUtils.getTagCode("$"));
		assertEquals(113, TagSetUtils.getTagCode("NP"));
		assertEquals(0, TagSetUtils.getTagCode(","));
		assertEquals(0, TagSetUtils.getTagCode("-RRB-"));
	}

	@Test
	public void wordClassPredicates() {
		assertTrue(TagSetUtils.isNoun("NNPS") && !TagSetUtils.isNoun("NP"));
		assertTrue(TagSetUtils.isNounOrNounPhrase("NP") && TagSetUtils.isNounOrNounPhrase("NNS"));
		assertTrue(TagSetUtils.isVerb("VBZ") && !TagSetUtils.isVerb("AUX") && !TagSetUtils.isVerb("MD"));
		assertTrue(TagSetUtils.isVerbPhrase("VP") && !TagSetUtils.isVerbPhrase("VBD"));
		assertTrue(TagSetUtils.isAdjective("JJR") && !TagSetUtils.isAdjective("RB"));
		assertTrue(TagSetUtils.isParticiple("VBN") && TagSetUtils.isParticiple("VBG") && !TagSetUtils.isParticiple("VBD"));
		assertTrue(TagSetUtils.isLeftParen("-LRB-") && TagSetUtils.isRightParen(")") && !TagSetUtils.isLeftParen("-RRB-"));
		assertTrue(TagSetUtils.isPunctuation(",") && TagSetUtils.isPunctuation(".") && !TagSetUtils.isPunctuation("$"));
	}

	@Test
	public void headRulesUseTheCodes() throws Exception {
		HeadWordDeterminer hwd = new HeadWordDeterminer();
		hwd.initialize();
		Node root = ParseTreeManager.asParseTree(
				"(S1 (S (NP (DT The) (JJ big) (NN dog) (POS 's)) (VP (MD will) (VP (VB bark) (PP (IN at) (NP (NNS cats))))) (. .)))");
		Node s = root.getChildAt(0);
		Node np = s.getChildAt(0);
		assertEquals("'s", hwd.findHead(np).getToken());
		assertEquals("will", hwd.findHead(s).getToken());
		assertEquals("bark", hwd.findHead(s.getChildAt(1).getChildAt(1)).getToken());
		Node pp = s.getChildAt(1).getChildAt(1).getChildAt(1);
		assertEquals("at", hwd.findHead(pp).getToken());
	}
}

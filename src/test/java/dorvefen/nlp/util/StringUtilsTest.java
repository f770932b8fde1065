package dorvefen.nlp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dorvefen.nlp.types.Range;

import org.junit.Test;

public class StringUtilsTest {

	static final String SENTENCE = "Cells (IL-6) were treated with drug.";

	@Test
	public void alignsParseTokensWithSentenceIgnoringWhitespace() {
		// tree text puts a space between every token; the range is into the raw sentence, end exclusive
		Range r = StringUtils.containingRangeNoWhiteSpace("( IL-6 ) were treated", SENTENCE);
		// "Cells " is 6 characters, so "(" is at 6. Adding "(IL-6) were treated" (19 characters)
		// ends the range at 25.
		assertEquals(new Range(6, 25), r);
		assertEquals("(IL-6) were treated", SENTENCE.substring(r.getStartIdx(), r.getEndIdx()));
		// the first occurrence wins, and the range starts on a matched character, not on a space
		assertEquals(new Range(1, 3), StringUtils.containingRangeNoWhiteSpace(" a b", "xab ab"));
		assertNull(StringUtils.containingRangeNoWhiteSpace("were treated drug", SENTENCE));

		// exact search does not see the tokenized text; the no-space search does
		assertNull(StringUtils.findContainingRange("( IL-6 )", SENTENCE));
		// "were" starts at 13, and 13 plus the 12 characters of "were treated" gives 25.
		assertEquals(new Range(13, 25), StringUtils.findContainingRange("were treated", SENTENCE));
		assertEquals(new Range(6, 12), StringUtils.findContainingRangeNoSpace("( IL-6 )", SENTENCE));

		// sub-strings cut around a whitespace-tolerant match (SRLUtils.findDistance2)
		assertEquals("(IL-6) were treated with drug.", StringUtils.subStrBeginningRobust(SENTENCE, "( IL-6 )"));
		assertEquals("Cells (IL-6)", StringUtils.subStrEndingRobust(SENTENCE, "( IL-6 )"));
		// The ending cut keeps the searched word itself.
		assertEquals("Cells (IL-6) were", StringUtils.subStrEnding(SENTENCE, "were"));
		// The exact variant gives null when the text is not found character for character.
		assertNull(StringUtils.subStrBeginning(SENTENCE, "( IL-6 )"));
	}

	@Test
	public void comparesIgnoringWhitespace() {
		// A tab counts as whitespace just like a space.
		assertTrue(StringUtils.matchesNoWhiteSpace("Cells ( IL-6 ) were", "Cells (IL-6)\twere"));
		assertFalse(StringUtils.matchesNoWhiteSpace("Cells (IL-6) were", "Cells (IL-6) was"));
		assertTrue(StringUtils.startsWithRobust("( IL-6 ) were treated", "(IL-6)"));
		// The check fails when the prefix is longer than the string.
		assertFalse(StringUtils.startsWithRobust("(IL-6)", "( IL-6 ) were"));
		assertTrue(StringUtils.endsWithRobust(SENTENCE, "with drug ."));
	}

	@Test
	public void fuzzyToleranceIsAFractionOfTheLongerString() {
		// 10 characters at 0.15: one edit passes, two do not
		assertTrue(StringUtils.fuzzyMatches("abcdefghij", "abcdefghiX", 0.15));
		assertFalse(StringUtils.fuzzyMatches("abcdefghij", "abcdefghXY", 0.15));
		// parser output of the same sentence with other tokenization still matches
		assertTrue(StringUtils.fuzzyMatches("Cells were treated with IL-6 for two days.",
				"Cells were treated with IL-6 for 2 days .", 0.15));
		assertFalse(StringUtils.fuzzyMatches("Cells were treated with IL-6 for two days.",
				"The mice were killed after two days .", 0.15));
		// the no-space variant ignores spacing before measuring
		assertTrue(StringUtils.fuzzyMatchNoSpace("the ( IL-6 ) receptor", "the (IL-6) receptors"));
		assertFalse(StringUtils.fuzzyMatchNoSpace("the receptor", "a ligand"));
	}

	@Test
	public void containsAcceptsANearlyEqualPartAboveTheSimilarity() {
		// The sentence tags and the spaces next to them are removed.
		String oldLine = StringUtils.trimSentenceTags("<s> Cells were treated. The mice died . </s>");
		assertEquals("Cells were treated. The mice died .", oldLine);
		assertTrue(StringUtils.contains(oldLine, "The mice died.", 0.9));
		// 10 non-space characters: one edit gives similarity 0.9, two give 0.8
		assertTrue(StringUtils.contains(oldLine, "he mice dyed", 0.9));
		assertFalse(StringUtils.contains(oldLine, "he mice dyex", 0.9));
		assertFalse(StringUtils.contains(oldLine, "Rats survived.", 0.9));
	}

	@Test
	public void tokenizeKeepsCharOffsets() {
		String s = "  Tg(lhx5) mouse\tline ";
		// The idx is a character offset into the original string. The two leading spaces put
		// "Tg(lhx5)" at 2, and it ends at 10, so "mouse" is at 11 and "line" follows the tab at
		// 17.
		StringUtils.TokenInfo[] toks = StringUtils.tokenize(s);
		assertEquals(3, toks.length);
		assertEquals("Tg(lhx5)", toks[0].getToken());
		assertEquals(2, toks[0].getIdx());
		assertEquals("mouse", toks[1].getToken());
		assertEquals(11, toks[1].getIdx());
		assertEquals("line", toks[2].getToken());
		assertEquals(17, toks[2].getIdx());
		// The slice from the second token to the end of the third keeps the tab between them.
		assertEquals("mouse\tline", s.substring(toks[1].getIdx(), toks[2].getIdx() + toks[2].getToken().length()));
	}
}

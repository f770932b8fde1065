/*
 * Tests three sentence lexers. values drains a lexer and checks every token's value against the
 * input substring at its offsets. SentenceLexer keeps 1,000, 2.5, e.g and -- whole; SentenceLexer2
 * splits them at punctuation; WSSentenceLexer splits on whitespace and keeps codes like -LRB-
 * intact.
 */
package dorvefen.nlp.tools.sentence;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SentenceLexerTest {
	/**
	 * A non-breaking space sits between 2.5 and million, and it must never come out as a token.
	 */
	static final String ST = "About 36% of patients reported drug abuse [European Addiction Severity Index (EuropASI)]"
			+ " with a high prevalence, e.g. 1,000 of 2.5\u00a0million users--they describe drugs as 'good' or 'terrible'-an indication.";

	static List<String> values(SentenceLexer sl, String s) throws Exception {
		List<String> list = new ArrayList<String>();
		TokenInfo ti;
		while ((ti = sl.getNextTI()) != null) {
			assertEquals(s.substring(ti.getStart(), ti.getEnd()), ti.getTokValue());
			list.add(ti.getTokValue());
		}
		return list;
	}

	@Test
	public void tokensAndOffsets() throws Exception {
		List<String> toks = values(new SentenceLexer(ST), ST);
		assertEquals("[About, 36, %, of, patients, reported, drug, abuse, [, European, Addiction, Severity, Index, (, EuropASI, ), ]]",
				toks.subList(0, 17).toString());
		assertTrue(toks.containsAll(java.util.Arrays.asList("prevalence", ",", "e.g", "1,000", "2.5", "million", "--", "'", "terrible", "-", "an", ".")));
		assertFalse(toks.contains("\u00a0"));

		List<String> fine = values(new SentenceLexer2(ST), ST);
		assertTrue(fine.containsAll(java.util.Arrays.asList("1", ",", "000", "2", ".", "5", "e", "g")));
		assertFalse(fine.contains("--") || fine.contains("2.5"));

		// The double space before "left" must not yield an empty token.
		String pb = "John -LRB- Jr. -RRB-  left .";
		assertEquals("[John, -LRB-, Jr., -RRB-, left, .]", values(new WSSentenceLexer(pb), pb).toString());
	}

	@Test
	public void bracketCodesStayWhole() throws Exception {
		String s = "ImageJ -LRB- NIH -RRB- and -LSB- 1 -RSB- .";
		// SentenceLexer2 must not split the bracket codes at their hyphens.
		assertEquals("[ImageJ, -LRB-, NIH, -RRB-, and, -LSB-, 1, -RSB-, .]", values(new SentenceLexer2(s), s).toString());
	}
}

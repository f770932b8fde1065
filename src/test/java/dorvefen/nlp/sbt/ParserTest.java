/*
 * Exercises the sentence boundary tokenizer Parser through both main methods and through
 * parseContent, on text with abbreviations, decimals, EOS labels and a bare less-than sign. Each
 * token prints as TokenInfo with its tag set, and the tests compare these strings exactly, so any
 * change to token splitting or tagging shows up here as a mismatch.
 */
package dorvefen.nlp.sbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dorvefen.nlp.common.CharSetEncoding;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParserTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void parserTestsMainTokenizesTheSample() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// System.out is swapped for a UTF-8 buffer so that main's printout can be searched, and
		// the finally block restores it even when main throws.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			ParserTests.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String s = buf.toString("UTF-8");
		// The whole output is the assertion message, so a failure shows everything main printed.
		assertTrue(s, s.contains("OK (1 test)"));
		// "C9572-7.5KU, 1917 units/mg solid).<EOS>": a dashed word with a decimal number inside, a
		// number, then the sentence end and its label
		assertTrue(s, s.contains("TokenInfo::[C9572-7.5KU,tags={11,19,5,13}]\nTokenInfo::[,,tags={14}]\n"
				+ "TokenInfo::[1917,tags={18}]\n"));
		assertTrue(s, s.contains("TokenInfo::[),tags={3}]\nTokenInfo::[.,tags={1}]\nTokenInfo::[<EOS>,tags={-30}]\n"));
	}

	@Test
	public void parserMainLoadsTheLexiconOfTheCheckout() throws Exception {
		String userHome = System.getProperty("user.home");
		try {
			SentenceBoundaryDetectorTest.prepHome(tmp.newFolder("home"));
			// main reads its lexicon under the user.home that prepHome points at the temporary
			// copy, so the old user.home is put back afterwards for the other tests.
			Parser.main(new String[0]);
		} finally {
			System.setProperty("user.home", userHome);
		}
	}

	/**
	 * Abbreviations (dotted words and listed ones, in any case) and decimal numbers are single
	 * tokens, so only real sentence-end punctuation gets the EOS descriptor (1).
	 */
	@Test
	public void abbreviationsAndNumbersAreNotSentenceEnds() throws Exception {
		Parser p = new Parser();
		// Both maps are read before parsing, and the expected tag sets below come from a Parser
		// holding them. The next test's Parser has neither map, and there a plain word like x gets
		// {5,11,9,16}.
		p.prepAbbrevMap("sbt/abbrv.lst", CharSetEncoding.UTF8);
		p.prepLexiconMap("sbt/LEXICON.BROWN.AND.WSJ", CharSetEncoding.UTF8);
		assertEquals("[TokenInfo::[Dr,tags={16,19}], TokenInfo::[.,tags={1}], TokenInfo::[Smith,tags={13,19,11,5,9,16}], "
				+ "TokenInfo::[took,tags={5,11,9,16}], TokenInfo::[3.5,tags={18}], TokenInfo::[mg,tags={5}], "
				+ "TokenInfo::[(,tags={2}], TokenInfo::[e.g,tags={16}], TokenInfo::[.,tags={1}], "
				+ "TokenInfo::[daily,tags={5,11,9,16}], TokenInfo::[),tags={3}], TokenInfo::[in,tags={8}], "
				+ "TokenInfo::[the,tags={6}], TokenInfo::[U.S,tags={16,19}], TokenInfo::[.,tags={1}], "
				+ "TokenInfo::[<EOS>,tags={-30}], TokenInfo::[Done,tags={13,19,11,5,9,16}], TokenInfo::[?!,tags={1}], "
				+ "TokenInfo::[<EOS>,tags={-30}]]",
				p.parseContent("Dr. Smith took 3.5 mg (e.g. daily) in the U.S.<EOS> Done?!<EOS>").toString());
	}

	@Test
	public void brokenEOSLabelsFailAndAPlainLessThanIsKept() throws Exception {
		Parser p = new Parser();
		// The first string stops before the closing >, and the second has ) where > belongs. Both
		// must raise ParserException with the same message.
		for (String s : new String[] { "the end.<EOS", "the end.<EOS) more" }) {
			try {
				p.parseContent(s);
				fail(s);
			} catch (ParserException e) {
				assertEquals("Not a well formed EOS label", e.getMessage());
			}
		}
		// A < that does not start <EOS becomes its own token with tag 17 instead of raising.
		assertEquals("[TokenInfo::[x,tags={5,11,9,16}], TokenInfo::[<,tags={17}], TokenInfo::[y,tags={5,11,9,16}]]",
				p.parseContent("x < y").toString());
	}
}

package dorvefen.nlp.tools;

import static org.junit.Assert.assertEquals;

import dorvefen.nlp.types.Sentence;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SentenceBoundaryDetectorTest {
	static final String TEXT = "METHODS: Dr. Smith gave the rats 3.5 mg of the drug. Drugs were tested: all of them. "
			+ "Results are shown in Fig. 4 and were confirmed by Dr. Evans. Was it new? Yes!";

	/** a colon ends a sentence only after a section heading */
	static class HeadingCB implements ISentenceBoundaryDetectorCB {
		@Override
		public boolean isEOSAdmissible(String tokValue) {
			// True for "METHODS" but not for "tested", so "METHODS:" ends a sentence and "tested:"
			// does not.
			return tokValue.equals(tokValue.toUpperCase());
		}
	}

	@Test
	public void splitsAtSentenceEndsButNotAfterListedAbbreviationsOrInNumbers() throws Exception {
		// "Dr." and "Fig." are in the acronym list, so they end no sentence
		String acronymFile = new File(getClass().getResource("/sbd/acronyms.lst").toURI()).getPath();
		Map<String, CommonHeadAcronymSet> acroMap = new AcronymFinder().loadAcronymMap(acronymFile);
		SentenceBoundaryDetector sbd = new SentenceBoundaryDetector(new HeadingCB(), acroMap);

		List<String> expected = Arrays.asList("METHODS:", "Dr. Smith gave the rats 3.5 mg of the drug.",
				"Drugs were tested: all of them.", "Results are shown in Fig. 4 and were confirmed by Dr. Evans.",
				"Was it new?", "Yes!");
		assertEquals(expected, sbd.extractSentences(TEXT));

		// Sentence objects print their tokens joined by single spaces, not the original text.
		List<String> sentences = new ArrayList<String>();
		for (Sentence s : sbd.extractSentenceList(TEXT)) {
			sentences.add(s.toString());
		}
		assertEquals(Arrays.asList("METHODS :", "Dr . Smith gave the rats 3.5 mg of the drug .",
				"Drugs were tested : all of them .", "Results are shown in Fig . 4 and were confirmed by Dr . Evans .",
				"Was it new ?", "Yes !"), sentences);
	}

	@Test
	public void lexerMarksSentenceEndsAndKeepsNumbersWhole() throws Exception {
		Lexer lexer = new Lexer("No.1 was 3.5 mg in 2006. The U.S. end");
		StringBuilder buf = new StringBuilder();
		int tok;
		while ((tok = lexer.getNextToken()) != -1) {
			// Single-character tokens come back as their character code, so ' ' is whitespace and
			// 46 below is '.'.
			if (tok != ' ')
				buf.append(tok).append(':').append(lexer.getTokenValue()).append(' ');
		}
		// -3 word, -2 number, -100 end of sentence; a period followed by a word is no sentence end,
		// the first one of the text included
		assertEquals("-3:No 46:. -2:1 -3:was -2:3.5 -3:mg -3:in -2:2006 -100:. -3:The -3:U 46:. -3:S -100:. -3:end ",
				buf.toString());

		// With an empty acronym map, "No.1" still stays whole, as the lexer returns that period as
		// plain 46, not -100.
		SentenceBoundaryDetector sbd = new SentenceBoundaryDetector(new HeadingCB(),
				Collections.<String, CommonHeadAcronymSet> emptyMap());
		assertEquals(Arrays.asList("No.1 was best.", "It is good."), sbd.extractSentences("No.1 was best. It is good."));
	}
}

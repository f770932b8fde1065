package dorvefen.nlp.tools.sentence;

import java.io.IOException;

/**
 * Splits a sentence at whitespace only, for sentences whose text is the parse tree leaves joined
 * by spaces.
 */
public class WSSentenceLexer extends SentenceLexer {

	public WSSentenceLexer(String sentence) {
		super(sentence);
	}

	@Override
	public TokenInfo getNextTI() throws IOException {
		int len = sentence.length();
		while (pos < len && isSpace(sentence.charAt(pos)))
			pos++;
		if (pos >= len)
			return null;
		int start = pos;
		while (pos < len && !isSpace(sentence.charAt(pos)))
			pos++;
		return new TokenInfo(sentence.substring(start, pos), start, pos);
	}
}

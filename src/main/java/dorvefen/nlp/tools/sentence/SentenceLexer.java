package dorvefen.nlp.tools.sentence;

import dorvefen.nlp.common.ParseTreeManager;

import java.io.IOException;

/**
 * Splits a raw sentence into tokens with their character offsets, so that
 * sentence.substring(start, end) equals the token value. A word is a run of letters and digits
 * that may hold a hyphen, period, slash or apostrophe between letters or digits ("IL-2", "1.5",
 * "don't"), and a comma or colon between digits ("1,000", "2:1"). A run of periods, hyphens,
 * backquotes or apostrophes ("...", "--", "``") is one token; any other character is a token by
 * itself. The Penn Treebank bracket codes ("-LRB-", "-RRB-", ...) are one token each. Whitespace,
 * no-break spaces included, separates tokens.
 */
public class SentenceLexer {
	protected String sentence;
	protected int pos = 0;

	public SentenceLexer(String sentence) {
		this.sentence = sentence;
	}

	/**
	 * The next token, or null at the end of the sentence.
	 */
	public TokenInfo getNextTI() throws IOException {
		int len = sentence.length();
		while (pos < len && isSpace(sentence.charAt(pos)))
			pos++;
		if (pos >= len)
			return null;
		int start = pos;
		String code = sentence.substring(start, Math.min(start + 5, len));
		if (!ParseTreeManager.charniak2SpecialChar(code).equals(code)) {
			pos += 5;
			return new TokenInfo(code, start, pos);
		}
		char c = sentence.charAt(pos++);
		if (Character.isLetterOrDigit(c)) {
			while (pos < len) {
				char ch = sentence.charAt(pos);
				if (Character.isLetterOrDigit(ch)) {
					pos++;
				} else if (pos + 1 < len
						&& Character.isLetterOrDigit(sentence.charAt(pos + 1))
						&& isConnector(sentence.charAt(pos - 1), ch, sentence.charAt(pos + 1))) {
					pos += 2;
				} else {
					break;
				}
			}
		} else if (isRepeatable(c)) {
			while (pos < len && sentence.charAt(pos) == c)
				pos++;
		}
		return new TokenInfo(sentence.substring(start, pos), start, pos);
	}

	/**
	 * Whether c joins the letters or digits prev and next into one word.
	 */
	protected boolean isConnector(char prev, char c, char next) {
		if (c == '-' || c == '.' || c == '/' || c == '\'')
			return true;
		if (c == ',' || c == ':')
			return Character.isDigit(prev) && Character.isDigit(next);
		return false;
	}

	protected boolean isRepeatable(char c) {
		return c == '.' || c == '-' || c == '`' || c == '\'';
	}

	protected static boolean isSpace(char c) {
		return Character.isWhitespace(c) || Character.isSpaceChar(c);
	}
}

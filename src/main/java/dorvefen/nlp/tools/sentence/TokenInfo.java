package dorvefen.nlp.tools.sentence;

import dorvefen.nlp.common.ParseTreeManager;

/**
 * A token with its character span [start, end) in the text it was read from.
 */
public class TokenInfo {
	protected String tokValue;
	protected int start;
	protected int end;

	public TokenInfo(String value, int start, int end) {
		this.tokValue = value;
		this.start = start;
		this.end = end;
	}

	public String getTokValue() {
		return tokValue;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	/**
	 * The value with the parser's bracket tokens turned back into characters, as it reads in
	 * the sentence text: -LRB- gives "(", -RSB- gives "]". Quote tokens are left as they are.
	 */
	public String getCharniakTokValue() {
		return ParseTreeManager.charniak2SpecialChar(tokValue);
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("TokenInfo::[").append(tokValue);
		buf.append(',').append(start).append('-').append(end).append(']');
		return buf.toString();
	}
}

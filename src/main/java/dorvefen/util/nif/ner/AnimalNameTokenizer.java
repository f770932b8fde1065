/*
 * Splits an animal name into tokens for the phrase lookup, breaking at whitespace and at the
 * characters isSpecial accepts, each token carrying its start index. main prints the tokens of two
 * sample names.
 */
package dorvefen.util.nif.ner;

import dorvefen.nlp.common.ITokenizer;
import dorvefen.nlp.util.StringUtils;
import dorvefen.nlp.util.StringUtils.TokenInfo;

import java.util.ArrayList;
import java.util.List;

public class AnimalNameTokenizer implements ITokenizer {

	@Override
	public List<TokenInfo> tokenize(String name) {
		char[] carr = name.toCharArray();
		List<TokenInfo> tiList = new ArrayList<StringUtils.TokenInfo>(5);
		// -1 marks that no token is in progress; the first non-separator character sets the start.
		int startIdx = -1;
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < carr.length; i++) {
			char c = carr[i];
			if (Character.isWhitespace(c) || isSpecial(c)) {
				// A special character becomes its own token only right after a pending token, e.g.
				// "Tg(lhx5:GFP)b1205/+" yields Tg, (, lhx5, :, GFP, ), b1205, /, + at indices 0,
				// 2, 3, 7, 8, 11, 12, 17, 18. A special after whitespace or another special is
				// dropped, so "a (b" gives only a and b.
				if (buf.length() > 0) {
					TokenInfo ti = new TokenInfo(buf.toString(), startIdx);
					tiList.add(ti);
					buf.setLength(0);
					if (isSpecial(c)) {
						ti = new TokenInfo(String.valueOf(c), i);
						tiList.add(ti);
					}
					startIdx = -1;
				}
			} else {
				if (startIdx == -1) {
					startIdx = i;
				}
				buf.append(carr[i]);
			}
		}
		// Emits the trailing token, which no separator has closed.
		if (buf.length() > 0) {
			TokenInfo ti = new TokenInfo(buf.toString(), startIdx);
			tiList.add(ti);
		}
		return tiList;
	}

	public static boolean isSpecial(char c) {
		return c == '(' || c == ')' || c == ';' || c == ':' || c == '.'
				|| c == '/';
	}

	public static void main(String[] args) {
		String[] names = { "Tg(lhx5:GFP)b1205/+", "Tg(Xla.Eef1a1:EGFP)j1619/+" };
		ITokenizer tokenizer = new AnimalNameTokenizer();
		for (String name : names) {
			System.out.println(name);
			System.out.println("--------------------");
			List<TokenInfo> tiList = tokenizer.tokenize(name);
			for (TokenInfo ti : tiList) {
				System.out.println(ti);
			}
			System.out.println("--------------------");
		}
	}

}

package dorvefen.nlp.common.util;

import dorvefen.nlp.common.POSTagSet;
import dorvefen.nlp.common.PTB2SyntacticLabelSet;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps parse tree tags to the integer codes of POSTagSet (part-of-speech tags, 1-48 and AUX=50)
 * and PTB2SyntacticLabelSet (phrase labels, 101-125), and answers word class questions on tags.
 * An unknown tag has code 0.
 */
public class TagSetUtils implements POSTagSet, PTB2SyntacticLabelSet {
	protected static Map<String, Integer> posMap = new HashMap<String, Integer>();
	protected static Map<String, Integer> synMap = new HashMap<String, Integer>();

	static {
		String[] posTags = {"CC", "CD", "DT", "EX", "FW", "IN", "JJ", "JJR", "JJS", "LS", "MD",
				"NN", "NNS", "NNP", "NNPS", "PDT", "POS", "PRP", "PRP$", "RB", "RBR", "RBS", "RP",
				"SYM", "TO", "UH", "VB", "VBD", "VBG", "VBN", "VBP", "VBZ", "WDT", "WP", "WP$",
				"WRB", "#", "$", ".", ",", ":", "(", ")", "\"", "`", "``", "'", "''"};
		// A code is the tag's 1-based position in the array: "CC" is 1 and "NN" is 12. The order
		// must follow the POSTagSet constants, and inserting a tag shifts every later code.
		for (int i = 0; i < posTags.length; i++) {
			posMap.put(posTags[i], i + 1);
		}
		// the Penn Treebank's older spelling and the parser's forms of the same tags
		posMap.put("PP$", PRP$);
		posMap.put("-LRB-", LEFT_BRACKET);
		posMap.put("-RRB-", RIGHT_BRACKET);
		// the Charniak parser tags auxiliaries AUX, and AUXG in the -ing form
		posMap.put("AUX", AUX);
		// AUX and AUXG share one code, so the -ing form cannot be told apart by code.
		posMap.put("AUXG", AUX);

		String[] synTags = {"S", "SBAR", "SBARQ", "SINV", "SQ", "ADJP", "ADVP", "CONJP", "FRAG",
				"INTJ", "LST", "NAC", "NP", "NX", "PP", "PRN", "PRT", "QP", "RRC", "UCP", "VP",
				"WHADJP", "WHADVP", "WHNP", "WHPP"};
		for (int i = 0; i < synTags.length; i++) {
			// The codes run from S in array order, so "SBAR" is S + 1; the order must match
			// PTB2SyntacticLabelSet.
			synMap.put(synTags[i], S + i);
		}
	}

	/**
	 * The POSTagSet code of a part-of-speech tag, or 0.
	 */
	public static int getPOSTagCode(String tag) {
		Integer code = posMap.get(tag);
		return code != null ? code : 0;
	}

	/**
	 * The PTB2SyntacticLabelSet code of a phrase label, or 0. Function tags and indices are
	 * ignored: "NP-SBJ-1" and "NP=2" count as NP.
	 */
	public static int getPTB2SynTagCode(String tag) {
		if (tag == null)
			return 0;
		// The scan starts at 1, so a tag that begins with '-' is not cut to an empty name. For
		// example, "-NONE-" is looked up as "-NONE" and gives 0.
		int idx = 1;
		while (idx < tag.length() && tag.charAt(idx) != '-' && tag.charAt(idx) != '=')
			idx++;
		// "NP-SBJ-1" is looked up as "NP". A tag without '-' or '=' is used whole, and "" gives 0.
		Integer code = synMap.get(idx < tag.length() ? tag.substring(0, idx) : tag);
		return code != null ? code : 0;
	}

	/**
	 * The part-of-speech code of a word tag or the syntactic code of a phrase label. Punctuation
	 * tags (codes 39-48) give 0, so head finding skips them as Collins' parser does.
	 */
	public static int getTagCode(String tag) {
		int code = getPOSTagCode(tag);
		// Punctuation gives 0 even though its tag is known.
		if (code > 0)
			return isPunctuationCode(code) ? 0 : code;
		return getPTB2SynTagCode(tag);
	}

	protected static boolean isPunctuationCode(int code) {
		// Relies on the punctuation tags being the last ten of the array, "." to "''".
		return code >= PERIOD && code <= RIGHT_DOUBLE_QUOTE;
	}

	/** NN, NNS, NNP, NNPS */
	public static boolean isNoun(String tag) {
		int code = getPOSTagCode(tag);
		// Relies on NN, NNS, NNP and NNPS having consecutive codes; an unknown tag (0) is not a
		// noun.
		return code >= NN && code <= NNPS;
	}

	public static boolean isNounPhrase(String tag) {
		return getPTB2SynTagCode(tag) == NP;
	}

	public static boolean isNounOrNounPhrase(String tag) {
		return isNoun(tag) || isNounPhrase(tag);
	}

	/** VB, VBD, VBG, VBN, VBP, VBZ; not AUX */
	public static boolean isVerb(String tag) {
		int code = getPOSTagCode(tag);
		// AUX (50) lies outside VB to VBZ, so it is not a verb.
		return code >= VB && code <= VBZ;
	}

	public static boolean isVerbPhrase(String tag) {
		return getPTB2SynTagCode(tag) == VP;
	}

	/** JJ, JJR, JJS */
	public static boolean isAdjective(String tag) {
		int code = getPOSTagCode(tag);
		return code >= JJ && code <= JJS;
	}

	/** VBG, VBN */
	public static boolean isParticiple(String tag) {
		int code = getPOSTagCode(tag);
		return code == VBG || code == VBN;
	}

	/** ( or -LRB- */
	public static boolean isLeftParen(String tag) {
		return getPOSTagCode(tag) == LEFT_BRACKET;
	}

	/** ) or -RRB- */
	public static boolean isRightParen(String tag) {
		return getPOSTagCode(tag) == RIGHT_BRACKET;
	}

	/** . , : brackets and quotes */
	public static boolean isPunctuation(String tag) {
		// An unknown tag has code 0 and is not punctuation.
		return isPunctuationCode(getPOSTagCode(tag));
	}
}

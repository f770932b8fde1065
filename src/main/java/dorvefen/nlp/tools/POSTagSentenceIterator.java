/*
 * Walks a whitespace-separated sentence of word/TAG tokens and turns each token into a
 * TaggedWordInfo holding the word and a numeric tag code. Two static maps hold the tag-to-code
 * table and its reverse, and both are built once in the static block. Static predicates classify
 * codes into noun, verb, adjective and adverb groups. Each instance can be read only once, because
 * next, hasNext and getNumElements share one StringTokenizer.
 */
package dorvefen.nlp.tools;

import dorvefen.nlp.common.BrownTags;

import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class POSTagSentenceIterator implements BrownTags {

	protected String taggedSentence;

	protected StringTokenizer stok;

	/**
	 * Codes group tags: nouns 1-4, adjectives 10-12, adverbs 30-32, verbs 60-65, and punctuation
	 * 2000-2012.
	 */
	protected static Map<String, Integer> tag2intMap = new java.util.HashMap<String, Integer>();

	protected static Map<Integer, String> int2tagMap = new java.util.HashMap<Integer, String>();

	static {
		tag2intMap.put("NN", new Integer(1));
		tag2intMap.put("NNP", new Integer(2));
		tag2intMap.put("NNS", new Integer(3));
		tag2intMap.put("NNPS", new Integer(4));
		tag2intMap.put("JJ", new Integer(10));
		tag2intMap.put("JJS", new Integer(11));
		tag2intMap.put("JJR", new Integer(12));
		tag2intMap.put("CD", new Integer(1000));
		tag2intMap.put("IN", new Integer(20));
		tag2intMap.put("DT", new Integer(21));
		tag2intMap.put("PRP$", new Integer(22));
		tag2intMap.put("PRP", new Integer(23));
		tag2intMap.put("CC", new Integer(1010));
		tag2intMap.put("TO", new Integer(1020));
		tag2intMap.put("RB", new Integer(30));
		tag2intMap.put("RBR", new Integer(31));
		tag2intMap.put("EX", new Integer(35));
		tag2intMap.put("WDT", new Integer(40));
		tag2intMap.put("WP", new Integer(41));
		tag2intMap.put("WP$", new Integer(42));
		tag2intMap.put("WRB", new Integer(43));
		tag2intMap.put("MD", new Integer(50));
		tag2intMap.put("VB", new Integer(60));
		tag2intMap.put("VBZ", new Integer(62));
		tag2intMap.put("VBP", new Integer(64));
		tag2intMap.put("VBD", new Integer(65));
		tag2intMap.put("VBG", new Integer(61));
		tag2intMap.put("VBN", new Integer(63));
		tag2intMap.put("SYM", new Integer(100));
		tag2intMap.put("POS", new Integer(70));
		tag2intMap.put("PDT", new Integer(71));
		tag2intMap.put("RP", new Integer(32));
		tag2intMap.put("RBS", new Integer(32));
		tag2intMap.put("EN", new Integer(72));
		tag2intMap.put("UH", new Integer(73));
		tag2intMap.put("LIST", new Integer(2010));
		tag2intMap.put("FW", new Integer(74));
		tag2intMap.put("NAME", new Integer(72));

		/* non-words */
		tag2intMap.put(".", new Integer(2000));
		tag2intMap.put(",", new Integer(2001));
		tag2intMap.put(":", new Integer(2003));
		tag2intMap.put("?", new Integer(2006));
		tag2intMap.put("(", new Integer(2004));
		tag2intMap.put(")", new Integer(2005));
		tag2intMap.put("-", new Integer(2002));
		tag2intMap.put(";", new Integer(2007));
		tag2intMap.put("''", new Integer(2008));
		tag2intMap.put("``", new Integer(2008));
		tag2intMap.put("...", new Integer(2009));
		tag2intMap.put("#", new Integer(2011));
		tag2intMap.put("$", new Integer(2012));

		// Some tags share a code (RP and RBS use 32, EN and NAME use 72, the two quote tags use
		// 2008). For such a code the reverse map keeps only one of its tags, whichever the HashMap
		// iteration reaches last.
		Iterator<Map.Entry<String, Integer>> iter = tag2intMap.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Integer> entry = iter.next();
			int2tagMap.put(entry.getValue(), entry.getKey());
		}

	}

	public POSTagSentenceIterator(String taggedSentence) {
		this.taggedSentence = taggedSentence;
		this.stok = new StringTokenizer(taggedSentence);
	}

	public boolean hasNext() {
		return this.stok.hasMoreTokens();
	}

	/**
	 * Counts only the tokens not yet returned, since countTokens counts from the tokenizer's
	 * current position.
	 */
	public int getNumElements() {
		return this.stok.countTokens();
	}

	public TaggedWordInfo next() {
		String tok = this.stok.nextToken();
		// Splitting at the last slash keeps any slash inside the word: "1/2/CD" gives word "1/2"
		// and tag "CD". A token without a slash fails the assert when assertions are enabled;
		// otherwise substring(0, -1) throws.
		int idx = tok.lastIndexOf("/");

		assert (idx != -1);

		String word = tok.substring(0, idx);
		String tag = tok.substring(idx + 1);
		Integer tagCode = tag2intMap.get(tag);

		// A tag missing from the table, such as a lower-case "nn", falls back to 74, the code that
		// FW also has.
		int tc = 74;// FW by default
		if (tagCode != null) {
			tc = tagCode.intValue();
		}

		TaggedWordInfo twi = new TaggedWordInfo(word, tc);

		return twi;
	}

	/**
	 * The array is sized from the remaining token count before the iterator is drained. A fresh
	 * iterator therefore yields the whole sentence, and the iterator is empty afterwards.
	 */
	public static TaggedWordInfo[] toArray(POSTagSentenceIterator stIter) {
		TaggedWordInfo[] twiArr = new TaggedWordInfo[stIter.getNumElements()];
		int idx = 0;
		while (stIter.hasNext()) {
			TaggedWordInfo twi = (TaggedWordInfo) stIter.next();
			twiArr[idx++] = twi;
		}
		return twiArr;
	}

	/**
	 * Returns null for a code not in the table.
	 */
	public static String getPOSTag(int posTagCode) {
		String tag = int2tagMap.get(new Integer(posTagCode));
		return tag;
	}

	public static boolean isNoun(TaggedWordInfo twi) {
		int tc = twi.getPosTagCode();
		return tc == 1 || tc == 2 || tc == 4 || tc == 3;
	}

	public static boolean isNoun(int posTagCode) {
		return posTagCode == 1 || posTagCode == 2
				|| posTagCode == 4 || posTagCode == 3;
	}

	public static boolean isVerb(TaggedWordInfo twi) {
		int tc = twi.getPosTagCode();
		// VBG (61) is not included here; isGerundOrPresentParticiple tests it instead.
		return tc == 60 || tc == 65 || tc == 63 || tc == 64
				|| tc == 62;
	}

	public static boolean isVerb(int posTagCode) {
		return posTagCode == 60 || posTagCode == 65
				|| posTagCode == 63 || posTagCode == 64
				|| posTagCode == 62;
	}

	public static boolean isGerundOrPresentParticiple(TaggedWordInfo twi) {
		return twi.getPosTagCode() == 61;
	}

	public static boolean isAdjective(TaggedWordInfo twi) {
		int tc = twi.getPosTagCode();
		return tc == 10 || tc == 12 || tc == 11;
	}

	public static boolean isAdjective(int posTagCode) {
		return posTagCode == 10 || posTagCode == 12
				|| posTagCode == 11;
	}

	public static boolean isAdverb(int posTagCode) {
		// Because RP and RBS share code 32, particles also count as adverbs here.
		return posTagCode == 30 || posTagCode == 31 || posTagCode == 32
				|| posTagCode == 32;
	}

	public static boolean isAdverb(TaggedWordInfo twi) {
		int tc = twi.getPosTagCode();
		return tc == 30 || tc == 31 || tc == 32 || tc == 32;
	}

	/**
	 * Returns null for an unknown tag, unlike next, which substitutes the FW code.
	 */
	public static Integer getPOSTagCode(String posTag) {
		return tag2intMap.get(posTag);
	}
}

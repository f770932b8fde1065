/*
 * Reads a corpus of whitespace-separated tokens carrying POS slots and IOB tags, and joins each
 * noun token, or run of chained noun tokens, into one phrase with a fresh TokInfo. It asks the
 * wrapped WNHelper for a noun sense of that phrase within the given context synsets. Each match is
 * formatted by prepEntry, printed, and stored in a map. Once the file is read, the distinct
 * entries and their count are printed. The return value of TokInfo.addTerm tells the token loop
 * whether to keep feeding the following tokens into the same phrase.
 */
package dorvefen.nlp.wn;

import dorvefen.nlp.common.util.TagSetUtils;
import dorvefen.util.FileUtils;

import danbikel.wordnet.WNDataEntry;
import danbikel.wordnet.WNWord;
import danbikel.wordnet.WordNet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WNNERHelper implements Serializable { 
	private static final long serialVersionUID = 1L;
	protected WNHelper helper;
	private static String WNHOME = FileUtils.adjustPath("/usr/local/WordNet-3.0");

	/**
	 * cacheNouns picks between the two WNHelper constructors; both read WordNet from WNHOME.
	 */
	public WNNERHelper(boolean cacheNouns) {
		if (cacheNouns)
			helper = new WNHelper(WNHOME, 1);
		else
			helper = new WNHelper(WNHOME);
	}

	public void detectNounsOfSemanticCategory(int[] contextSynSets,
			String iobNPCCorpusFile) throws IOException {
		BufferedReader in = null;
		Map<String, String> entryMap = new HashMap<String, String>();
		iobNPCCorpusFile = FileUtils.adjustPath(iobNPCCorpusFile);
		long start = System.currentTimeMillis();
		try {
			in = FileUtils.newLatin1CharSetReader(iobNPCCorpusFile);
			String line = null;
			while ((line = in.readLine()) != null) {
				String[] toks = line.split("\\s+");
				int numToks = toks.length;
				TokInfo ti = null;
				for (int tokIdx = 0; tokIdx < numToks; tokIdx++) {
					String tok = toks[tokIdx];
					// Only tokens with a ":{" POS slot can start a phrase; plain words are skipped
					// here.
					int idx = tok.lastIndexOf(":{");
					if (idx == -1) {
						continue;
					}
					ti = new TokInfo();
					boolean inNPC = ti.addTerm(tok);
					if (!TagSetUtils.isNoun(ti.posTag))
						continue;
					// While addTerm reports a comma-chained slot, the following tokens are added
					// to this phrase. The outer index is set to i - 1, so the loop's increment
					// resumes at the token that ended the chain.
					if (inNPC) {
						for (int i = tokIdx + 1; i < numToks; i++) {
							inNPC = ti.addTerm(toks[i]);
							if (!inNPC) {
								tokIdx = i - 1;
								break;
							}
						}
					}
					String word = ti.getToken();
					WNDataEntryContextInfo wdeCI = helper.findSenseInContext(
							word, WordNet.nounPos, contextSynSets);
					if (wdeCI != null) {
						String s = prepEntry(wdeCI, word);
						System.out.println("S:" + s);
						// The map serves as a set: key and value are the same string, so repeated
						// entries collapse and size() counts unique ones.
						entryMap.put(s, s);
					}
				} // end token loop
			}
		} finally {
			FileUtils.close(in);
		}
		long diff = System.currentTimeMillis() - start;
		System.out.println("time for WordNet lookup: " + diff + " msecs.");
		System.out.println("--------------------------------------------");
		Iterator<String> iter = entryMap.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			System.out.println(key);
		}
		System.out.println("# of unique entries:" + entryMap.size());

	}

	public WNDataEntryContextInfo findSenseInContext(String phrase,
			int[] contextSynSets) {
		WNDataEntryContextInfo wdeCI = helper.findSenseInContext(phrase,
				WordNet.nounPos, contextSynSets);
		return wdeCI;
	}

	public int getSenseCount(String word, String wnPOS) {
		return helper.getPolysemyCount(word, wnPOS);
	}

	/**
	 * Builds "synset words | gloss" and brackets the word that equals the phrase, ignoring case,
	 * with spaces in the phrase first turned into underscores. For example, "blood pressure"
	 * against synset words blood_pressure and pressure gives "<blood_pressure> pressure | "
	 * followed by the gloss. The brackets hold the synset's own spelling.
	 */
	public static String prepEntry(WNDataEntryContextInfo wdeCI, String word) {
		StringBuffer buf = new StringBuffer();
		WNDataEntry entry = wdeCI.getEntry();
		WNWord[] words = entry.getWords();
		if (word.indexOf(' ') != -1) {
			word = word.replaceAll("\\s+", "_");
		}
		for (int i = 0; i < words.length; i++) {
			if (words[i].getWord().equalsIgnoreCase(word)) {
				buf.append("<").append(words[i].getWord()).append(">");
			} else {
				buf.append(words[i].getWord());
			}
			buf.append(' ');
		}
		buf.append("| ");
		buf.append(entry.getGloss());
		return buf.toString();
	}

	/**
	 * Accumulates the words of one phrase in buf. It keeps the first POS tag and IOB tag seen; a
	 * later comma-chained slot with a same-length IOB tag replaces the POS tag.
	 */
	public static class TokInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		protected StringBuilder buf = new StringBuilder();
		protected String posTag;
		protected String iobTag;
		protected String lastToken;

		/**
		 * add token info
		 * 
		 * @param token
		 *            format term:{POSTag} or first, second, ...,:{POSTag}
		 * @return true if the token continues terms in an NPC. Also builds iobTag as
		 *         a side-effect.
		 */
		public boolean addTerm(String token) {
			int idx = token.lastIndexOf(":{");
			if (idx == -1) {
				int wordEndIdx = token.lastIndexOf('|');
				if (wordEndIdx != -1) {
					iobTag = token.substring(wordEndIdx + 1);
					char ch = iobTag.charAt(0);
					if (ch != 'O' && ch != 'I' && ch != 'B') {
						buf.append(token);
						iobTag = null;
					} else {
						buf.append(token.substring(0, wordEndIdx));
					}
				} else {
					buf.append(token);
				}
				return false;
			}
			// term slot
			int commaIdx = token.indexOf(',', idx);
			// The POS tag runs from just after ":{" to the first comma after it, or to the last
			// character. For "heart|B:{NN}", idx is 7 and the tag is substring(9, 11), which is
			// "NN"; the closing brace is left out.
			int lastIdx = commaIdx > 0 ? commaIdx : token.length() - 1;
			int wordEndIdx = token.lastIndexOf('|');
			if (wordEndIdx == -1) {
				wordEndIdx = idx;
			}
			boolean sameIOBTag = true;
			boolean first = false;
			// Text between '|' and ":{" is the IOB tag. The first call that finds one records it
			// and sets first, so that word is appended below.
			if (wordEndIdx != idx) {
				String iobStr = token.substring(wordEndIdx + 1, idx);
				if (iobTag == null) {
					iobTag = iobStr;
					first = true;
				} else
					sameIOBTag = areSameIOBTag(iobStr, iobTag);
			} else {
				sameIOBTag = true;
				// With no IOB tag, the word is appended only to an empty buffer for an unchained
				// slot, and with no trailing space.
				if (buf.length() == 0 && commaIdx == -1) // then there is no iob
															// tag
					buf.append(token.substring(0, wordEndIdx));

			}
			String word = token.substring(0, wordEndIdx);
			lastToken = word;
			if (first)
				buf.append(word).append(' ');
			if (posTag == null)
				posTag = token.substring(idx + 2, lastIdx);
			// A later slot that is chained by a comma and has a matching IOB tag adds its word and
			// replaces the POS tag.
			if (!first && sameIOBTag && commaIdx != -1) {
				posTag = token.substring(idx + 2, lastIdx);
				buf.append(word).append(' ');
			}
			return commaIdx != -1;
		}

		/**
		 * Only the lengths of the two tags are compared, so "B" and "I" count as the same.
		 */
		public static boolean areSameIOBTag(String iobStr, String iobTag) {
			if (iobStr.length() != iobTag.length())
				return false;
			return true;
		}

		/**
		 * trim drops the space left after the last appended word.
		 */
		public String getToken() {
			return buf.toString().trim();
		}

		public String getPosTag() {
			return posTag;
		}

		public String getIobTag() {
			return iobTag;
		}

		public String getLastToken() {
			return lastToken;
		}
	}

	public static void main(String[] args) throws IOException {
		String iobNPCCorpusFile = "/home/demo/dev/java/qametasearch/srl/corpus/schizophrenia/ner/doc_1_index_training_pos_npc.iob";
		WNNERHelper helper = new WNNERHelper(false);
		int[] synSets = { 14070360, 14380140, 14151139 };
		helper.detectNounsOfSemanticCategory(synSets, iobNPCCorpusFile);
	}
}

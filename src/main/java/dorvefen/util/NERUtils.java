package dorvefen.util;

import dorvefen.nlp.common.index.NEInfo;
import dorvefen.nlp.common.index.SentenceInfo;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.process.CoreLabelTokenFactory;
import edu.stanford.nlp.process.PTBTokenizer;

/**
 * Helpers of the fast named entity recognizers: sentence tokenization, a flat parse tree from POS
 * tags, and IOB tags to the named entities of a sentence.
 */
public class NERUtils {
	private NERUtils() {
	}

	/**
	 * Tokenizes a sentence the way the index files are tokenized (Stanford PTB tokenizer, with
	 * brackets kept as they are) and joins the tokens with single spaces.
	 */
	public static String toWSDelimTokenSentence(String sentence) {
		// With escaping and bracket normalization off, "(" stays "(" instead of becoming -LRB-, so
		// the tokens read as they do in the input text.
		PTBTokenizer<CoreLabel> tokenizer = new PTBTokenizer<CoreLabel>(new StringReader(sentence),
				new CoreLabelTokenFactory(), "ptb3Escaping=false,normalizeParentheses=false,normalizeOtherBrackets=false");
		StringBuilder sb = new StringBuilder(sentence.length() + 20);
		while (tokenizer.hasNext()) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(tokenizer.next().word());
		}
		return sb.toString();
	}

	/**
	 * A flat parse tree in Lisp notation, every token under a single S:
	 * (S1 (S (DT The) (NNS mice) ...)). Brackets become -LRB-/-RRB- (as in Penn Treebank trees).
	 */
	public static String toLispNotation(String[] toks, String[] posTags) {
		StringBuilder sb = new StringBuilder(toks.length * 12 + 10);
		sb.append("(S1 (S");
		for (int i = 0; i < toks.length; i++) {
			sb.append(" (").append(escape(posTags[i])).append(' ').append(escape(toks[i])).append(')');
		}
		sb.append("))");
		return sb.toString();
	}

	static String escape(String s) {
		if (s.equals("(")) {
			return "-LRB-";
		}
		if (s.equals(")")) {
			return "-RRB-";
		}
		// A bracket inside a longer token is replaced in place, e.g. "f(x)" becomes
		// "f-LRB-x-RRB-".
		return s.replace("(", "-LRB-").replace(")", "-RRB-");
	}

	/** true if any token has a tag other than O */
	public static boolean hasNamedEntities(String[] iobTags) {
		// A null tag array counts as having no entities.
		if (iobTags == null) {
			return false;
		}
		for (String tag : iobTags) {
			if (!tag.equals("O")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the named entities of the IOB tags (one a token of the whitespace-delimited sentence
	 * text; a token may carry several comma-separated tags, e.g. "B-vendor,B-catnum") to the
	 * sentence, with character offsets into its text. B-x starts an entity of type x, I-x extends
	 * an open one of that type; the type is lower case, as NERSentence makes it.
	 */
	public static void addNamedEntities2Sentence(SentenceInfo si, String[] iobTags) {
		String sentence = si.getText().getText();
		// Offsets assume exactly one space between tokens; a double space gives an empty token
		// that still takes one position.
		String[] toks = sentence.split(" ");
		int[] starts = new int[toks.length];
		int[] ends = new int[toks.length];
		int offset = 0;
		for (int i = 0; i < toks.length; i++) {
			starts[i] = offset;
			ends[i] = offset + toks[i].length();
			// Skip the one delimiting space: in "The mice", The spans 0-3 and mice 4-8 (end
			// exclusive).
			offset = ends[i] + 1;
		}
		// type -> index of the first token of the open entity
		Map<String, Integer> open = new HashMap<String, Integer>();
		// type -> index of the latest token carrying that type; its end offset closes the entity.
		Map<String, Integer> last = new HashMap<String, Integer>();
		// Tags past the shorter of the two arrays are ignored.
		int n = Math.min(toks.length, iobTags.length);
		// One extra pass at i == n, with no tags, closes every entity still open at the end.
		for (int i = 0; i <= n; i++) {
			Map<String, String> tags = new HashMap<String, String>();
			if (i < n) {
				for (String tag : iobTags[i].split(",")) {
					if (tag.length() > 2 && (tag.startsWith("B-") || tag.startsWith("I-"))) {
						// If a token has both B-x and I-x, the later one in the list wins.
						tags.put(tag.substring(2).toLowerCase(), tag.substring(0, 1));
					}
				}
			}
			// Iterate over a copy, since entities are removed from open inside the loop. An entity
			// ends at any token without I- of its type, so B-x right after an open x closes it
			// before a new one starts.
			for (String type : open.keySet().toArray(new String[0])) {
				if (!"I".equals(tags.get(type))) {
					si.addNEInfo(new NEInfo(type, String.valueOf(starts[open.get(type)]),
							String.valueOf(ends[last.get(type)]), null));
					open.remove(type);
				}
			}
			for (Map.Entry<String, String> e : tags.entrySet()) {
				if (!open.containsKey(e.getKey())) {
					// B-x, or an I-x with no open entity, starts one
					open.put(e.getKey(), i);
				}
				last.put(e.getKey(), i);
			}
		}
	}
}

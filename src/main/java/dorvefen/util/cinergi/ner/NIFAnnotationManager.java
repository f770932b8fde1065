package dorvefen.util.cinergi.ner;

import dorvefen.nlp.wn.WNNERHelper;
import dorvefen.util.FileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Keyword annotator of the cinergi NER: finds the keyword phrases of a lexicon in a sentence and
 * gives each token the category of the phrase that covers it. The lexicon is the classpath
 * resource ner/cinergi/keyword_categories.txt (phrase, tab, category; '#' starts a comment line).
 * Phrases match whole tokens ignoring case; at each token the longest phrase wins. The sentence
 * is split on whitespace like Input2TokenSequence does, and each token may carry IOB, POS and
 * chunk marks (word|B-X:{NN,NPC}); only the word part is matched. Serializable, since it lives in
 * the pipe saved with a CRF model.
 */
public class NIFAnnotationManager implements Serializable {
	private static final long serialVersionUID = 1L;
	public final static String LEXICON_RESOURCE = "ner/cinergi/keyword_categories.txt";

	/** lower-cased phrase (tokens joined by one space) to category */
	private Map<String, String> phrase2CategoryMap = new HashMap<String, String>();
	/**
	 * Starts at 1 so single words are always looked up, even with an empty lexicon.
	 */
	private int maxPhraseLen = 1;
	/** words and categories of the last annotated sentence, by token index */
	private String[] words = new String[0];
	private String[] categories = new String[0];

	public NIFAnnotationManager() {
		InputStream in = NIFAnnotationManager.class.getClassLoader().getResourceAsStream(LEXICON_RESOURCE);
		if (in == null) throw new RuntimeException("Keyword lexicon not on the classpath:" + LEXICON_RESOURCE);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().length() == 0 || line.startsWith("#")) continue;
				// The category is what follows the last tab, so tabs inside the phrase column
				// still parse.
				int tabIdx = line.lastIndexOf('\t');
				// No tab, or a tab in the first column, skips the line.
				if (tabIdx <= 0) continue;
				String[] toks = line.substring(0, tabIdx).trim().toLowerCase().split("\\s+");
				// Runs of whitespace collapse to one space, e.g. "Sea  Ice" is stored as "sea
				// ice". A repeated phrase takes the later line's category.
				phrase2CategoryMap.put(String.join(" ", toks), line.substring(tabIdx + 1).trim());
				maxPhraseLen = Math.max(maxPhraseLen, toks.length);
			}
		} catch (IOException x) {
			throw new RuntimeException(x);
		} finally {
			FileUtils.close(reader);
		}
	}

	public void annotateEntitiesInSentence(String sentence) {
		// Leading whitespace gives an empty first token, which never matches.
		String[] tokens = sentence.split("\\s+");
		words = new String[tokens.length];
		categories = new String[tokens.length];
		for (int i = 0; i < tokens.length; i++) {
			WNNERHelper.TokInfo ti = new WNNERHelper.TokInfo();
			ti.addTerm(tokens[i]);
			words[i] = ti.getToken().toLowerCase();
		}
		int i = 0;
		while (i < words.length) {
			int matchLen = 0;
			String category = null;
			StringBuilder phrase = new StringBuilder();
			// Every length up to the longest lexicon phrase is tried and the longest match kept,
			// e.g. with "sea" and "sea ice" listed, "sea ice cores" gets "sea ice". A missing
			// shorter phrase doesn't stop the scan.
			for (int len = 1; len <= maxPhraseLen && i + len <= words.length; len++) {
				// An empty word ends the phrase.
				if (words[i + len - 1].length() == 0) break;
				if (len > 1) phrase.append(' ');
				phrase.append(words[i + len - 1]);
				String c = phrase2CategoryMap.get(phrase.toString());
				if (c != null) {
					matchLen = len;
					category = c;
				}
			}
			for (int k = i; k < i + matchLen; k++) categories[k] = category;
			// A match skips its tokens, so phrases never overlap; otherwise advance by one.
			i += Math.max(matchLen, 1);
		}
	}

	/**
	 * @return the category of the token at idx of the last annotated sentence, or null if no
	 *         keyword covers it or term is not the word found there
	 */
	public String findCategoryForToken(String term, int idx) {
		// Answers refer only to the last annotateEntitiesInSentence call; the word check catches
		// an index from another sentence.
		if (idx < 0 || idx >= categories.length || !words[idx].equalsIgnoreCase(term)) return null;
		return categories[idx];
	}
}

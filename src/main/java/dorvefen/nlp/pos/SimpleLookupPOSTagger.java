package dorvefen.nlp.pos;

import dorvefen.nlp.tools.POSTagSentenceIterator;
import dorvefen.nlp.types.Sentence;
import dorvefen.nlp.types.Word;
import dorvefen.util.FileUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * A POS tagger that looks each word up in a lexicon and guesses the tag of unknown words from
 * their shape and suffix. The lexicon is named by the <code>pos.lexicon.file</code> property (a
 * file path, <code>${home}</code> expanded, or else a classpath resource). Each lexicon line is
 * <code>word TAG [TAG...]</code> with the most likely tag first; lines starting with '#' are
 * comments. Tags are set on the words as the codes of {@link POSTagSentenceIterator}.
 */
public class SimpleLookupPOSTagger {
	protected Map<String, String> lexicon = new HashMap<String, String>();

	protected static final Pattern NUMBER = Pattern.compile("[+-]?\\d+([.,:/-]\\d+)*%?");
	protected static final Pattern PUNCT = Pattern.compile("\\p{Punct}+");

	public SimpleLookupPOSTagger(Properties props) throws IOException {
		String lexiconFile = props.getProperty("pos.lexicon.file");
		if (lexiconFile == null) {
			throw new IOException("No property 'pos.lexicon.file' for SimpleLookupPOSTagger");
		}
		lexiconFile = FileUtils.adjustPath(lexiconFile);
		InputStream is = null;
		// An existing file wins over a classpath resource with the same path.
		if (new java.io.File(lexiconFile).isFile()) {
			is = new FileInputStream(lexiconFile);
		} else {
			is = SimpleLookupPOSTagger.class.getClassLoader().getResourceAsStream(lexiconFile);
			if (is == null) {
				throw new FileNotFoundException("POS lexicon not found: " + lexiconFile);
			}
		}
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(is, "ISO-8859-1"));
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				String[] toks = line.split("\\s+");
				// A line with a word but no tag is skipped.
				if (toks.length < 2)
					continue;
				// the first entry of a word wins
				if (!lexicon.containsKey(toks[0]))
					lexicon.put(toks[0], toks[1]);
			}
		} finally {
			FileUtils.close(in);
		}
	}

	/**
	 * Sets the POS tag code of every word of the sentence and returns the same sentence.
	 * 
	 * @throws POSTaggerException
	 *             if the lexicon gives a tag that has no code
	 */
	public Sentence tagSentence(Sentence sentence) throws POSTaggerException {
		for (int i = 0; i < sentence.getNumWords(); i++) {
			Word w = sentence.getWordAt(i);
			String tag = findTag(w.getWord(), i == 0);
			// Every tag, including the guessed ones, must have a code in POSTagSentenceIterator.
			Integer code = POSTagSentenceIterator.getPOSTagCode(tag);
			if (code == null) {
				throw new POSTaggerException("Unknown POS tag '" + tag + "' for word '"
						+ w.getWord() + "'");
			}
			w.setPosTag(code.intValue());
		}
		return sentence;
	}

	protected String findTag(String word, boolean sentenceStart) {
		String tag = lexicon.get(word);
		// The exact case is tried first, so a capitalized lexicon entry wins over the lowercase
		// one.
		if (tag == null)
			tag = lexicon.get(word.toLowerCase());
		if (tag != null)
			return tag;
		if (NUMBER.matcher(word).matches())
			return "CD";
		if (PUNCT.matcher(word).matches())
			return POSTagSentenceIterator.getPOSTagCode(word) != null ? word : "SYM";
		// Outside sentence start, a capital marks a proper noun. "Genes" and "DNAs" give NNPS, but
		// "ABCS" (all capitals) and short words like "Ras" give NNP.
		if (!sentenceStart && Character.isUpperCase(word.charAt(0)))
			return word.endsWith("s") && word.length() > 3 && !isAllUpper(word) ? "NNPS" : "NNP";
		// An all-capital word at sentence start, such as "DNA", is still NNP. A single capital
		// such as "A" is not.
		if (isAllUpper(word) && word.length() > 1)
			return "NNP";
		String lw = word.toLowerCase();
		// Suffixes are tried in this order and the first match wins, so "binding" is VBG and
		// "labeled" is VBN before any adjective suffix is checked.
		if (lw.endsWith("ing"))
			return "VBG";
		if (lw.endsWith("ed"))
			return "VBN";
		if (lw.endsWith("ly"))
			return "RB";
		if (lw.endsWith("ous") || lw.endsWith("ive") || lw.endsWith("able") || lw.endsWith("ible")
				|| lw.endsWith("al") || lw.endsWith("ic") || lw.endsWith("ful"))
			return "JJ";
		// "class", "virus" and "analysis" stay NN rather than being taken as plurals.
		if (lw.endsWith("s") && !lw.endsWith("ss") && !lw.endsWith("us") && !lw.endsWith("is"))
			return "NNS";
		return "NN";
	}

	/**
	 * True only when the word has a letter and no lowercase letter. "IL-2" gives true, "2-3" gives
	 * false.
	 */
	protected static boolean isAllUpper(String word) {
		boolean hasLetter = false;
		for (int i = 0; i < word.length(); i++) {
			char c = word.charAt(i);
			if (Character.isLowerCase(c))
				return false;
			if (Character.isLetter(c))
				hasLetter = true;
		}
		return hasLetter;
	}
}

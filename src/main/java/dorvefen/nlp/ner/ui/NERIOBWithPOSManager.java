package dorvefen.nlp.ner.ui;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Repairs the IOB files of the NER pipeline before POS tags are added.
 */
public class NERIOBWithPOSManager {
	/** a word (with a letter or digit) with punctuation glued to its start and/or end */
	static final Pattern gluedPunctPattern = Pattern.compile("^([(\\[]?)(.*?[A-Za-z0-9].*?)([)\\]]?[,;:]?|\\.)$");

	/**
	 * Splits punctuation that a whitespace tokenizer left glued to words into tokens of their own,
	 * as the parser tokenizes them: leading "(" or "[", trailing ")" "]" "," ";" ":" and a
	 * sentence final "." (unless the word holds another period, as in "e.g." or "U.S."). The split
	 * off tokens are tagged O. The IOB file (tokens <code>word|tag</code>) is rewritten in place.
	 */
	public static void fixSomeTokenizerBugs(String iobFile, CharSetEncoding csEncoding)
			throws IOException {
		iobFile = FileUtils.adjustPath(iobFile);
		String[] lines = FileUtils.readLines(iobFile, false, csEncoding);
		List<String> outLines = new ArrayList<String>(lines.length);
		for (String line : lines) {
			// An empty line splits into one empty token, which is kept and written back as an
			// empty line.
			String[] toks = line.trim().split("\\s+");
			List<String> newToks = new ArrayList<String>(toks.length + 4);
			for (int i = 0; i < toks.length; i++) {
				String tok = toks[i];
				int idx = tok.lastIndexOf('|');
				// A token with no '|', or starting with it, is kept as is. lastIndexOf lets the
				// word itself hold '|'.
				if (idx <= 0) {
					newToks.add(tok);
					continue;
				}
				String word = tok.substring(0, idx);
				// The tag keeps its leading '|', so core + tag rebuilds the token.
				String tag = tok.substring(idx);
				Matcher m = gluedPunctPattern.matcher(word);
				if (!m.matches()) {
					newToks.add(tok);
					continue;
				}
				String lead = m.group(1);
				String core = m.group(2);
				String trail = m.group(3);
				// A period is split off only from the last token of a line, and only when the rest
				// of the word has no period. So "U.S." and a mid-line "e.g." stay whole, while
				// "cells." at the end gives "cells|tag .|O".
				if (trail.equals(".") && (i + 1 < toks.length || core.indexOf('.') != -1)) {
					core = core + trail;
					trail = "";
				}
				if (lead.length() > 0) newToks.add(lead + "|O");
				newToks.add(core + tag);
				// e.g. "),": each punctuation mark its own token
				for (int j = 0; j < trail.length(); j++) {
					newToks.add(trail.charAt(j) + "|O");
				}
			}
			outLines.add(GenUtils.join(newToks, " "));
		}
		// The file is overwritten only after every line has been processed.
		FileUtils.writeLines(iobFile, outLines, csEncoding);
	}
}

/*
 * Loads animal names and species from an XML lookup table into PhraseLookupManager instances, then
 * scans sentences of index XML files for those names. initialize must run before tag, because tag
 * relies on animalPLM. tag lets a token start a candidate when the lexicon has it as a prefix,
 * extends it token by token while the longer phrase is still in the lexicon, and prints each
 * match. isCandidatePaper only looks for the word "committee". main selects files that way, saves
 * their names and copies a shuffled sample into an output directory.
 */
package dorvefen.util.nif.ner;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.util.StringUtils;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom.Element;

public class AnimalLookupTagger {

	private static final String HOME_DIR = System.getProperty("user.home");
	private String ltXmlFile = HOME_DIR + "/ner_nif/animal_lt.xml";
	/**
	 * Lower-cased animal names, with duplicates collapsed by the set; tag lower-cases its first
	 * token to match these entries.
	 */
	Set<String> animalLT = new HashSet<String>();
	PhraseLookupManager speciesPLM;
	PhraseLookupManager animalPLM;

	public void initialize() throws Exception {
		Element rootEl = GenUtils.loadXML(ltXmlFile, CharSetEncoding.UTF8);
		@SuppressWarnings("unchecked")
		List<Element> arElements = rootEl.getChildren("ar");
		Set<String> speciesSet = new HashSet<String>();
		for (Element el : arElements) {
			// Each "ar" element needs a name attribute, since JDOM returns null for a missing one
			// and toLowerCase would then throw.
			String name = el.getAttributeValue("name").toLowerCase();
			if (!name.equals("impact")) {
				animalLT.add(name);
			}
			speciesSet.add(el.getAttributeValue("species"));
		}
		// The placeholder species, and the missing species of a row without one, are dropped so
		// neither is matched as a phrase.
		speciesSet.remove("Unknown species");
		speciesSet.remove(null);
		speciesPLM = new PhraseLookupManager(new ArrayList<String>(speciesSet),
				true);
		// The animal lexicon is built with AnimalNameTokenizer, so names are split at punctuation
		// such as parentheses and colons.
		this.animalPLM = new PhraseLookupManager(
				new ArrayList<String>(animalLT), true, new AnimalNameTokenizer());
		arElements = null;
		rootEl = null;
	}

	public boolean isCandidatePaper(File idxXmlFile) throws Exception {
		FileInfo fi = new FileInfo(idxXmlFile.getAbsolutePath(),
				CharSetEncoding.UTF8);
		boolean ok = false;
		for (DocumentInfo di : fi.getDiList()) {
			for (SentenceInfo si : di.getSiList()) {
				String sentence = si.getText().getText();
				// Case-insensitive substring test, e.g. "Animal Care Committee" matches; break
				// leaves only this document's sentence loop, so later documents are still scanned
				// and may print more.
				if (sentence.toLowerCase().indexOf("committee") != -1) {
					System.out.println(">>>> " + sentence);
					ok = true;
					break;
				}
			}
		}

		return ok;
	}

	public boolean tag(File idxXmlFile) throws Exception {
		FileInfo fi = new FileInfo(idxXmlFile.getAbsolutePath(),
				CharSetEncoding.UTF8);
		boolean ok = false;
		for (DocumentInfo di : fi.getDiList()) {
			for (SentenceInfo si : di.getSiList()) {
				String sentence = si.getText().getText();
				if (sentence.toLowerCase().indexOf("committee") != -1) {
					System.out.println(">>>> " + idxXmlFile.getName() + "\n"
							+ sentence);
				}
				StringUtils.TokenInfo[] toks = StringUtils.tokenize(sentence);
				StringBuilder sb = new StringBuilder();
				int offset;
				// advance past all tokens consumed by a multi-token match
				for (int i = 0; i < toks.length; i += offset) {
					offset = 1;
					// Only tokens longer than six characters can start a match, so a six-letter
					// token like "animal" never does.
					if (toks[i].getToken().length() > 6) {
						String tok = normalize(toks[i].getToken());
						tok = normalize(tok);
						tok = tok.toLowerCase();
						if (animalPLM.hasPrefix(tok)) {
							sb.setLength(0);
							sb.append(tok);
							boolean found = false;
							// Each step tests the phrase so far plus the next token, and keeps the
							// token only while the longer phrase is in the lexicon.
							for (int j = i + 1; j < toks.length; j++) {
								StringBuilder next = new StringBuilder(sb);
								String nextTok = normalize(toks[j].getToken());
								next.append(' ').append(nextTok);
								if (animalPLM.isInLexicon(next.toString())) {
									sb.append(' ').append(nextTok);
								} else {
									// A match is recorded here when a following token breaks the
									// phrase; a phrase running to the end of the sentence is
									// checked after the loop.
									if (animalPLM.isInLexicon(sb.toString())) {
										found = true;
										// Skips the matched tokens, e.g. i=3 with the phrase
										// covering tokens 3 and 4 breaks at j=5, giving offset 2
										// and next i=5.
										offset = j - i;
									}
									break;
								}
							}
							// Covers a phrase that reaches the last token or a last token with
							// nothing after it; e.g. i=8 of 10 tokens gives offset 2, which ends
							// the loop.
							if (!found && animalPLM.isInLexicon(sb.toString())) {
								found = true;
								offset = toks.length - i;
							}
							// ok becomes true at the first match, but scanning continues so every
							// match is printed.
							if (found) {
								System.out.println("Found match: ["
										+ sb.toString() + "] " + sentence);
								ok = true;
							}
						}
					}
				}
			}
		}
		return ok;
	}

	/**
	 * Maps the whole tokens "-LRB-", "-RRB-" and "\/" back to "(", ")" and "/"; any other token is
	 * returned unchanged.
	 */
	public static String normalize(String tok) {
		if (tok.equals("-LRB-")) {
			tok = tok.replaceAll("-LRB-", "(");
		} else if (tok.equals("-RRB-")) {
			tok = tok.replaceAll("-RRB-", ")");
		} else if (tok.equals("\\/")) {
			tok = "/";
		}

		return tok;
	}

	public static void main(String[] args) throws Exception {
		File inRoot = new File("/var/data/antibody_literature_out");
		// inRoot must exist as a directory, or listFiles returns null and the loop throws.
		File[] files = inRoot.listFiles();
		AnimalLookupTagger tagger = new AnimalLookupTagger();
		tagger.initialize();
		int count = 0;
		int matchCount = 0;
		List<String> candidatePMIDList = new ArrayList<String>();
		for (File f : files) {
			if (f.getName().endsWith(".xml")) {
				if (tagger.isCandidatePaper(f)) {
					// The file name without ".xml" is kept, and copyFile later rebuilds the file
					// name from it.
					String pmid = f.getName().replaceAll("\\.xml$", "");
					candidatePMIDList.add(pmid);
					matchCount++;
				}
				count++;
			}
		}

		FileUtils.saveList(candidatePMIDList,
				"/tmp/animal_annot_candidates.txt", CharSetEncoding.UTF8);
		File outDir = new File("/tmp/animal_annot_set");
		// mkdir creates only the last directory level, and its result is not checked.
		if (!outDir.isDirectory()) {
			outDir.mkdir();
		}
		// Picks a random sample of candidates; the loop takes up to 97 entries.
		Collections.shuffle(candidatePMIDList);
		for (int i = 0; i < Math.min(97, candidatePMIDList.size()); i++) {
			String pmid = candidatePMIDList.get(i);
			String inFile = pmid + ".xml";
			FileUtils.copyFile(new File(inRoot, inFile).getAbsolutePath(),
					new File(outDir, inFile).getAbsolutePath());
		}
		// count is the number of ".xml" files examined, and matchCount the number of candidates
		// among them.
		System.out.println("Total:" + count + " matchCount:" + matchCount);

	}

}

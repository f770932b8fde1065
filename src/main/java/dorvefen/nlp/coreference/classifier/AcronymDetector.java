package dorvefen.nlp.coreference.classifier;

import dorvefen.nlp.common.Acronym;
import dorvefen.nlp.common.index.AcronymInfo;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.SentenceInfo;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the occurrences of known acronyms in the sentences of a document and records them (with
 * their expansion) on the sentences.
 */
public class AcronymDetector {

	/**
	 * Adds an AcronymInfo for each occurrence of a known acronym as a whole word in a sentence of
	 * the document. The expansion is the first of the acronym's expansions whose text occurs in the
	 * document (case ignored), else its first expansion (null if it has none).
	 */
	public void findAndAddAcronymns(DocumentInfo di, Map<String, Acronym> knownAcrMap) {
		// Built once for the whole document, so an expansion written in any sentence can decide
		// the choice, not only one in the acronym's own sentence.
		StringBuilder docText = new StringBuilder();
		for (SentenceInfo si : di.getSiList()) {
			docText.append(si.getText().getText()).append('\n');
		}
		// Lower-cased once. pickExpansion lower-cases each expansion, so the comparison ignores
		// case.
		String docTextLC = docText.toString().toLowerCase();
		for (SentenceInfo si : di.getSiList()) {
			String sentence = si.getText().getText();
			for (Acronym acr : knownAcrMap.values()) {
				// The lookarounds reject a match joined to a letter, digit, underscore or hyphen,
				// so "HIV" is not found in "HIV-1" or "HIVs". Pattern.quote makes the acronym
				// literal, and the match is case-sensitive.
				Matcher m = Pattern.compile("(?<![\\w-])" + Pattern.quote(acr.getAcronym()) + "(?![\\w-])")
						.matcher(sentence);
				while (m.find()) {
					si.addAcronymInfo(new AcronymInfo(acr.getAcronym(), m.start(), m.end(),
							pickExpansion(acr, docTextLC)));
				}
			}
		}
	}

	protected String pickExpansion(Acronym acr, String docTextLC) {
		if (acr.getExpansionList().isEmpty()) return null;
		for (Acronym.AcrExpansion ae : acr.getExpansionList()) {
			if (docTextLC.indexOf(ae.getExpansion().toLowerCase()) != -1) return ae.getExpansion();
		}
		return acr.getExpansion(0).getExpansion();
	}
}

/*
 * Indexes each sentence of an index XML file under its text with all whitespace removed, so that a
 * line of IOB tokens can be mapped back to its sentence records. findMatching builds the same kind
 * of whitespace-free key from the token terms and looks it up in the map.
 */
package dorvefen.nlp.ner.svm;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.util.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IOBSentence2SentenceInfoMatcher {
	/**
	 * Sentences with identical text share one key, so a lookup can return several records.
	 */
	private Map<String, List<SentenceInfo>> siMap = new HashMap<String, List<SentenceInfo>>();
	private FileInfo theFI;
	
	public IOBSentence2SentenceInfoMatcher(String indexXmlFile, CharSetEncoding csEncoding) throws Exception {
		indexXmlFile = FileUtils.adjustPath(indexXmlFile);
		theFI = new FileInfo(indexXmlFile, csEncoding);
		for (DocumentInfo di : theFI.getDiList()) {
			for (SentenceInfo si : di.getSiList()) {
				// key is sentence in plain text with white space removed
				String sentence = si.getText().getText();
				String key = sentence.replaceAll("\\s+", "");
				
				List<SentenceInfo> list = siMap.get(key);
				if (list == null) {
					list = new ArrayList<SentenceInfo>(1);
					siMap.put(key, list);
				}
				list.add(si);
			}
		}	
	}
	
	// the iob file line may have a POS tag => take the first part (before the last '|')
	public List<SentenceInfo> findMatching(String iobLine) {
		StringBuilder sb = new StringBuilder(iobLine.length());
		String[] toks = iobLine.split("\\s+");
		for (String tok : toks) {
			int idx = tok.lastIndexOf('|');
			// Each token must contain '|'. The cut is made at the last one, so "cat|NN" gives
			// "cat" and "a|b|DT" gives "a|b".
			String term = tok.substring(0, idx);
			sb.append(term);
		}
		
		String key = sb.toString(); 
		// Null when no sentence has this key.
		return siMap.get(key);
	}

	public FileInfo getTheFI() {
		return theFI;
	}
}

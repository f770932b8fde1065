package dorvefen.test.nlp;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the sentences of an index XML file for the experiment suites.
 */
public class TestUtils {
	private final String idxXmlFile;

	public TestUtils(String idxXmlFile) {
		this.idxXmlFile = FileUtils.adjustPath(idxXmlFile);
	}

	/** all sentences of all documents, in file order */
	public List<SentenceInfo> loadSentences(CharSetEncoding csEncoding) throws Exception {
		FileInfo fi = new FileInfo(idxXmlFile, csEncoding);
		List<SentenceInfo> sentences = new ArrayList<SentenceInfo>();
		for (DocumentInfo di : fi.getDiList()) {
			sentences.addAll(di.getSiList());
		}
		return sentences;
	}
}

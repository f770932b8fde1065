package dorvefen.nlp.fn.srledit;

import dorvefen.nlp.fn.xml.ILabeledSentenceReader;
import dorvefen.nlp.fn.xml.LabeledSentenceReaderFactory;
import dorvefen.nlp.morph.ILemmanizer;

import java.util.List;

import org.jdom.Element;

/**
 * Holds the labeled sentences the SRL editor works on, read from an index XML file (root "index")
 * or an annotated sentence file (root "sentences").
 */
public class SRLEditorHelper {
	protected ILemmanizer lemmanizer;
	protected List<Element> sentenceElemList;

	public SRLEditorHelper(ILemmanizer lemmanizer) {
		this.lemmanizer = lemmanizer;
	}

	/**
	 * Replaces any previously loaded sentences. The path is used as given.
	 */
	public void loadLabeledData(String indexFile) throws Exception {
		// If reading throws, the previous list stays, since it is replaced only at the end.
		ILabeledSentenceReader reader = LabeledSentenceReaderFactory.create(indexFile);
		sentenceElemList = reader.getSentenceElements();
	}

	/**
	 * @return the sentence elements in document order; they belong to the loaded document, so
	 *         changes to them show up in its tree. Null before loadLabeledData.
	 */
	public List<Element> getSentenceElemList() {
		return sentenceElemList;
	}
}

package dorvefen.nlp.fn.xml;

import dorvefen.util.GenUtils;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Picks the reader type from the root tag name, ignoring case.
 */
public class LabeledSentenceReaderFactory {

	protected LabeledSentenceReaderFactory () {
		
	}
	
	/**
	 * Returns a reader matching the root tag of the given xml file.
	 * 
	 * @param indexXMLFile - xml file with a root "index" tag, or a root "sentences" tag containing "sentence" tags
	 * @return {@link dorvefen.nlp.fn.xml.LabeledDataXMLManager} for "index" tag; {@link DefaultLabeledSentenceReader} for "sentences" tag.
	 * @throws Exception if the root tag is neither "index" nor "sentences"
	 */
	public static ILabeledSentenceReader create (String indexXMLFile) throws Exception {
		Element rootElem = GenUtils.loadXML(indexXMLFile);
		
		// "sentences" is checked first, so a root of this name never reaches the index branch.
		if (rootElem.getName().equalsIgnoreCase("sentences")) {			
			return new DefaultLabeledSentenceReader(rootElem); 
		}
		
		if (rootElem.getName().equalsIgnoreCase("index")) {
			// Built from an element, so this reader has no character set encoding.
			return new LabeledDataXMLManager(rootElem);
		}
		
		// Any other root name is rejected, and the message includes that name.
		throw new Exception("Unsupported XML document type:" + rootElem.getName());		
	}
	
	
	public static class DefaultLabeledSentenceReader implements ILabeledSentenceReader {
	
		Element rootElem;
		
		public DefaultLabeledSentenceReader (Element rootElem) {
			this.rootElem = rootElem;
		}
		
		@Override
		public List<Element> getSentenceElements() {
			List<Element> children = rootElem.getChildren("sentence");
			// Returns a copy, so changes to the returned list leave the element's children
			// untouched.
			List<Element> stElems = new ArrayList<Element> (children);
			return stElems;			
		}

		@Override
		public Element getRootElement() {
			return rootElem;
		}	
	}
	
}

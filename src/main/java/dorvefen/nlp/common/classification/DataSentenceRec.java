/*
 * Represents one sentence of a document: document, sentence and place indexes, an optional frame,
 * the sentence text, and the DataInstanceRec instances taken from it. toXml writes a sentence
 * element with a text child followed by each instance. fromXml reads the same shape back. The
 * predicate is not written to XML; fromXml takes it from the first instance's feature named
 * "predicate".
 */
package dorvefen.nlp.common.classification;

import dorvefen.util.Assertion;
import dorvefen.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class DataSentenceRec {
	int docIdx;
	int sentIdx;
	int placeIdx;
	String predicate;
	String frame;

	String sentence;

	/**
	 * Instances keep the order in which they were added or read.
	 */
	List<DataInstanceRec> instances = new ArrayList<DataInstanceRec>(10);

	public DataSentenceRec(int docIdx, int sentIdx, int placeIdx, String predicate) {
		this.docIdx = docIdx;
		this.sentIdx = sentIdx;
		this.placeIdx = placeIdx;
		this.predicate = predicate;
	}


	public int getDocIdx() {
		return docIdx;
	}

	public int getSentIdx() {
		return sentIdx;
	}

	public int getPlaceIdx() {
		return placeIdx;
	}

	public String getPredicate() {
		return predicate;
	}

	public List<DataInstanceRec> getInstances() {
		return instances;
	}

	public String getFrame() {
		return frame;
	}

	public void setFrame(String frame) {
		this.frame = frame;
	}

	public String getSentence() {
		return sentence;
	}

	public void setSentence(String sentence) {
		this.sentence = sentence;
	}

	public void add(DataInstanceRec dir) {
		this.instances.add(dir);
	}

	// -----------------------------------------------

	/**
	 * As XML (without xml prolog)
	 */
	public void toXml(ContentHandler handler) throws SAXException {
		AttributesImpl attrs = new AttributesImpl();
		// root element
		if (frame != null) {
			attrs.addAttribute("", "", "frame",    "CDATA", this.frame );
		}
		attrs.addAttribute("", "", "docIdx",   "CDATA", String.valueOf(this.docIdx) );
		attrs.addAttribute("", "", "sentIdx",  "CDATA", String.valueOf(this.sentIdx) );
		attrs.addAttribute("", "", "placeIdx", "CDATA", String.valueOf(this.placeIdx) );
		
		handler.startElement("", "", "sentence", attrs);

		attrs.clear();
		handler.startElement("", "", "text", attrs);
		// sentence must be non-null here, because its characters are written directly.
		handler.characters(this.sentence.toCharArray(), 0, this.sentence.length());
		handler.endElement("", "", "text");

		for (DataInstanceRec dir : instances) {
			dir.toXml(handler);
		}

		handler.endElement("", "", "sentence");
	}


	public static DataSentenceRec fromXml(Element elem) {
		int docIdx   = NumberUtils.getInt(elem.getAttributeValue("docIdx"));
		int sentIdx  = NumberUtils.getInt(elem.getAttributeValue("sentIdx"));

		// placeIdx defaults to 0 when the attribute is absent.
		int placeIdx = 0;
		if (elem.getAttribute("placeIdx") != null) {
			placeIdx = NumberUtils.getInt(elem.getAttributeValue("placeIdx"));
		}
		String frame    = null;
		if (elem.getAttribute("frame") != null) {
			frame = elem.getAttributeValue("frame");
		}
		// The predicate starts as null and is filled in from the instances below.
		String predicate = null; 
		
		DataSentenceRec dsr = new DataSentenceRec(docIdx, sentIdx, placeIdx, predicate);
		dsr.setFrame(frame);

		String sentence = elem.getChildTextTrim("text");
		dsr.setSentence(sentence);

		List<?> children = elem.getChildren("instance");

		for (Object o : children) {
			Element ie = (Element) o;
			DataInstanceRec dir = DataInstanceRec.fromXml(ie);
			// Only the first instance is consulted; the assertion fails if it has no predicate
			// feature, and the predicate stays null for a sentence with no instances.
			if (predicate == null) {
				predicate = findPredicate(dir);
				Assertion.assertNotNull(predicate);
				dsr.setPredicate(predicate);
			}
			
			dsr.instances.add(dir);
		}

		return dsr;
	}


	private void setPredicate(String predicate) {
		this.predicate = predicate;
	}


	/**
	 * Returns the value of the first feature named "predicate", or null when no feature has that
	 * name.
	 */
	public static String findPredicate(DataInstanceRec dir) {
		for (InstanceFeatureRec ifr : dir.getFeatures()) {
			if (ifr.getName().equals("predicate")) {
				return ifr.getValue();
			}
		}

		return null;
	}
}

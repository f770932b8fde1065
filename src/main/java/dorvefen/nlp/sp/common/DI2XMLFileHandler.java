/*
 * Reads a document of sentence, instance, phrase, text and ft elements with SAX and turns it into
 * a list of SentenceRec objects, each holding its InstanceRecs and, when features are enabled,
 * their FeatureRecs. startElement creates the records and tracks the current sentence and
 * instance. characters appends text into one shared buffer while a text-bearing element is open,
 * and endElement moves that buffer into the matching record and clears it. Elements must come in
 * order: an instance needs an earlier sentence, and a phrase or ft needs an earlier instance,
 * since curSR and curIR are used without null checks. load wires all this together and returns the
 * collected list.
 */
package dorvefen.nlp.sp.common;

import dorvefen.util.FileUtils;
import dorvefen.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class DI2XMLFileHandler extends DefaultHandler {

	/**
	 * Sentences in document order; load returns this list itself rather than a copy.
	 */
	List<SentenceRec> srList = new ArrayList<SentenceRec>();
	
	/**
	 * Each flag is set at the start tag and cleared at the matching end tag, so characters keeps
	 * only the text inside those elements.
	 */
	boolean inPhrase = false;
	boolean inText = false;
	boolean inFT = false;
	SentenceRec curSR;
	InstanceRec curIR;
	/**
	 * When false, ft elements are skipped at both start and end, so instances get no features.
	 */
	boolean includeFeatures = false;
	
	/**
	 * Shared by all three text-bearing elements and emptied after each end tag, so the next
	 * element starts from nothing.
	 */
	StringBuilder buffer = new StringBuilder(1024);
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		if (localName.equals("sentence")) {
			int docIdx = NumberUtils.getInt(attributes.getValue("docIdx"));
			int sentIdx = NumberUtils.getInt(attributes.getValue("sentIdx"));
			int placeIdx = NumberUtils.getInt(attributes.getValue("placeIdx"));
			String predicate = attributes.getValue("predicate");
			SentenceRec sr = new SentenceRec(docIdx, sentIdx, placeIdx, predicate);
			this.srList.add(sr);
			this.curSR = sr;
		} else if (localName.equals("instance")) {
			int id = NumberUtils.getInt(attributes.getValue("idx"));
			String classLabel = attributes.getValue("class");
			String fe = attributes.getValue("fe");
			InstanceRec ir = new InstanceRec(id);
			ir.classLabel = classLabel;
			ir.fe = fe;
			this.curSR.addInstance(ir);
			this.curIR = ir;
		} else if (localName.equals("phrase")) {
			int start = NumberUtils.getInt(attributes.getValue("start"));
			int end = NumberUtils.getInt(attributes.getValue("end"));
			this.curIR.end = end;
			this.curIR.start = start;
			this.inPhrase = true;
		} else if (localName.equals("text")) {
			this.inText = true;
		} else if (this.includeFeatures && localName.equals("ft")) {
			// The name attribute is required here; interning makes equal feature names share one
			// String across many records.
			String name = attributes.getValue("name").intern();
			// A missing idx attribute leaves -1 instead of failing.
			int idx = -1;
			String v = attributes.getValue("idx");
			if (v != null) {
				idx = NumberUtils.getInt(v);
			}
			int fidx = NumberUtils.getInt(attributes.getValue("fIdx"));
			FeatureRec fr = new FeatureRec(name, idx, fidx);
			this.curIR.addFeature(fr);
			this.inFT = true;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (this.inPhrase) {
			this.buffer.append(ch, start, length);
		}
		if (this.inText) {
			this.buffer.append(ch, start, length);
		}
		if (this.includeFeatures && this.inFT) {
			this.buffer.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (localName.equals("text")) {
			this.curSR.sentence = this.buffer.toString();
			this.buffer.setLength(0);
			this.inText = false;
		} else if (localName.equals("phrase")) {
			this.curIR.phrase = this.buffer.toString();
			this.buffer.setLength(0);
			this.inPhrase = false;
		} else if (this.includeFeatures && localName.equals("ft")) {
			// The text belongs to the feature added last, which is the one created at the matching
			// ft start tag.
			this.curIR.getFeatures().get(this.curIR.getFeatures().size() - 1).value = this.buffer.toString();
			this.buffer.setLength(0);
			this.inFT = false;
		}
	}
	
	/**
	 * With includeFeatures false, the result holds sentences, instances and phrases but no
	 * features.
	 */
	public static List<SentenceRec> load(String di2XmlFile, boolean includeFeatures) throws Exception {
		XMLReader xr = XMLReaderFactory.createXMLReader();
        // do not resolve external entities
        xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
        xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DI2XMLFileHandler handler = new DI2XMLFileHandler();
        handler.setIncludeFeatures(includeFeatures);
        xr.setContentHandler(handler);
        xr.setErrorHandler(handler);
        // Parse the file
        di2XmlFile = FileUtils.adjustPath(di2XmlFile);
        // The adjusted path is passed as the InputSource system identifier, so the parser opens
        // the file itself.
        xr.parse(new InputSource(di2XmlFile));
        return handler.srList;
	}

	public boolean isIncludeFeatures() {
		return includeFeatures;
	}

	public void setIncludeFeatures(boolean includeFeatures) {
		this.includeFeatures = includeFeatures;
	}
}

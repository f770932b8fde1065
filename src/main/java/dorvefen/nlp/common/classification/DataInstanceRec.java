/*
 * Represents one candidate instance within a sentence: its index, class label, optional frame
 * element and argument name, a phrase with start and end offsets, and a list of feature records.
 * toXml writes it as an instance element with a phrase child followed by each feature's own XML.
 * fromXml builds it from an instance element, taking its features from the ft children.
 */
package dorvefen.nlp.common.classification;

import dorvefen.util.NumberUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class DataInstanceRec {
	int idx;
	String classLabel;
	String argName;
	String fe;
	String phrase;
	int startIdx;
	int endIdx;

	List<InstanceFeatureRec> features;

	// ========= static part =====================

	static boolean indexingFinalized = false;

	static List<InstanceFeatureRec> templateFRList = new ArrayList<InstanceFeatureRec>();

	static Map<String, Integer> featureName2IdxMap = new HashMap<String, Integer>(37);


	public DataInstanceRec(int idx, String classLabel, int numFeatures) {
		this.idx = idx;
		this.classLabel = classLabel;
		// The count is only the initial capacity; zero or a negative count falls back to 15.
		if (numFeatures > 0) {
			this.features = new ArrayList<InstanceFeatureRec>(numFeatures);
		}
		else {
			this.features = new ArrayList<InstanceFeatureRec>(15);
		}
	}

	public void addFeature(InstanceFeatureRec fr) {
		this.features.add(fr);
	}

	public String getArgName() {
		return argName;
	}

	public void setArgName(String argName) {
		this.argName = argName;
	}

	public String getFe() {
		return fe;
	}

	public void setFe(String fe) {
		this.fe = fe;
	}

	public String getPhrase() {
		return phrase;
	}

	public void setPhrase(String phrase) {
		this.phrase = phrase;
	}

	public int getStartIdx() {
		return startIdx;
	}

	public void setStartIdx(int startIdx) {
		this.startIdx = startIdx;
	}

	public int getEndIdx() {
		return endIdx;
	}

	public void setEndIdx(int endIdx) {
		this.endIdx = endIdx;
	}

	public int getIdx() {
		return idx;
	}

	public String getClassLabel() {
		return classLabel;
	}

	public List<InstanceFeatureRec> getFeatures() {
		return features;
	}

	public InstanceFeatureRec getFeature(int idx) {
		return features.get(idx);
	}

	// ===========================================

	public void toXml(ContentHandler handler) throws SAXException {
		AttributesImpl attrs = new AttributesImpl();
		attrs.addAttribute("", "", "idx",   "CDATA", String.valueOf(this.idx) );
		attrs.addAttribute("", "", "class", "CDATA", this.classLabel );
		// fe and argName are written only when set; fromXml leaves them null when the attributes
		// are absent.
		if (fe != null) {
			attrs.addAttribute("", "", "fe", "CDATA", this.fe );
		}
		if (argName != null) {
			attrs.addAttribute("", "", "argName", "CDATA", this.argName );
		}
		handler.startElement("", "", "instance", attrs );

		attrs.clear();
		attrs.addAttribute("", "", "start", "CDATA", String.valueOf(this.startIdx) );
		attrs.addAttribute("", "", "end",   "CDATA", String.valueOf(this.endIdx) );
		handler.startElement("", "", "phrase", attrs );
		// phrase must be non-null here, because its characters are written directly.
		handler.characters(this.phrase.toCharArray(), 0, this.phrase.length());
		handler.endElement("", "", "phrase");

		for (InstanceFeatureRec ifr: features) {
			ifr.toXml(handler);
		}

		handler.endElement("", "", "instance");
	}

	
	public static DataInstanceRec fromXml(Element elem) {
		int idx = NumberUtils.getInt(elem.getAttributeValue("idx"));
		String classLabel  = elem.getAttributeValue("class");
		String fe = null;
		String argName = null;
		if (elem.getAttribute("fe") != null) {
			fe = elem.getAttributeValue("fe");
		}
		if (elem.getAttribute("argName") != null) {
			argName = elem.getAttributeValue("argName");
		}

		List<?> children = elem.getChildren("ft");
		int numFeatures = children.size();
		// The number of ft children sizes the feature list.
		DataInstanceRec dir = new DataInstanceRec(idx, classLabel, numFeatures);

		// A phrase child is required, because its attributes are read without a null check.
		Element pel = elem.getChild("phrase");
		int startIdx = NumberUtils.getInt(pel.getAttributeValue("start"));
		int endIdx = NumberUtils.getInt(pel.getAttributeValue("end"));
		// The text is trimmed, so leading and trailing whitespace in the phrase is lost when it is
		// read back.
		String phrase = pel.getTextTrim();
		dir.setArgName(argName);
		dir.setFe(fe);
		dir.setPhrase(phrase);
		dir.setStartIdx(startIdx);
		dir.setEndIdx(endIdx);

		for (Object o : children) {
			Element ie = (Element) o;
			InstanceFeatureRec ifr = InstanceFeatureRec.fromXml(ie);
			dir.features.add(ifr);
		}

		return dir;
	}


}

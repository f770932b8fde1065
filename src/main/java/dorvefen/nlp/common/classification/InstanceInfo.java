/*
 * Holds one classification instance: an index, an optional class label and frame-element tag, the
 * phrase text with its range, and a list of FeatureInfo entries. Instances are built from a
 * PhraseFeatures plus a feature list, or read from an "instance" XML element through either a StAX
 * cursor or a JDOM tree. Both readers fill the same fields: "idx", "class" and "fe" attributes, a
 * "phrase" child with start and end attributes, and "ft" children parsed by FeatureInfo. Equality
 * and hashing use only the index, so two instances with the same index are equal whatever their
 * phrase or features.
 */
package dorvefen.nlp.common.classification;

import dorvefen.nlp.types.PhraseFeatures;
import dorvefen.nlp.types.Range;
import dorvefen.util.Assertion;
import dorvefen.util.NumberUtils;
import dorvefen.util.XMLUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.jdom.Element;

/**
 * This class is a cast for data instances: the phrase, its range and its
 * features.
 */
public class InstanceInfo implements Serializable {

    private static final long serialVersionUID = 2767970166488726642L;

    protected String classLabel;
    protected String frameElem;
	protected int instanceIdx;

    protected String phrase;

    protected Range phraseRange;

    /**
     * The list is created once and only added to here; getFiList hands out this same list, so
     * callers that change it change the instance.
     */
    protected List<FeatureInfo> fiList = new ArrayList<FeatureInfo>(9);

    public InstanceInfo(String label, String fe, int instIdx) {
        classLabel = label;
        frameElem = fe;
        instanceIdx = instIdx;
    }

    /**
     * Leaves classLabel and frameElem null, and copies the given entries into this instance's own
     * list rather than keeping aFiList itself.
     */
    public InstanceInfo(int instIdx, PhraseFeatures pf, List<FeatureInfo> aFiList) {
        instanceIdx = instIdx;

        phrase = pf.getPhrase();
        phraseRange = pf.getPhraseRange();
        fiList.addAll(aFiList);
    }

    public InstanceInfo() {
    }

    /**
     * Returns the value of the first feature named "predicate", or null when the list has none.
     */
    public String getPredicate() {
        for (FeatureInfo fi : fiList) {
            if (fi.getName().equals("predicate"))
                return fi.getValue();
        }
        return null;
    }

    /**
     * Build an instance from XML element.
     * @param reader XMLStreamReader
     * @return InstanceInfo
     */
    public static InstanceInfo fromXML(XMLStreamReader reader) throws XMLStreamException {
    	// The reader must be positioned on the start tag of an "instance" element, which the
    	// assertion checks.
    	InstanceInfo ii = new InstanceInfo();
    	String tagName = reader.getName().getLocalPart();
    	Assertion.assertTrue(tagName.equals("instance"));
    	Map<String, String> attrMap = new HashMap<String, String>(11);
    	XMLUtils.getAttributes(reader, attrMap);
    	ii.instanceIdx = XMLUtils.getAttrInt("idx", attrMap);
    	if ( attrMap.containsKey("class") ) 
    		ii.classLabel = attrMap.get("class");
    	if ( attrMap.containsKey("fe") )
    		ii.frameElem = attrMap.get("fe");
		// Advances event by event until the matching "instance" end tag or the end of the stream;
		// a partly filled instance is still returned if the stream runs out first.
		int event = reader.next();
		boolean finished = false;
		while (true) {
			switch (event) {
			case XMLStreamReader.START_ELEMENT:
				tagName = reader.getName().getLocalPart();
				if (tagName.equals("phrase")) {
					attrMap.clear();
			    	// Attributes are copied into the cleared map while the cursor is still on the
			    	// phrase start tag.
			    	XMLUtils.getAttributes(reader, attrMap);
			    	ii.phrase = XMLUtils.getText(reader);
			    	int startIdx = XMLUtils.getAttrInt("start", attrMap); 
			    	int endIdx = XMLUtils.getAttrInt("end", attrMap);
			    	ii.phraseRange = new Range(startIdx, endIdx);
				} else if (tagName.equals("ft")) {
					// FeatureInfo reads the whole "ft" element, and this loop resumes with the
					// events that follow.
					ii.fiList.add(FeatureInfo.fromXML(reader));
				}
				break;
			case XMLStreamReader.END_ELEMENT:
				tagName = reader.getName().getLocalPart();
				// Only the "instance" end tag stops the loop; end tags of phrase and ft children
				// pass through.
				if (tagName.equals("instance")) {
					finished = true;
				}
				break;
			}
			if (finished || !reader.hasNext())
				break;
			event = reader.next();
		}
    	
    	return ii;
    }
    
    
    /**
     * Build an instance from XML element.
     * @param elem XML element
     * @return InstanceInfo
     */
    public static InstanceInfo fromXML(Element elem) {
        InstanceInfo ii = new InstanceInfo();
        // A -1 is passed to NumberUtils.toInt as the fallback value for the index.
        ii.instanceIdx = NumberUtils.toInt(elem.getAttributeValue("idx"), -1);

        if (elem.getAttribute("class") != null)
            ii.classLabel = elem.getAttributeValue("class");
        if (elem.getAttribute("fe") != null)
            ii.frameElem = elem.getAttributeValue("fe");

        ii.phrase = elem.getChildTextTrim("phrase");
        // A phrase child is expected here, since JDOM's getChild returns null when none exists;
        // without a start attribute phraseRange stays null.
        Element pe = elem.getChild("phrase");
        if (pe.getAttribute("start") != null) {
            int startIdx = NumberUtils.getInt(pe.getAttributeValue("start"));
            int endIdx = NumberUtils.getInt(pe.getAttributeValue("end"));
            ii.phraseRange = new Range(startIdx, endIdx);
        } 

        List<?> ftElems = elem.getChildren("ft");
        for (Object ftNode : ftElems) {
            Element ftElem = (Element) ftNode;
            FeatureInfo fi = FeatureInfo.fromXML(ftElem);
            ii.fiList.add(fi);
        }

        return ii;
    }

    public String getClassLabel() {
        return classLabel;
    }

    public void setClassLabel(String newClassLabel) {
        classLabel = newClassLabel;
    }

    public List<FeatureInfo> getFiList() {
        return fiList;
    }

    public String getFrameElem() {
        return frameElem;
    }

    public int getInstanceIdx() {
        return instanceIdx;
    }

    public String getPhrase() {
        return phrase;
    }

    public Range getPhraseRange() {
        return phraseRange;
    }

    /**
     * The index itself is the hash, matching equals, which compares only the index.
     */
    public int hashCode() {
        return instanceIdx;
    }

    public boolean equals(Object other) {
        if (other == null)
            return false;
        // The instanceof test lets a subclass instance equal a base instance with the same index.
        if (!(other instanceof InstanceInfo))
            return false;
        return instanceIdx == ((InstanceInfo) other).instanceIdx;
    }
    
    /**
	 * Convert an InstanceInfo to a string representation.
	 */
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("InstanceInfo::[");
		buf.append("instanceIdx=").append(instanceIdx);
		buf.append(",class=").append(classLabel);
		// phraseRange is null when no phrase range was read, and is then printed as null.
		buf.append(",range=").append(phraseRange);
		buf.append("\nPhrase:").append(phrase);
		for (FeatureInfo fi : fiList) {
			buf.append("\n\t").append(fi.toString());
		}
		buf.append("\n]");
		return buf.toString();
	}

    public void setPhrase(String phrase) {
        this.phrase = phrase;
    }
}

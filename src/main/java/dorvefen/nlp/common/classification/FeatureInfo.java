package dorvefen.nlp.common.classification;

import dorvefen.util.NumberUtils;
import dorvefen.util.XMLUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.jdom.Element;

/**
 * This class represents the existence of a feature in the data file.
 *
 * It has references to feature name, value, idx and other attributes (described
 * in the attribute description).
 * fIdx       - the global index of the specific feature type in the data record
 * idx        - the position of the value (e.g, 'Dublin') associated with the
 * featuretype.
 * isOther    - feature type may have values associated in the feature map
 * that represents a category of none value of the equivalent type.
 */

public class FeatureInfo implements Serializable {

    private static final long serialVersionUID = 8197533782336591363L;

    protected String name;
    protected String value;
    protected int idx;
    protected int fIdx;
    protected boolean isOther;

    /**
     * Used by both fromXML methods, which set the fields directly.
     */
    public FeatureInfo() {
    }

    public FeatureInfo(String name, String value, int idx, int fidx, boolean isOther) {
        this.name = name;
        this.value = value;
        this.idx = idx;
        this.fIdx = fidx;
        this.isOther = isOther;
    }

    /**
     * isOther is true whenever an "other" attribute is present, whatever its value.
     * InstanceFeatureRec.fromXml parses the value instead.
     */
    public static FeatureInfo fromXML(Element elem) {
        FeatureInfo fi = new FeatureInfo();
        fi.name = elem.getAttributeValue("name");
        // The trimmed text becomes the value.
        fi.value = elem.getTextTrim();
        fi.isOther = elem.getAttribute("other") != null;
        fi.idx = NumberUtils.toInt(elem.getAttributeValue("idx"), -1);
        fi.fIdx = NumberUtils.toInt(elem.getAttributeValue("fIdx"), -1);
        return fi;
    }

    /**
     * Attributes are read first, while the reader is on the start element, which is the only place
     * StAX exposes them. The text is read after that.
     */
    public static FeatureInfo fromXML(XMLStreamReader reader) throws XMLStreamException {
        FeatureInfo fi = new FeatureInfo();
        Map<String, String> attrMap = new HashMap<String, String>(11);
        XMLUtils.getAttributes(reader, attrMap);
        fi.name = attrMap.get("name");
        fi.isOther = attrMap.containsKey("other");
        fi.idx = XMLUtils.getAttrInt("idx", attrMap);
        fi.fIdx = XMLUtils.getAttrInt("fIdx", attrMap);
        fi.value = XMLUtils.getText(reader);
        return fi;
    }

    public int getFIdx() {
        return fIdx;
    }

    public int getIdx() {
        return idx;
    }

    public boolean isOther() {
        return isOther;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * Only the name and value are printed; the indices and isOther are left out.
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("FeatureInfo::[");
        buf.append("name=").append(name);
        buf.append(",value=").append(value);
        buf.append(']');
        return buf.toString();
    }
}

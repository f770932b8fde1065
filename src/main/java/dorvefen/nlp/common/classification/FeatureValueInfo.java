package dorvefen.nlp.common.classification;

import dorvefen.util.NumberUtils;

import org.jdom.Element;

/**
 * Holds information about the value of a feature type.
 *
 * A feature value is represented in the XML element:
 * <pre>
 * &lt;fv gIdx="global position index" locIdx="local position index">value&lt;/fv>
 * </pre>
 * The gIdx attribute is only written when a global index is set.
 */

public class FeatureValueInfo {

    String value;
    int locIdx;

    /**
     * -1 means unset. toXML then leaves out gIdx, and fromXML keeps -1 when gIdx is absent.
     */
    int globalIdx = -1;

    public FeatureValueInfo(String value, int locIdx) {
        this.value = value;
        this.locIdx = locIdx;
    }

    public Element toXML() {
        Element elem = new Element("fv");
        elem.setAttribute("locIdx", String.valueOf(locIdx));
        if (globalIdx >= 0) elem.setAttribute("gIdx", String.valueOf(globalIdx));
        elem.addContent(value);
        return elem;
    }

    public static FeatureValueInfo fromXML(Element elem) {
        // The text is trimmed, so surrounding whitespace in a value does not survive a round trip.
        String value = elem.getTextTrim();
        int locid = NumberUtils.toInt(elem.getAttributeValue("locIdx"), -1);
        FeatureValueInfo fvi = new FeatureValueInfo(value, locid);
        if (elem.getAttribute("gIdx") != null) {
            fvi.globalIdx = NumberUtils.toInt(elem.getAttributeValue("gIdx"), -1);
        }
        return fvi;
    }

    public int getGlobalIdx() {
        return globalIdx;
    }

    public int getLocIdx() {
        return locIdx;
    }

    public String getValue() {
        return value;
    }
}

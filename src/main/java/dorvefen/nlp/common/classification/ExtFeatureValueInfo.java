/*
 * Stores one feature value with its local index, an optional label and an optional global index,
 * and converts it to and from a JDOM fv element.
 */
package dorvefen.nlp.common.classification;

import dorvefen.util.NumberUtils;

import org.jdom.Element;

public class ExtFeatureValueInfo {

    protected String value;
    protected String label;
    protected int locIdx;
    /**
     * -1 means unset; there is no setter, so only fromXML can give it a value, and toXML writes
     * gIdx only when it is 0 or more.
     */
    protected int globalIdx = -1;

    public ExtFeatureValueInfo(String value, int locIdx, String label) {
        this.value = value;
        this.locIdx = locIdx;
        this.label = label;
    }

    public Element toXML() {
        Element elem = new Element("fv");
        elem.setAttribute("locIdx", String.valueOf(locIdx));
        if (label != null) {
            elem.setAttribute("label", label);
        }
        if (globalIdx >= 0) elem.setAttribute("gIdx", String.valueOf(globalIdx));
        elem.addContent(value);
        return elem;
    }

    public static ExtFeatureValueInfo fromXML(Element elem) {
        String value = elem.getTextTrim();
        String label = null;
        if (elem.getAttribute("label") != null) {
            label = elem.getAttributeValue("label");
        }
        // Reads locIdx with -1 passed as the default; the text content is trimmed, so whitespace
        // around a value written by toXML is not kept.
        int localIdx = NumberUtils.toInt(elem.getAttributeValue("locIdx"), -1);
        ExtFeatureValueInfo fvi = new ExtFeatureValueInfo(value, localIdx, label);
        if (elem.getAttribute("gIdx") != null) {
            fvi.globalIdx = NumberUtils.toInt(elem.getAttributeValue("gIdx"), -1);
        }
        return fvi;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public int getLocIdx() {
        return locIdx;
    }

    public int getGlobalIdx() {
        return globalIdx;
    }
}

/*
 * Records one feature present in an instance, namely its name, the idx and fIdx positions, its
 * value and an other flag, and writes it as a SAX ft element or reads it back from a JDOM element.
 * toXml and fromXml use the same attribute names, so a record written by one is read by the other.
 */
package dorvefen.nlp.common.classification;

import dorvefen.util.NumberUtils;

import org.jdom.Element;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Holds a feature of an instance: the name, value and the position in the
 * feature global vector.
 */

public class InstanceFeatureRec {

    String name;
    int idx;
    int fIdx;
    String value;
    boolean other = false;

    /**
     * The constructor provides all the necessary attributes
     * that describe a feature that is valid for the instance.
     */
    public InstanceFeatureRec(String name, int idx, int fIdx, String value) {
        this.name = name;
        this.idx = idx;
        this.fIdx = fIdx;
        this.value = value;
    }

    public int getIdx() {
        return idx;
    }

    public int getfIdx() {
        return fIdx;
    }

    public String getValue() {
        return value;
    }

    public boolean isOther() {
        return other;
    }

    public void setOther(boolean other) {
        this.other = other;
    }

    public void toXml(ContentHandler handler) throws SAXException {
        AttributesImpl attrs = new AttributesImpl();
        attrs.addAttribute("", "", "name", "CDATA", name);
        // idx is written only when 0 or more; fromXml defaults a missing idx to -1, so any
        // negative idx reads back as -1.
        if (idx >= 0) {
            attrs.addAttribute("", "", "idx", "CDATA", String.valueOf(idx));
        }
        attrs.addAttribute("", "", "fIdx", "CDATA", String.valueOf(fIdx));
        // other is written only when true, as the string true; fromXml treats a missing attribute
        // as false.
        if (other) {
            attrs.addAttribute("", "", "other", "CDATA", String.valueOf(other));
        }
        handler.startElement("", "", "ft", attrs);
        // value must be non-null here; it is written as-is while fromXml trims it, so leading and
        // trailing whitespace does not survive a round trip.
        handler.characters(value.toCharArray(), 0, value.length());
        handler.endElement("", "", "ft");
    }

    public static InstanceFeatureRec fromXml(Element elem) {
        int idx = -1;
        boolean other = false;

        String featureName = elem.getAttributeValue("name");
        int fIdx = NumberUtils.getInt(elem.getAttributeValue("fIdx"));
        if (elem.getAttribute("idx") != null) idx = NumberUtils.getInt(elem.getAttributeValue("idx"));
        if (elem.getAttribute("other") != null) other = Boolean.parseBoolean(elem.getAttributeValue("other"));
        String value = elem.getTextTrim();

        InstanceFeatureRec ifr = new InstanceFeatureRec(featureName, idx, fIdx, value);
        ifr.setOther(other);
        return ifr;
    }

    public String getName() {
        return name;
    }
}

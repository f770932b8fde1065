/*
 * Holds a single extracted string with a confidence score and optional notes, stored as a "value"
 * element with attributes and an optional "notes" child.
 */
package dorvefen.nlp.ie.model;

import dorvefen.util.NumberUtils;

import org.jdom.Element;

public class Value {

    protected String value;
    protected float confidence;
    protected String notes;

    public Value(String value, float confidence) {
        this.value = value;
        this.confidence = confidence;
    }

    public String getValue() {
        return value;
    }

    public float getConfidence() {
        return confidence;
    }

    public String getNotes() {
        return notes;
    }

    public Element toXml(){
        Element e = new Element("value");
        e.setAttribute("value",value);
        e.setAttribute("confidence",String.valueOf(confidence));
        // notes is assigned by the fromXml methods, so the child is written back only when it was
        // present on read.
        if (notes!=null){
            Element ne = new Element("notes");
            ne.addContent(notes);
            e.addContent(ne);
        }
        return e;
    }

    public static Value fromXml(Element e){
        String value=e.getAttributeValue("value");
        // Confidence is parsed with 1 as the fallback value.
        float confidence = NumberUtils.toFloat(e.getAttributeValue("confidence"), 1f);
        Value v = new Value(value,confidence);
        if (e.getChild("notes")!=null){
            // The text is trimmed, so leading and trailing whitespace is not kept.
            v.notes=e.getChildTextTrim("notes");
        }
        return v;
    }
}

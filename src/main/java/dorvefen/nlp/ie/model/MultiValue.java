/*
 * Represents a value that carries several strings. The first string also serves as the single
 * value inherited from Value, and the XML output reuses the parent's element renamed to
 * "multi-value", with one "value" child per string.
 */
package dorvefen.nlp.ie.model;

import dorvefen.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class MultiValue extends Value {

    protected List<String> values;

    public MultiValue(List<String> values, float confidence) {
        // values must hold at least one element, or get(0) throws IndexOutOfBoundsException;
        // fromXml on an element with no "value" children reaches this case.
        super(values.get(0), confidence);
        this.values = values;
    }

    public List<String> getValues() {
        return values;
    }

    @Override
    public Element toXml() {
        // The parent also writes a "value" attribute holding the first string; fromXml ignores it
        // and rebuilds everything from the children.
        Element e = super.toXml();
        e.setName("multi-value");
        for(String valueStr:values){
            Element ve = new Element("value");
            ve.addContent(valueStr);
            e.addContent(ve);
        }
        return e;
    }

    @SuppressWarnings({"unchecked"})
    public static MultiValue fromXml(Element e) {
        // Confidence is parsed with 1 as the fallback value.
        float confidence = NumberUtils.toFloat(e.getAttributeValue("confidence"), 1f);
        List<Element> children = e.getChildren("value");
        List<String> values = new ArrayList<String>(children.size());
        for(Element child:children){
            values.add(child.getTextTrim());
        }

        MultiValue mv = new MultiValue(values, confidence);
        if (e.getChild("notes")!=null){
            mv.notes=e.getChildTextTrim("notes");
        }
        return mv;
    }
}

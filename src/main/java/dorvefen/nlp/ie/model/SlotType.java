/*
 * Defines a slot type as a name plus a flag for holding several values. It is written to and read
 * from a "slot-type" element with "type" and "multi-valued" attributes.
 */
package dorvefen.nlp.ie.model;

import dorvefen.util.NumberUtils;

import org.jdom.Element;

public class SlotType{

    protected String type;
    protected boolean multiValued=false;

    public SlotType(String type) {
        this(type,false);
    }

    public SlotType(String type, boolean multiValued) {
        this.type = type;
        this.multiValued = multiValued;
    }

    public String getType() {
        return type;
    }

    public boolean isMultiValued() {
        return multiValued;
    }

    public Element toXml(){
        Element e = new Element("slot-type");
        e.setAttribute("type",type);
        // Written as "true" or "false".
        e.setAttribute("multi-valued",String.valueOf(multiValued));
        return e;
    }

    public static SlotType fromXml(Element e){
        String type = e.getAttributeValue("type");
        // A missing attribute falls back to false, through the default passed here.
        boolean multiValued = NumberUtils.toBoolean(e.getAttributeValue("multi-valued"),false);
        return new SlotType(type,multiValued);
    }
}

/*
 * Describes a frame type as a name plus an ordered list of slot types, and converts it to and from
 * a "frame-type" XML element that holds one "slot-type" child per slot type.
 */
package dorvefen.nlp.ie.model;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class FrameType {

    protected String type;
    protected List<SlotType> slots;

    public FrameType(String type) {
        this.type = type;
        slots = new ArrayList<SlotType>(3);
    }

    public void addSlotType(SlotType slotType){
        slots.add(slotType);
    }

    public String getType() {
        return type;
    }

    public List<SlotType> getSlots() {
        return slots;
    }

    public Element toXml(){
        Element e = new Element("frame-type");
        e.setAttribute("type",type);
        // Each slot type is nested inside this element, in list order, so fromXml rebuilds the
        // same order.
        for(SlotType st:slots){
            e.addContent(st.toXml());
        }
        return e;
    }

    @SuppressWarnings({"unchecked"})
    public static FrameType fromXml(Element e){
        String type = e.getAttributeValue("type");
        FrameType ft = new FrameType(type);
        // Only direct children named "slot-type" are read, in document order; other child elements
        // are ignored.
        List<Element> children = e.getChildren("slot-type");
        for(Element child:children){
            ft.addSlotType(SlotType.fromXml(child));
        }
        return ft;
    }
}

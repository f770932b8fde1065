/*
 * Holds a typed frame made of a list of slots and converts it to and from a "base-frame" JDOM
 * element. Slots are added in order and can be sorted in place with orderSlots. fromXML and toXML
 * pass each slot to BaseSlotInfo for its own XML form.
 */
package dorvefen.nlp.common.index;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;

public class BaseIEFrameInfo {
    protected String type;
    /**
     * The list is mutable, and getSlots hands it out directly, so callers can change it.
     */
    protected List<BaseSlotInfo> slots;

    public BaseIEFrameInfo(String type) {
        this.type = type;
        slots = new ArrayList<BaseSlotInfo>(2);
    }

    public void addSlot(BaseSlotInfo bsi) {
        slots.add(bsi);
    }

    public String getType() {
        return type;
    }

    public List<BaseSlotInfo> getSlots() {
        return slots;
    }

    /**
     * Sorts the slots in place by BaseSlotInfo's natural ordering, which needs BaseSlotInfo to be
     * Comparable; an empty list returns at once.
     */
    public void orderSlots() {
        if (slots.isEmpty()) return;
        Collections.sort(slots);
    }
    //--------------------------------------------------------
    // I/O(XML) methods
    //--------------------------------------------------------

    public static BaseIEFrameInfo fromXML(Element el) {
        String type = el.getAttributeValue("type");
        BaseIEFrameInfo frame = new BaseIEFrameInfo(type);
        List<?> children = el.getChildren("slot");
        for (Object o : children) {
            Element cel = (Element)o;
            frame.slots.add(BaseSlotInfo.fromXML(cel));
        }
        return frame;
    }

    public Element toXML() {
        Element el = new Element("base-frame");
        el.setAttribute("type", type);
        for (BaseSlotInfo bsi : slots) {
            el.addContent(bsi.toXML());
        }
        return el;
    }

    /**
     * Lists the type, then each slot on its own tab-indented line.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("BaseIEFrameInfo [");
        if (type != null) {
            builder.append("type=");
            builder.append(type);
            builder.append(", ");
        }
        if (slots != null) {
            for (BaseSlotInfo bsi : slots) {
                builder.append("\t").append(bsi).append("\n");
            }
        }
        builder.append("]");
        return builder.toString();
    }

}// end class

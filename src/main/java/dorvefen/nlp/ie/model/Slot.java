/*
 * Models a filled slot: a name and a Value, bound to a SlotType and to the Frame that owns it. It
 * is written as a "slot" element that refers to the type by name and to the frame by id instead of
 * nesting them.
 */
package dorvefen.nlp.ie.model;

import org.jdom.Element;

public class Slot {

    protected SlotType type;
    protected Frame parent;

    protected String name;
    protected Value value;

    public Slot(SlotType type,Frame parent,String name, Value value) {

        this.type = type;
        this.parent = parent;
        this.name = name;
        this.value = value;
    }

    public SlotType getType() {
        return type;
    }

    public Frame getParent() {
        return parent;
    }

    public String getName() {
        return name;
    }

    public Value getValue() {
        return value;
    }

    public Element toXml(){
        Element e = new Element("slot");
        e.setAttribute("name",name);
        e.setAttribute("type",type.getType());
        e.setAttribute("frame",parent.getId());
        // type, parent and value must all be non-null by the time toXml runs.
        e.addContent(value.toXml());
        return e;
    }
}

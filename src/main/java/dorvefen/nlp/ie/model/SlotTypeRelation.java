/*
 * Defines a named relation between two slot types. In XML the endpoints are stored by slot type
 * name, and fromXml turns them back into objects through the supplied map.
 */
package dorvefen.nlp.ie.model;

import java.util.Map;

import org.jdom.Element;

public class SlotTypeRelation extends AbstractRelation {

    protected SlotType source;
    protected SlotType destination;

    public SlotTypeRelation(SlotType source, SlotType destination, String type) {
        super(ONE_TO_ONE, type);
        this.source = source;
        this.destination = destination;
    }

    public SlotType getSource() {
        return source;
    }

    public SlotType getDestination() {
        return destination;
    }

    public Element toXml() {
        Element e = new Element("slot-type-relation");
        // The base class fills in type and cardinality on this same element before src and dest
        // are added.
        e = super.toXml(e);
        e.setAttribute("src", source.getType());
        e.setAttribute("dest", destination.getType());
        return e;
    }

    public static SlotTypeRelation fromXml(Element e, Map<String, SlotType> slotTypeMap) {
        String type = getType(e);
        int card = getCardinality(e);
        String src = e.getAttributeValue("src");
        String dest = e.getAttributeValue("dest");
        // A name absent from the map yields a null endpoint, and a later toXml on this relation
        // would then throw at getType.
        SlotType source = slotTypeMap.get(src);
        SlotType destination = slotTypeMap.get(dest);
        SlotTypeRelation slotTypeRelation = new SlotTypeRelation(source, destination, type);
        // The constructor always sets ONE_TO_ONE, so the parsed cardinality is assigned afterwards
        // to keep a "1..*" value.
        slotTypeRelation.cardinality = card;
        return slotTypeRelation;
    }
}

/*
 * Keeps frame types, slot types and relations in insertion-ordered maps keyed by type name, and
 * loads them from and saves them to one "frames-metadata" XML file. load reads the three element
 * kinds in a fixed order, and save writes them back grouped the same way, so a saved file can be
 * loaded again. load does not clear the maps, so a second call merges into the existing entries.
 */
package dorvefen.nlp.ie.model;

import dorvefen.util.GenUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class FramesTypeManager {

    /**
     * Insertion order lets save write entries in the order they were loaded. A duplicate type name
     * replaces the earlier value but keeps its original position.
     */
    protected Map<String,FrameType> frameTypeMap = new LinkedHashMap<String, FrameType>(23);
    protected Map<String,SlotType> slotTypeMap = new LinkedHashMap<String, SlotType>();

    protected Map<String,AbstractRelation> relationMap = new LinkedHashMap<String, AbstractRelation>();

    @SuppressWarnings({"unchecked"})
    public void load(String xmlDBFile) throws Exception {
        Element rootElem = GenUtils.loadXML(xmlDBFile);
        List<Element> children = rootElem.getChildren("frame-type");
        for(Element child:children){
            // Slot types nested in each frame-type are parsed separately by FrameType.fromXml and
            // are not entered in slotTypeMap.
            FrameType frameType = FrameType.fromXml(child);
            frameTypeMap.put(frameType.getType(),frameType);
        }
        // Slot types must be loaded before relations, because SlotTypeRelation.fromXml resolves
        // its src and dest names through slotTypeMap.
        children = rootElem.getChildren("slot-type");
        for(Element child:children){
            SlotType slotType = SlotType.fromXml(child);
            slotTypeMap.put(slotType.getType(),slotType);
        }
        children = rootElem.getChildren("slot-type-relation");
        for(Element child:children){
            SlotTypeRelation slotTypeRelation = SlotTypeRelation.fromXml(child,slotTypeMap);
            relationMap.put(slotTypeRelation.getType(),slotTypeRelation);
        }

    }

    public void save(String xmlDBFile) throws Exception {
        Element rootEl = new Element("frames-metadata");
        for(FrameType ft:frameTypeMap.values()){
            rootEl.addContent(ft.toXml());
        }
        for(SlotType st:slotTypeMap.values()){
            rootEl.addContent(st.toXml());
        }
        // only slot type relations are persisted
        for(AbstractRelation ar:relationMap.values()){
            if (ar instanceof SlotTypeRelation){
                SlotTypeRelation slotTypeRelation = (SlotTypeRelation) ar;
                rootEl.addContent(slotTypeRelation.toXml());
            }
        }
        GenUtils.saveXML(rootEl,xmlDBFile);
    }

    public FrameType getFrameType(String type){
        return frameTypeMap.get(type);
    }

    public SlotType getSlotType(String type){
        return slotTypeMap.get(type);
    }

    public SlotTypeRelation getSlotTypeRelation(String type){
        // A missing name returns null. An entry of another AbstractRelation class makes the cast
        // throw ClassCastException.
        return (SlotTypeRelation) relationMap.get(type);
    }
}

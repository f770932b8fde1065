/*
 * Models one frame instance: an id, its FrameType, and the Slot objects added to it in call order.
 * getSlots returns the frame's own list, so changes made through it change the frame.
 */
package dorvefen.nlp.ie.model;

import java.util.ArrayList;
import java.util.List;

public class Frame {

    protected String id;
    protected FrameType type;
    protected List<Slot> slots;

    public Frame(String id,FrameType type) {
        this.id = id;
        this.type = type;
        slots = new ArrayList<Slot>(5);
    }

    public void addSlot(Slot slot){
        slots.add(slot);
    }

    public String getId() {
        return id;
    }

    public FrameType getType() {
        return type;
    }

    public List<Slot> getSlots() {
        return slots;
    }
}

/*
 * Defines a named relation from a slot type to a frame type, fixed at one-to-one. It defines no
 * toXml() of its own, so FramesTypeManager.save skips it.
 */
package dorvefen.nlp.ie.model;

public class Slot2FrameTypeRelation extends AbstractRelation {

    protected SlotType source;
    protected FrameType dest;

    public Slot2FrameTypeRelation(SlotType source, FrameType dest, String type) {
        super(ONE_TO_ONE,type);
        this.source = source;
        this.dest = dest;
    }

    public SlotType getSource() {
        return source;
    }

    public FrameType getDest() {
        return dest;
    }
}

/*
 * Records one named dependency between two tokens: their indexes, their texts and optional start
 * and end offsets, all stored as shorts. It converts to and from a "dep" JDOM element whose short
 * attribute names map to fields: n to name, ft and st to the two tokens, fi and si to the two
 * indexes. The offset pairs appear as fs and fe, and ss and se, only when both values in a pair
 * are set. An offset of -1 means unset, and fromXml leaves an offset at -1 when its attribute is
 * absent. DependencyTreeInfo collects these objects into a list and copies them with the copy
 * constructor.
 */
package dorvefen.nlp.common.index;

import dorvefen.util.NumberUtils;

import org.jdom.Element;

/**
 * Dependency Data Structure
 *
 */
public class DependencyInfo {
    protected String name;
    protected short firstIdx;
    protected short secondIdx;
    /**
     * Offsets start at -1 and are set only through their setters or fromXml.
     */
    protected short firstStart = -1;
    protected short firstEnd = -1;
    protected short secondStart = -1;
    protected short secondEnd = -1;

    protected String firstToken;
    protected String secondToken;

    /**
     * Name-only constructor used by fromXml, which then fills the other fields directly.
     */
    public DependencyInfo(String name) {
        this.name = name;
    }

    public DependencyInfo(String name,
                         String firstToken,
                         String secondToken,
                         short firstIdx,
                         short secondIdx) {
        this.name = name;
        this.firstToken = firstToken;
        this.secondToken = secondToken;
        this.firstIdx = firstIdx;
        this.secondIdx = secondIdx;
    }

    /**
     * Copies the name, tokens and indexes through the main constructor; the four offsets are not
     * passed, so the copy keeps the field default of -1.
     */
    public DependencyInfo(DependencyInfo other) {
        this(other.name, other.firstToken, other.secondToken, other.firstIdx, other.secondIdx);
    }

    public Element toXML() {
        Element el = new Element("dep");
        el.setAttribute("n", name);
        el.setAttribute("ft", firstToken);
        el.setAttribute("st", secondToken);
        el.setAttribute("fi", String.valueOf(firstIdx));
        el.setAttribute("si", String.valueOf(secondIdx));
        // A pair is written only when both values are at least 0. For example, firstStart 5 with
        // firstEnd -1 writes neither attribute, so after reading back both are -1.
        if (firstStart >= 0 && firstEnd >= 0) {
            el.setAttribute("fs", String.valueOf(firstStart));
            el.setAttribute("fe", String.valueOf(firstEnd));
        }
        if (secondStart >= 0 && secondEnd >= 0) {
            el.setAttribute("ss", String.valueOf(secondStart));
            el.setAttribute("se", String.valueOf(secondEnd));
        }
        return el;
    }

    /**
     * The indexes are parsed with NumberUtils.getShort, so values must fit in a short.
     */
    public static DependencyInfo fromXml(Element el) {
        String name = el.getAttributeValue("n");
        DependencyInfo di = new DependencyInfo(name);
        di.firstToken = el.getAttributeValue("ft");
        di.secondToken = el.getAttributeValue("st");
        di.firstIdx = NumberUtils.getShort(el.getAttributeValue("fi"));
        di.secondIdx = NumberUtils.getShort(el.getAttributeValue("si"));
        // Each offset is read on its own, so a single fs attribute without fe sets only
        // firstStart.
        if (el.getAttribute("fs") != null)
            di.firstStart = NumberUtils.getShort(el.getAttributeValue("fs"));
        if (el.getAttribute("fe") != null)
            di.firstEnd = NumberUtils.getShort(el.getAttributeValue("fe"));
        if (el.getAttribute("ss") != null)
            di.secondStart = NumberUtils.getShort(el.getAttributeValue("ss"));
        if (el.getAttribute("se") != null)
            di.secondEnd = NumberUtils.getShort(el.getAttributeValue("se"));
        return di;
    }

    /**
     * @return the firstStart
     */
    public short getFirstStart() {
        return firstStart;
    }

    /**
     * @param firstStart the firstStart to set
     */
    public void setFirstStart(short firstStart) {
        this.firstStart = firstStart;
    }

    /**
     * @return the firstEnd
     */
    public short getFirstEnd() {
        return firstEnd;
    }

    /**
     * @param firstEnd the firstEnd to set
     */
    public void setFirstEnd(short firstEnd) {
        this.firstEnd = firstEnd;
    }

    /**
     * @return the secondStart
     */
    public short getSecondStart() {
        return secondStart;
    }

    /**
     * @param secondStart the secondStart to set
     */
    public void setSecondStart(short secondStart) {
        this.secondStart = secondStart;
    }

    /**
     * @return the secondEnd
     */
    public short getSecondEnd() {
        return secondEnd;
    }

    /**
     * @param secondEnd the secondEnd to set
     */
    public void setSecondEnd(short secondEnd) {
        this.secondEnd = secondEnd;
    }


    public String getName() {
        return name;
    }

    /**
     * @return the firstIdx
     */
    public short getFirstIdx() {
        return firstIdx;
    }

    /**
     * @return the secondIdx
     */
    public short getSecondIdx() {
        return secondIdx;
    }

    /**
     * @return the firstToken
     */
    public String getFirstToken() {
        return firstToken;
    }

    /**
     * @return the secondToken
     */
    public String getSecondToken() {
        return secondToken;
    }

    /**
     * Leaves out the offsets; for name rel, tokens a and b and indexes 2 and 1 it gives DI::[rel
     * ft:a {2},st:b {1}].
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(80);
        sb.append("DI::[").append(name).append(' ');
        sb.append("ft:").append(firstToken);
        sb.append(" {").append(firstIdx).append('}');
        sb.append(",st:").append(secondToken);
        sb.append(" {").append(secondIdx).append('}');
        sb.append(']');
        return sb.toString();
    }

}// end class DependencyInfo

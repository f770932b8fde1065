/*
 * Records one acronym found in text, with its start and end index and its expansion, and converts
 * it to and from an "acronym" JDOM element. Each field maps to one attribute, so an element
 * written by toXML can be read back by fromXML.
 */
package dorvefen.nlp.common.index;

import dorvefen.util.NumberUtils;

import org.jdom.Element;

public class AcronymInfo {
    protected int startIdx = -1;
    protected int endIdx = -1;
    protected String acronym;
    protected String expansion;

    public AcronymInfo(String acronym, int startIdx, int endIdx, String expansion) {
        this.acronym = acronym;
        this.startIdx = startIdx;
        this.endIdx = endIdx;
        this.expansion = expansion;
    }

    /**
     * Copy constructor that copies all four fields; the two strings are immutable, so sharing them
     * is harmless.
     */
    public AcronymInfo(AcronymInfo other) {
        this.acronym = other.acronym;
        this.startIdx = other.startIdx;
        this.endIdx = other.endIdx;
        this.expansion = other.expansion;
    }

    /**
     * Writes every field as an attribute, including indexes left at -1, which are written as "-1".
     */
    public Element toXML() {
        Element el = new Element("acronym");
        el.setAttribute("text",acronym);
        el.setAttribute("start", String.valueOf(startIdx));
        el.setAttribute("end", String.valueOf(endIdx));
        el.setAttribute("exp", expansion);
        return el;
    }

    /**
     * Reads the same attribute names that toXML writes and converts the indexes with
     * NumberUtils.getInt.
     */
    public static AcronymInfo fromXML(Element el) {
        String acronym = el.getAttributeValue("text");
        String expansion = el.getAttributeValue("exp");
        int startIdx = NumberUtils.getInt(el.getAttributeValue("start"));
        int endIdx = NumberUtils.getInt(el.getAttributeValue("end"));
        return new AcronymInfo(acronym, startIdx, endIdx, expansion);
    }

    /**
     * @return the startIdx
     */
    public int getStartIdx() {
        return startIdx;
    }

    /**
     * @return the endIdx
     */
    public int getEndIdx() {
        return endIdx;
    }

    /**
     * @return the acronym
     */
    public String getAcronym() {
        return acronym;
    }

    /**
     * @return the expansion
     */
    public String getExpansion() {
        return expansion;
    }

    /**
     * Gives a one-line debug form, for example
     * AcronymInfo::[acronym:X,startIdx:0,endIdx:1,expansion:Y].
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("AcronymInfo::[");
        sb.append("acronym:").append(acronym);
        sb.append(",startIdx:").append(startIdx);
        sb.append(",endIdx:").append(endIdx);
        sb.append(",expansion:").append(expansion);
        sb.append(']');
        return sb.toString();
    }
}

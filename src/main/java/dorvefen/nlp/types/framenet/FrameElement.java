/*
 * Holds the attributes of one frame element, read from a JDOM element by fromXML. fromXML copies
 * the ID, name, abbrev, coreType, both colors and the trimmed definition text, plus the owning
 * frame's name when present. Frame.fromXML builds its element list through this method.
 */
package dorvefen.nlp.types.framenet;

import org.jdom.Element;

/** Holds the FrameNet based frame element information */
public class FrameElement {
    private String ID;
    private String name;
    private String abbrev;
    private String definition;
    private String coreType;
    private String fgColor;
    private String bgColor;
    /**
     * Has no setter, so only fromXML fills it, and only when the element carries a frame
     * attribute; otherwise it is null.
     */
    private String frameName;

    public FrameElement(String ID, String name, String abbrev) {
        this.ID = ID;
        this.name = name;
        this.abbrev = abbrev;
    }

    /**
     * Leaves abbrev null, which is the same value fromXML yields when the abbrev attribute is
     * absent.
     */
    public FrameElement(String ID, String name) {
        this.ID = ID;
        this.name = name;
    }

    public String getAbbrev() {
        return abbrev;
    }

    public void setAbbrev(String abbrev) {
        this.abbrev = abbrev;
    }

    public String getCoreType() {
        return coreType;
    }

    public void setCoreType(String coreType) {
        this.coreType = coreType;
    }

    public String getDefinition() {
        return definition;
    }

    public void setDefinition(String definition) {
        this.definition = definition;
    }

    public String getID() {
        return ID;
    }

    public void setID(String id) {
        ID = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public String getFgColor() {
        return fgColor;
    }

    public void setFgColor(String fgColor) {
        this.fgColor = fgColor;
    }

    public static FrameElement fromXML(Element e) {
        String id = e.getAttributeValue("ID");
        String name = e.getAttributeValue("name");
        String abbrev = (e.getAttribute("abbrev") != null) ? e.getAttributeValue("abbrev") : null;
        // These attributes are copied as given, and any one that is absent leaves its field null.
        String coreType = e.getAttributeValue("coreType");
        String fgColor = e.getAttributeValue("fgColor");
        String bgColor = e.getAttributeValue("bgColor");
        // The definition comes from a trimmed child element rather than an attribute, and it stays
        // null without that child.
        String definition = (e.getChild("definition") != null) ? e.getChildTextTrim("definition") : null;
        FrameElement fe = new FrameElement(id, name, abbrev);
        fe.setCoreType(coreType);
        fe.setBgColor(bgColor);
        fe.setFgColor(fgColor);
        fe.setDefinition(definition);
        if (e.getAttribute("frame") != null) {
            fe.frameName = e.getAttributeValue("frame");
        }
        return fe;
    }

    /**
     * Lists only the id, name and coreType, as in FE::[id=1,name=Agent,coreType=Core]. Colors,
     * abbrev and definition are left out.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("FE::[");
        buf.append("id=").append(ID);
        buf.append(",name=").append(name);
        buf.append(",coreType=").append(coreType);
        buf.append(']');
        return buf.toString();
    }

    public String getFrameName() {
        return frameName;
    }
}

/*
 * Holds one lexical unit parsed from a JDOM element. It includes the count of annotated examples
 * that Frame.fromXML uses to decide whether to keep the unit.
 */
package dorvefen.nlp.types.framenet;

import org.jdom.Element;

public class LexicalUnit {
    private String ID;
    private String name;
    private String pos;
    private String status;
    private String lemmaID;
    private String definition;
    /**
     * Defaults to 0 when the unit is built through the constructor, and Frame.fromXML drops units
     * with that count.
     */
    private int annotated;

    public LexicalUnit(String ID, String name, String pos, String status) {
        this.ID = ID;
        this.name = name;
        this.pos = pos;
        this.status = status;
    }

    public static LexicalUnit fromXML(Element e) {
        String id = e.getAttributeValue("ID");
        String name = e.getAttributeValue("name");
        String pos = e.getAttributeValue("pos");
        String status = e.getAttributeValue("status");
        LexicalUnit lu = new LexicalUnit(id, name, pos, status);
        // Reads the attribute spelled lemmaId. The definition is also taken from an attribute,
        // unlike FrameElement, which reads a child element.
        lu.setLemmaID(e.getAttributeValue("lemmaId"));
        lu.setDefinition(e.getAttributeValue("definition"));
        // Requires an annotation child whose trimmed annotated text is a decimal integer;
        // otherwise an exception is thrown. A value of 12 becomes an annotated count of 12.
        String anStr = e.getChild("annotation").getChildTextTrim("annotated");
        lu.setAnnotated(Integer.parseInt(anStr));
        return lu;
    }

    public int getAnnotated() {
        return annotated;
    }

    public String getDefinition() {
        return definition;
    }

    public String getID() {
        return ID;
    }

    public String getLemmaID() {
        return lemmaID;
    }

    public String getName() {
        return name;
    }

    public String getPos() {
        return pos;
    }

    public String getStatus() {
        return status;
    }

    public void setAnnotated(int annotated) {
        this.annotated = annotated;
    }

    public void setDefinition(String definition) {
        this.definition = definition;
    }

    public void setID(String id) {
        ID = id;
    }

    public void setLemmaID(String lemmaID) {
        this.lemmaID = lemmaID;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPos(String pos) {
        this.pos = pos;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Shows the id, name and annotated count, as in LU::[id=5,name=run.v,annotated=12].
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("LU::[");
        buf.append("id=").append(ID);
        buf.append(",name=").append(name);
        buf.append(",annotated=").append(annotated);
        buf.append(']');
        return buf.toString();
    }

}

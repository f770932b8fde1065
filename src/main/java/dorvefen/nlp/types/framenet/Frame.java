/*
 * Represents one frame parsed from a JDOM element, together with its frame elements and its
 * lexical units. Frame.fromXML passes each fe child to FrameElement.fromXML and each lexunit child
 * to LexicalUnit.fromXML. It keeps only the units that have at least one annotated example. The
 * getters return the lists themselves, so callers that modify them change the frame's state.
 */
package dorvefen.nlp.types.framenet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/** Holds a FrameNet frame */
public class Frame {
    private String ID;
    private String name;
    private String abbrev;
    /**
     * fromXML never sets the definition, so it stays null until setDefinition is called.
     */
    private String definition;
    private List<FrameElement> frameElements = new ArrayList<FrameElement>(2);
    private List<LexicalUnit> lexicalUnits = new ArrayList<LexicalUnit>(2);

    public Frame(String ID, String name, String abbrev) {
        this.ID = ID;
        this.name = name;
        this.abbrev = abbrev;
    }

    public static Frame fromXML(Element e) {
        String id = e.getAttributeValue("ID");
        String name = e.getAttributeValue("name");
        String abbrev = e.getAttributeValue("abbrev");
        Frame f = new Frame(id, name, abbrev);
        // The fes child is required, while the lexunits child below is optional. A frame without
        // lexunits ends up with an empty unit list.
        List<?> children = e.getChild("fes").getChildren("fe");
        Iterator<?> iter = children.iterator();
        while (iter.hasNext()) {
            Element feElem = (Element) iter.next();
            FrameElement fe = FrameElement.fromXML(feElem);
            f.addFrameElement(fe);
        }
        if (e.getChild("lexunits") != null) {
            children = e.getChild("lexunits").getChildren("lexunit");
            Iterator<?> iter1 = children.iterator();
            while (iter1.hasNext()) {
                Element luElem = (Element) iter1.next();
                LexicalUnit lu = LexicalUnit.fromXML(luElem);
                // Units with an annotated count of 0 are dropped; for example, counts 3, 0, 7 keep
                // the first and last units.
                if (lu.getAnnotated() > 0) {
                    f.addLexicalUnit(lu);
                }
            }
        }
        return f;
    }

    public String getAbbrev() {
        return abbrev;
    }

    public String getDefinition() {
        return definition;
    }

    public void addFrameElement(FrameElement fe) {
        frameElements.add(fe);
    }

    public List<FrameElement> getFrameElements() {
        return frameElements;
    }

    /**
     * Scans the list in order and returns the first element whose name equals feName exactly, case
     * included. For example, looking up agent misses an element named Agent and returns null, as
     * it does for any absent name.
     */
    public FrameElement findFrameElement(String feName) {
        Iterator<FrameElement> iter = frameElements.iterator();
        while (iter.hasNext()) {
            FrameElement fe = iter.next();
            if (fe.getName().equals(feName)) {
                return fe;
            }
        }
        return null;
    }

    public String getID() {
        return ID;
    }

    public String getName() {
        return name;
    }

    public void setAbbrev(String abbrev) {
        this.abbrev = abbrev;
    }

    public void setDefinition(String definition) {
        this.definition = definition;
    }

    public void setID(String id) {
        ID = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<LexicalUnit> getLexicalUnits() {
        return lexicalUnits;
    }

    public void addLexicalUnit(LexicalUnit lu) {
        lexicalUnits.add(lu);
    }

    /**
     * Puts the id and name first, then each frame element and each lexical unit on its own line,
     * and closes with a bracket.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("Frame::[");
        buf.append("id=").append(ID);
        buf.append(",name=").append(name);
        Iterator<FrameElement> iter = frameElements.iterator();
        while (iter.hasNext()) {
            FrameElement fe = iter.next();
            buf.append("\n").append(fe);
        }
        Iterator<LexicalUnit> iter1 = lexicalUnits.iterator();
        while (iter1.hasNext()) {
            LexicalUnit lu = iter1.next();
            buf.append("\n").append(lu);
        }
        buf.append(']');
        return buf.toString();
    }

}

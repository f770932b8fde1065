/*
 * Represents a node in a tree of semantic types, each with an optional super type and a list of
 * children created on first use. The two links are set independently: addChild does not set the
 * child's super type, and setSuperType does not add to the parent's children. Callers must
 * therefore link both sides. dumpChildrenHierarchy prints the subtree below this node as indented
 * names on standard output.
 */
package dorvefen.nlp.types.framenet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Semantic Type for the FrameNet based frame element */
public class SemanticType {
    private String ID;
    private String name;
    private String abbrev;
    private String definition;
    private SemanticType superType; // Inherits
    /**
     * Stays null until the first addChild, so getChildren returns null for a node that never had
     * children. hasChildren treats both null and empty as having no children.
     */
    private List<SemanticType> children; // Inherited-by

    public SemanticType(String ID, String name, String abbrev) {
        this.ID = ID;
        this.name = name;
        this.abbrev = abbrev;
    }

    public SemanticType(String ID, String name) {
        this.ID = ID;
        this.name = name;
    }

    public String getAbbrev() {
        return abbrev;
    }

    public void setAbbrev(String abbrev) {
        this.abbrev = abbrev;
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

    public SemanticType getSuperType() {
        return superType;
    }

    public void setSuperType(SemanticType superType) {
        this.superType = superType;
    }
    public void addChild(SemanticType child) {
        if (children == null) {
            children = new ArrayList<SemanticType>(2);
        }
        children.add(child);
    }
    public boolean hasChildren() {
        if (children == null) {
            return false;
        }
        return !children.isEmpty();
    }
    public List<SemanticType> getChildren() {
        return children;
    }
    /**
     * The node's own name is not printed. Direct children appear with two spaces, and each child
     * is passed to dumpChildHierarchy at level 2. For example, a child B with a child C prints two
     * spaces then B, then four spaces then C.
     */
    public void dumpChildrenHierarchy() {
        if (children == null) {
            return;
        }
        Iterator<SemanticType> iter = children.iterator();
        while (iter.hasNext()) {
            SemanticType child = iter.next();
            System.out.println("  " + child.getName());
            dumpChildHierarchy(child, 2);
        }
    }
    void dumpChildHierarchy(SemanticType parent, int level) {
        if (parent.getChildren() == null) {
            return;
        }
        Iterator<SemanticType> iter = parent.getChildren().iterator();
        while (iter.hasNext()) {
            SemanticType child = iter.next();
            indent(level);
            System.out.println(child.getName());
            // Each generation raises the level by one, which adds two more spaces through indent.
            dumpChildHierarchy(child, level + 1);
        }
    }

    /**
     * Prints level pairs of spaces with no newline, and prints nothing for 0 or a negative level.
     */
    public static void indent(int level) {
        for (int i=0;i<level;i++) {
            System.out.print("  ");
        }
    }
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("SemanticType::[");
        buf.append("id=").append(ID);
        buf.append(",name=").append(name);
        buf.append(']');
        return buf.toString();
    }

}

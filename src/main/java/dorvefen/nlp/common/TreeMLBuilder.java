/*
 * Builds a TreeML document in memory with JDOM: a root element holding a declarations element
 * first, followed by branch and leaf elements whose attributes become attribute child elements.
 * Attribute types are declared through addAttribute. Nodes come either from comma-separated
 * name:value strings or from Attribute lists, and they hang off the root when no parent is given.
 * save writes the whole tree to a file.
 */
package dorvefen.nlp.common;

import dorvefen.util.Assertion;
import dorvefen.util.GenUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 *  Builder of TreeML trees.
 */
public class TreeMLBuilder {

    //================================================
    // instance variables
    //================================================
    protected Map<String, String> attrMap = new HashMap<String, String>(17);
    /**
     * The constructor adds the declarations element as this root's first child, so declarations
     * always come before any node.
     */
    Element rootElem = new Element("tree");
    Element decEl = new Element("declarations");

    //================================================
    // member functions
    //================================================

    public TreeMLBuilder() {
        rootElem.addContent(decEl);
    }

    /**
     * Each call appends a new declaration, so declaring the same name twice gives two
     * attributeDecl elements while attrMap keeps only the last type.
     */
    public void addAttribute (String name, String type) {
        attrMap.put(name,  type);
        Element el = new Element("attributeDecl");
        el.setAttribute("name", name);
        el.setAttribute("type", type);
        decEl.addContent(el);
    }

    public Element addBranch (String attrListStr, Element parent) {
        return addBranchLeaf("branch", attrListStr, parent);
    }

    public Element addLeaf (String attrListStr, Element parent) {
        return addBranchLeaf("leaf", attrListStr, parent);
    }

    public Element addBranchLeaf (String label, String attrListStr, Element parent) {
        Assertion.assertNotNull(attrListStr);

        // Example: "name: cat , size:3" splits into "name: cat" and "size:3", and then into the
        // pairs (name, cat) and (size, 3); both patterns absorb the spaces around a separator. A
        // token with no colon has no second part and throws ArrayIndexOutOfBoundsException.
        String[] toks = attrListStr.split("\\s*,\\s*");
        List<Attribute> attrList = new ArrayList<Attribute>(toks.length);

        for (String tok: toks) {
            String[] parts = tok.split("\\s*:\\s*");
            attrList.add(new Attribute(parts[0], parts[1]));
        }
        // Any label other than "branch" produces a leaf.
        if (label.equals("branch")) {
            return addBranch(attrList, parent);

        } else {
            return addLeaf(attrList, parent);
        }
    }

    public Element addBranch (List<Attribute> attrList, Element parent) {
        Element bn = createBranchNode(attrList);
        if (parent == null) rootElem.addContent(bn);
        else {
            // Only branch elements may take children, so a leaf given as the parent fails this
            // assertion.
            Assertion.assertTrue(parent.getName().equals("branch"));
            parent.addContent(bn);
        }
        return bn;
    }

    public Element addLeaf (List<Attribute> attrList, Element parent) {
        Element ln = createLeafNode(attrList);
        if (parent == null) rootElem.addContent(ln);
        else {
            Assertion.assertTrue(parent.getName().equals("branch"));
            parent.addContent(ln);
        }
        return ln;

    }

    public Element createBranchNode(List<Attribute> attrList) {
        return createTreeNode(attrList, "branch");
    }

    public Element createLeafNode(List<Attribute> attrList) {
        return createTreeNode(attrList, "leaf");
    }


    /**
     * Each Attribute becomes an attribute child element, in list order; an empty list gives a bare
     * element.
     */
    public Element createTreeNode(List<Attribute> attrList, String label) {
        Element el = new Element(label);
        for (Attribute att: attrList) {
            Element atEl = new Element("attribute");
            atEl.setAttribute("name", att.getName());
            atEl.setAttribute("value", att.getValue());
            el.addContent(atEl);
        }
        return el;
    }

    public void save(String path) throws Exception {
        GenUtils.saveXML(rootElem, path);
    }

    //================================================
    // inner class
    //================================================
    public static class Attribute {
        String name, value;

        public Attribute(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

}

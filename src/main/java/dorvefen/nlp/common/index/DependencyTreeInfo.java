/*
 * Holds an ordered list of DependencyInfo entries tagged with a type and a source, and converts it
 * to and from a "dep-tree" JDOM element. The type and source default to the values in DEF_TYPE and
 * DEF_SRC. toXML writes them only when they differ from those defaults, and fromXml keeps the
 * defaults when the attributes are absent, so a tree using the defaults reads back unchanged. The
 * copy constructor builds a new list of copied entries rather than sharing the original list.
 */
package dorvefen.nlp.common.index;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class DependencyTreeInfo {

    /**
     * The field defaults hold the same values as DEF_TYPE and DEF_SRC, which toXML compares
     * against.
     */
    protected String type = "collapsed";
    protected String source = "stanford";
    protected List<DependencyInfo>  depList;

    public static final String DEF_TYPE = "collapsed";
    public static final String DEF_SRC = "stanford";

    public DependencyTreeInfo() {
        this(10);
    }

    /**
     * Sets only the list capacity, so type and source keep their default values.
     */
    public DependencyTreeInfo(int depListSize) {
        this.depList = new ArrayList<DependencyInfo>(depListSize);
    }

    public DependencyTreeInfo(String type,
                              String source,
                              int depListSize) {


        this.type = type;
        this.source = source;
        // A negative size falls back to 10, because the ArrayList constructor throws
        // IllegalArgumentException on a negative capacity.
        depListSize = depListSize < 0 ? 10 : depListSize;
        this.depList = new ArrayList<DependencyInfo>(depListSize);
    }

    /**
     * Copies each entry with DependencyInfo's copy constructor, so changes to the copy's list do
     * not affect the original.
     */
    public DependencyTreeInfo(DependencyTreeInfo other) {
        this(other.type, other.source, other.depList.size());
        for (DependencyInfo di : other.depList) {
            this.addDependencyInfo(new DependencyInfo(di));
        }
    }

    public void addDependencyInfo(DependencyInfo di) {
        this.depList.add(di);
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    public String getSource() {
        return source;
    }

   /**
     * @return the internal dependency list itself, not a copy
     */
    public List<DependencyInfo> getDepList() {
        return this.depList;
    }

    /**
     * Omits src and type when they equal the defaults, so the element stays compact.
     */
    public Element toXML() {

        Element el = new Element("dep-tree");
        if (!source.equals(DEF_SRC))
            el.setAttribute("src", source);
        if (!type.equals(DEF_TYPE))
            el.setAttribute("type", type);
        for (DependencyInfo di : depList) {
            el.addContent(di.toXML());
        }
        return el;
    }

    /**
     * Sizes the list from the number of "dep" children and only overrides type or source when
     * their attributes are present.
     */
    public static DependencyTreeInfo fromXml(Element el) {
        List<?> children = el.getChildren("dep");
        DependencyTreeInfo dti = new DependencyTreeInfo(children.size());
        if (el.getAttribute("src") != null)
            dti.source = el.getAttributeValue("src");
        if (el.getAttribute("type") != null)
            dti.type = el.getAttributeValue("type");
        for (Object o : children) {
            Element ce = (Element)o;
            dti.addDependencyInfo(DependencyInfo.fromXml(ce));
        }
        return dti;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(512);
        sb.append("DepTree::[");
        for (DependencyInfo di : this.depList) {
            sb.append("\n\t").append(di.toString());
        }
        sb.append(']');
        return sb.toString();
    }
} //eof

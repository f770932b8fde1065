package dorvefen.nlp.common.index;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * One node of the XML form of a syntactic parse tree (<code>&lt;spt&gt;&lt;node tag token&gt;</code>);
 * inner nodes have no token, and children keep their order.
 */
public class PTNodeInfo {
  protected String tag;
  protected String token;
  /**
   * Stays null until the first addChild, so a leaf carries no list.
   */
  protected List<PTNodeInfo> children;

  public PTNodeInfo(String tag, String token) {
    this.tag = tag;
    this.token = token;
  }

  public void addChild(PTNodeInfo child) {
    if (children == null) {
      children = new ArrayList<PTNodeInfo>(2);
    }
    children.add(child);
  }

  /**
   * Recursive, so the recursion depth equals the tree depth. Only child elements named "node" are
   * read; any other child is ignored.
   */
  public static PTNodeInfo fromXml(Element el) {
    PTNodeInfo ni = new PTNodeInfo(el.getAttributeValue("tag"), el.getAttributeValue("token"));
    for (Object o : el.getChildren("node")) {
      ni.addChild(fromXml((Element) o));
    }
    return ni;
  }

  /**
   * Children are written in the order they were added.
   */
  public Element toXml() {
    Element el = new Element("node");
    el.setAttribute("tag", tag);
    if (token != null)
      el.setAttribute("token", token);
    if (children != null) {
      for (PTNodeInfo child : children) {
        el.addContent(child.toXml());
      }
    }
    return el;
  }
}

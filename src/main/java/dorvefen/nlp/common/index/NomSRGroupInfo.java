package dorvefen.nlp.common.index;

import org.jdom.Element;

/**
 * A nominalization semantic role group of a sentence (the "nom-srg" element). Nothing in the tree
 * reads its parts, so the element is kept as read, attributes and children included, and written
 * back unchanged.
 */
public class NomSRGroupInfo {
  protected Element srgElem;

  protected NomSRGroupInfo(Element srgElem) {
    this.srgElem = srgElem;
  }

  public static NomSRGroupInfo fromXML(Element el) {
    // Cloned so later changes to the source document do not reach the kept element.
    return new NomSRGroupInfo((Element) el.clone());
  }

  public Element toXML() {
    // A fresh clone each call, since a JDOM element can have only one parent.
    return (Element) srgElem.clone();
  }
}

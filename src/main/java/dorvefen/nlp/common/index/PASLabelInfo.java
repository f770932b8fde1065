package dorvefen.nlp.common.index;

import dorvefen.util.NumberUtils;

import org.jdom.Element;

/**
 * A PropBank argument label (A0, AM-TMP ...) on a sentence, the
 * <code>&lt;pasLabel argName start end fgColor bgColor src/&gt;</code> element. Offsets are
 * character offsets into the sentence text, end exclusive; src names where the label came from
 * and is optional.
 */
public class PASLabelInfo {
  protected String argName;
  protected String start;
  protected String end;
  protected String fgColor;
  protected String bgColor;
  protected String source;

  /**
   * source stays null until fromXML or setSource sets it.
   */
  public PASLabelInfo(String argName, String start, String end, String fgColor, String bgColor) {
    this.argName = argName;
    this.start = start;
    this.end = end;
    this.fgColor = fgColor;
    this.bgColor = bgColor;
  }

  /**
   * An absent attribute, src included, leaves its field null.
   */
  public static PASLabelInfo fromXML(Element el) {
    PASLabelInfo pli = new PASLabelInfo(el.getAttributeValue("argName"), el.getAttributeValue("start"),
        el.getAttributeValue("end"), el.getAttributeValue("fgColor"), el.getAttributeValue("bgColor"));
    pli.source = el.getAttributeValue("src");
    return pli;
  }

  /**
   * Colors and source are written only when set.
   */
  public Element toXML() {
    Element el = new Element("pasLabel");
    // argName, start and end are always written, even when unset.
    el.setAttribute("argName", argName);
    el.setAttribute("start", start);
    el.setAttribute("end", end);
    if (fgColor != null)
      el.setAttribute("fgColor", fgColor);
    if (bgColor != null)
      el.setAttribute("bgColor", bgColor);
    if (source != null)
      el.setAttribute("src", source);
    return el;
  }

  public String getArgName() {
    return argName;
  }

  /**
   * Parsed on every call. With start "0" and end "4", the label covers characters 0 to 3.
   */
  public int getStartIdx() {
    return NumberUtils.getInt(start);
  }

  public int getEndIdx() {
    return NumberUtils.getInt(end);
  }

  public String getFgColor() {
    return fgColor;
  }

  public void setFgColor(String fgColor) {
    this.fgColor = fgColor;
  }

  public String getBgColor() {
    return bgColor;
  }

  public void setBgColor(String bgColor) {
    this.bgColor = bgColor;
  }

  /**
   * null leaves src out of the XML.
   */
  public void setSource(String source) {
    this.source = source;
  }
}

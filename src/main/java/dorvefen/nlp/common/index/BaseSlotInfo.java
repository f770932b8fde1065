package dorvefen.nlp.common.index;

import dorvefen.util.NumberUtils;

import org.jdom.Element;

/**
 * A slot of a base IE frame (the "slot" element of a "base-frame"), made from a named entity:
 * type, start, end and status, plus the split offsets when the slot text is split. Slots sort by
 * their start offset.
 */
public class BaseSlotInfo implements Comparable<BaseSlotInfo> {
  protected String type;
  /**
   * The offsets are kept as the strings read from XML; compareTo reads them as numbers.
   */
  protected String start;
  protected String end;
  protected String status;
  protected String splitStart;
  protected String splitEnd;

  public BaseSlotInfo(String type, String start, String end, String status) {
    this(type, start, end, status, null, null);
  }

  public BaseSlotInfo(String type, String start, String end, String status, String splitStart, String splitEnd) {
    this.type = type;
    this.start = start;
    this.end = end;
    this.status = status;
    this.splitStart = splitStart;
    this.splitEnd = splitEnd;
  }

  public static BaseSlotInfo fromXML(Element el) {
    // An attribute missing from the element gives a null field.
    return new BaseSlotInfo(el.getAttributeValue("type"), el.getAttributeValue("start"),
        el.getAttributeValue("end"), el.getAttributeValue("status"),
        el.getAttributeValue("splitStart"), el.getAttributeValue("splitEnd"));
  }

  /**
   * Status and the split offsets are written only when set.
   */
  public Element toXML() {
    Element el = new Element("slot");
    el.setAttribute("type", type);
    el.setAttribute("start", start);
    el.setAttribute("end", end);
    // Status and the split offsets are left out of the element when they are null, so fromXML
    // reads them back as null.
    if (status != null)
      el.setAttribute("status", status);
    if (splitStart != null)
      el.setAttribute("splitStart", splitStart);
    if (splitEnd != null)
      el.setAttribute("splitEnd", splitEnd);
    return el;
  }

  /**
   * Numeric order of the start offsets ("9" before "10").
   */
  public int compareTo(BaseSlotInfo other) {
    // Slots with the same start compare as 0 whatever their type or end, so a sorted set keeps
    // only one of them.
    int s1 = NumberUtils.getInt(start);
    int s2 = NumberUtils.getInt(other.start);
    // An explicit comparison is used because s1 - s2 could overflow int and give the wrong sign.
    return s1 < s2 ? -1 : (s1 == s2 ? 0 : 1);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("BaseSlotInfo::[");
    sb.append("type=").append(type);
    sb.append(",start=").append(start);
    sb.append(",end=").append(end);
    sb.append(",status=").append(status);
    // splitEnd is printed only when splitStart is set.
    if (splitStart != null) {
      sb.append(",splitStart=").append(splitStart);
      sb.append(",splitEnd=").append(splitEnd);
    }
    sb.append(']');
    return sb.toString();
  }
}

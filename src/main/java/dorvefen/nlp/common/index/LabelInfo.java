/*
 * Holds one frame element label as the six attribute strings of its XML element and moves them
 * between three forms: a JDOM element (fromXML, toXML), a row of label_info (toDB) and the
 * labelled span of the sentence text (extractLabel). Offsets stay strings so the XML round trip
 * writes them back as read; they are parsed to int only by getStartIdx and getEndIdx, which toDB
 * and extractLabel use. The caller supplies the sentence row id and the connection, and keeps
 * ownership of the connection.
 */
package dorvefen.nlp.common.index;

import dorvefen.util.GenUtils;
import dorvefen.util.NumberUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.jdom.Element;

/**
 * A FrameNet frame element label on a sentence, the
 * <code>&lt;label fe feType start end fgColor bgColor/&gt;</code> element (the same XML that
 * types.framenet.LabelAnnotation reads). Offsets are strings as in the XML, end exclusive.
 */
public class LabelInfo {
  protected String fe;
  protected String feType;
  protected String start;
  protected String end;
  protected String fgColor;
  protected String bgColor;

  public LabelInfo(String fe, String feType, String start, String end, String fgColor, String bgColor) {
    this.fe = fe;
    this.feType = feType;
    this.start = start;
    this.end = end;
    this.fgColor = fgColor;
    this.bgColor = bgColor;
  }

  public LabelInfo(LabelInfo other) {
    // The copy shares the other label's String values, which are immutable, so later setters on
    // either object do not affect the other.
    this(other.fe, other.feType, other.start, other.end, other.fgColor, other.bgColor);
  }

  /**
   * An attribute absent from the element yields null for that field, and toXML then leaves the
   * optional ones out.
   */
  public static LabelInfo fromXML(Element el) {
    return new LabelInfo(el.getAttributeValue("fe"), el.getAttributeValue("feType"),
        el.getAttributeValue("start"), el.getAttributeValue("end"),
        el.getAttributeValue("fgColor"), el.getAttributeValue("bgColor"));
  }

  /**
   * Attributes that are null are left out.
   */
  public Element toXML() {
    Element el = new Element("label");
    // fe, start and end are set without a null check; only feType and the two colors are optional
    // on output.
    el.setAttribute("fe", fe);
    if (feType != null)
      el.setAttribute("feType", feType);
    el.setAttribute("start", start);
    el.setAttribute("end", end);
    if (fgColor != null)
      el.setAttribute("fgColor", fgColor);
    if (bgColor != null)
      el.setAttribute("bgColor", bgColor);
    return el;
  }

  public void toDB(Connection con, int siId) throws SQLException {
    PreparedStatement pst = null;
    try {
      // The column order here must match the parameter indices 1 to 7 set below.
      pst = con.prepareStatement("insert into label_info (si_id, fe, fe_type, start, end, fg_color, bg_color) values(?,?,?,?,?,?,?)");
      pst.setInt(1, siId);
      pst.setString(2, fe);
      pst.setString(3, feType);
      // Offsets go to the database as integers, parsed from the stored strings on each call.
      pst.setInt(4, getStartIdx());
      pst.setInt(5, getEndIdx());
      pst.setString(6, fgColor);
      pst.setString(7, bgColor);
      pst.executeUpdate();
    } finally {
      // Runs even when executeUpdate throws, so the statement is closed on every path; the
      // connection is left open for the caller.
      GenUtils.close(pst);
    }
  }

  /**
   * The labelled text, sentence.substring(start, end).
   */
  public String extractLabel(String sentence) {
    // With sentence "The cat sat", start "4" and end "7", this returns "cat"; an end past the
    // sentence length or before start makes substring throw.
    return sentence.substring(getStartIdx(), getEndIdx());
  }

  public String getFe() {
    return fe;
  }

  public String getFeType() {
    return feType;
  }

  public String getStart() {
    return start;
  }

  public String getEnd() {
    return end;
  }

  public void setEnd(String end) {
    this.end = end;
  }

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

  @Override
  public String toString() {
    // Only fe and the two offsets are shown; feType and the colors are left out.
    StringBuilder buf = new StringBuilder();
    buf.append("LabelInfo::[");
    buf.append("fe=").append(fe);
    buf.append(",start=").append(start);
    buf.append(",end=").append(end);
    buf.append(']');
    return buf.toString();
  }
}

/*
 * Holds one named entity of a sentence as type, start, end and status strings, and moves it
 * between a JDOM "ne" element, a named_entity row and the entity's span of the sentence text.
 * Offsets are parsed to int only by getStartIdx and getEndIdx, which toDB and extractNE call.
 * Identity is the span plus type: equals and hashCode use just those three fields, so one entity
 * with a different status counts as a duplicate in hash-based collections.
 */
package dorvefen.nlp.common.index;

import dorvefen.util.GenUtils;
import dorvefen.util.NumberUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.jdom.Element;

/**
 * A named entity of a sentence (the "ne" element). Offsets are kept as strings, as read from the
 * XML: start inclusive, end exclusive. Two NEInfos are equal when type, start and end are equal;
 * the status ("machine", "done", "incorrect" ...) does not count.
 */
public class NEInfo {
  protected String type;
  protected String start;
  protected String end;
  protected String status;

  /**
   * Leaves every field null; the setters must fill type, start and end before toXML or toDB are
   * used.
   */
  public NEInfo() {
  }

  public NEInfo(String type, String start, String end, String status) {
    this.type = type;
    this.start = start;
    this.end = end;
    this.status = status;
  }

  public NEInfo(NEInfo other) {
    this.type = other.type;
    this.start = other.start;
    this.end = other.end;
    this.status = other.status;
  }

  public static NEInfo fromXML(Element el) {
    return new NEInfo(el.getAttributeValue("type"), el.getAttributeValue("start"),
        el.getAttributeValue("end"), el.getAttributeValue("status"));
  }

  public Element toXML() {
    Element el = new Element("ne");
    el.setAttribute("start", start);
    el.setAttribute("end", end);
    el.setAttribute("type", type);
    // Status is the only optional attribute written; type and offsets are set unconditionally.
    if (status != null)
      el.setAttribute("status", status);
    return el;
  }

  public void toDB(Connection con, int siId) throws SQLException {
    PreparedStatement pst = null;
    try {
      // Parameters 1 to 5 follow this column order; start and end are stored as parsed integers.
      pst = con.prepareStatement("insert into named_entity (si_id, type, start, end, status) values(?,?,?,?,?)");
      pst.setInt(1, siId);
      pst.setString(2, type);
      pst.setInt(3, getStartIdx());
      pst.setInt(4, getEndIdx());
      pst.setString(5, status);
      pst.executeUpdate();
    } finally {
      // Closes the statement on every path, including a failed insert; the caller keeps and closes
      // the connection.
      GenUtils.close(pst);
    }
  }

  /**
   * The entity's text, sentence.substring(start, end).
   */
  public String extractNE(String sentence) {
    // For "Ann met Bob" with start "8" and end "11" this gives "Bob"; offsets outside the sentence
    // make substring throw.
    return sentence.substring(getStartIdx(), getEndIdx());
  }

  public int getStartIdx() {
    return NumberUtils.getInt(start);
  }

  public int getEndIdx() {
    return NumberUtils.getInt(end);
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getStart() {
    return start;
  }

  public void setStart(String start) {
    this.start = start;
  }

  public String getEnd() {
    return end;
  }

  public void setEnd(String end) {
    this.end = end;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!(obj instanceof NEInfo))
      return false;
    NEInfo other = (NEInfo) obj;
    // Status is left out, so an entity tagged "machine" equals the same span and type marked
    // "done".
    return same(type, other.type) && same(start, other.start) && same(end, other.end);
  }

  private static boolean same(String s1, String s2) {
    // Two nulls count as equal, so entities built by the no-arg constructor compare equal to each
    // other.
    return s1 == null ? s2 == null : s1.equals(s2);
  }

  @Override
  public int hashCode() {
    StringBuilder buf = new StringBuilder();
    // Built from the same three fields equals compares, keeping equal objects on equal hashes;
    // start "0", end "5", type "PERSON" hashes the string "0_5_PERSON".
    buf.append(start).append('_').append(end).append('_').append(type);
    return buf.toString().hashCode();
  }

  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder();
    buf.append("NEInfo::[");
    buf.append("type=").append(type);
    buf.append(",start=").append(start);
    buf.append(",end=").append(end);
    buf.append(",status=").append(status);
    buf.append(']');
    return buf.toString();
  }
}

/*
 * Holds one piece of text with its integer index and an optional source, and moves it to and from
 * a JDOM element or a row of the text_info table. An element carries the index in an idx
 * attribute, the text as content and the source in a src attribute only when one is set, so
 * fromXML and toXML carry these three fields both ways, with the text trimmed on reading.
 */
package dorvefen.nlp.common.index;

import dorvefen.util.GenUtils;
import dorvefen.util.NumberUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.jdom.Element;

public class TextInfo {
  protected int idx;
  protected String text;
  protected String source;

  public TextInfo() {
  }

  public TextInfo(String text) {
    this.text = text;
  }

  public TextInfo(String text, int idx) {
    this.text = text;
    this.idx = idx;
  }

  public TextInfo(TextInfo other) {
    this.idx = other.idx;
    this.text = other.text;
    this.source = other.source;
  }

  public static TextInfo fromXML(Element el) {
    final TextInfo ti = new TextInfo();
    // The idx attribute goes through NumberUtils.getInt; the source stays null when no src
    // attribute is present.
    ti.idx = NumberUtils.getInt(el.getAttributeValue("idx"));
    ti.text = el.getTextTrim();
    if (el.getAttribute("src") != null)
      ti.source = el.getAttributeValue("src");
    return ti;
  }

  public Element toXML() {
    return toXML("text");
  }

  public Element toXML(String elemName) {
    final Element el = new Element(elemName);
    el.setAttribute("idx", String.valueOf(idx));
    el.addContent(this.text);
    if (this.source != null)
      el.setAttribute("src", source);
    return el;
  }

  public int getIdx() {
    return idx;
  }

  public String getText() {
    return text;
  }

  public void setText(String sentence) {
    this.text = sentence;
  }

  /**
   * Writes the caller's siId and name with this index and text as one row; the source is not
   * stored. The statement is closed in the finally block whether or not the insert throws.
   */
  public void toDB(Connection con, int siId, String name) throws SQLException {
    PreparedStatement pst = null;
    try {
      pst = con.prepareStatement("insert into text_info (si_id, name, idx, text_st) values(?,?,?,?)");
      pst.setInt(1, siId);
      pst.setString(2, name);
      pst.setInt(3, this.getIdx());
      pst.setString(4, this.getText());
      pst.executeUpdate();
    } finally {
      GenUtils.close(pst);
    }
  }

  public String getSource() {
    return source;
  }

  public void setSource(String source) {
    this.source = source;
  }
}

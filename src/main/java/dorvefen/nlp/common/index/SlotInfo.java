/*
 * Holds one slot of an IE frame: its text value, gfType, semantic type and an optional token
 * range, converted to and from a slot element by toXML and fromXML and inserted into the database
 * by toDB.
 */
package dorvefen.nlp.common.index;

import dorvefen.nlp.types.Range;
import dorvefen.util.GenUtils;
import dorvefen.util.NumberUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.jdom.Element;

public class SlotInfo {
  protected String value;
  protected String gfType;
  protected String semanticType;
  /**
   * Optional; set only through setRange and written as s and e attributes when present.
   */
  protected Range range;

  public SlotInfo(String value, String gfType, String semanticType) {
    this.value = value;
    this.gfType = gfType;
    this.semanticType = semanticType;
  }

  public Element toXML() {
    Element el = new Element("slot");
    el.setText(value);
    el.setAttribute("gfType", gfType);
    // A null semantic type is written as none, so fromXML reads it back as the string none rather
    // than null.
    el.setAttribute("semType", semanticType!=null?semanticType:"none");
    if (range!=null) {
      el.setAttribute("s",String.valueOf(range.getStartIdx()));
      el.setAttribute("e",String.valueOf(range.getEndIdx()));
    }
    return el;
  }

  public static SlotInfo fromXML(Element el) {
    String value = el.getTextTrim();
    String gfType = el.getAttributeValue("gfType");
    String semType = el.getAttributeValue("semType");
    SlotInfo si = new SlotInfo(value, gfType, semType);
    // The presence of s decides whether a range is built, and e is then read too; s=2 and e=5 give
    // a Range from 2 to 5.
    if (el.getAttribute("s")!=null) {
      int startIdx = NumberUtils.getInt(el.getAttributeValue("s"));
      int endIdx = NumberUtils.getInt(el.getAttributeValue("e"));
      Range r = new Range(startIdx, endIdx);
      si.setRange(r);
    }
    return si;
  }

  /**
   * Inserts value, gfType and semantic type under the given frame id; the range is not stored.
   */
  public void toDB(Connection con,int ieFrameId) throws SQLException {
    PreparedStatement pst = null;
    try {
      pst = con.prepareStatement("insert into ie_frame_slot (ie_frame_id, value, gf_type, sem_type) values(?,?,?,?)");
      pst.setInt(1,ieFrameId);
      pst.setString(2,this.getValue());
      pst.setString(3,this.getGfType());
      pst.setString(4,this.getSemanticType());
      pst.executeUpdate();
    } finally {
      GenUtils.close(pst);
    }
  }

  @Override
	public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("SlotInfo::[");
    sb.append("value=").append(value);
    sb.append(",gfType=").append(gfType);
    sb.append(",semType=").append(semanticType);
    if (range!=null) {
      sb.append(",start=").append(range.getStartIdx());
      sb.append(",end=").append(range.getEndIdx());
    }
    sb.append(']');
    return sb.toString();
  }


  public String getValue() {
    return value;
  }

  public String getGfType() {
    return gfType;
  }

  public String getSemanticType() {
    return semanticType;
  }

  public Range getRange() {
    return range;
  }

	public void setRange(Range range) {
		this.range = range;
	}

}

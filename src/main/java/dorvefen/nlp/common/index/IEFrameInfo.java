/*
 * Holds one information-extraction frame: a nominalization, the pattern that matched, the matched
 * text and an ordered list of slots. It converts to and from an <ie-frame> element with a nom
 * attribute and pattern, matched and slot children. toDB inserts the frame row under a sentence
 * id, reads that row's id back, and stores each slot under it.
 */
package dorvefen.nlp.common.index;

import dorvefen.util.Assertion;
import dorvefen.util.GenUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class IEFrameInfo
{
  protected String nominalization;

  protected String pattern;

  protected String matchedText;

  protected List<SlotInfo> slots;

  public IEFrameInfo(String nominalization, String pattern, String matchedText)
  {
    this.nominalization = nominalization;
    this.pattern = pattern;
    this.matchedText = matchedText;
    slots = new ArrayList<SlotInfo>(2);
  }

  public void addSlot(SlotInfo si)
  {
    slots.add(si);
  }

  /**
   * True when every slot has a range, which includes the case of no slots at all.
   */
  public boolean hasRange()
  {
    for (SlotInfo si : slots)
    {
      if (si.getRange() == null)
        return false;
    }
    return true;
  }

  /**
   * Compares slots pairwise by position: the counts must agree and each pair must have equal range
   * start and end. Nominalization, pattern and text are not compared. Every slot on both sides
   * needs a non-null range, which hasRange can confirm first.
   */
  public boolean matches(IEFrameInfo anFI)
  {
    if (anFI.getSlots().size() != slots.size())
    {
      return false;
    }
    for (int i = 0; i < slots.size(); i++)
    {
      SlotInfo si = slots.get(i);
      SlotInfo osi = anFI.getSlots().get(i);
      if (osi.getRange().getStartIdx() != si.getRange().getStartIdx() ||
              osi.getRange().getEndIdx() != si.getRange().getEndIdx())
        return false;
    }
    return true;
  }

  public Element toXML()
  {
    Element el = new Element("ie-frame");
    el.setAttribute("nom", nominalization);
    Element pel = new Element("pattern");
    pel.setText(pattern);
    el.addContent(pel);
    Element mtel = new Element("matched");
    mtel.setText(matchedText);
    el.addContent(mtel);
    for (SlotInfo si : slots)
      el.addContent(si.toXML());

    return el;
  }

  /**
   * A missing pattern or matched child leaves that field null, since getChildText returns null in
   * that case.
   */
  public static IEFrameInfo fromXML(Element el)
  {
    String nom = el.getAttributeValue("nom");
    String pattern = el.getChildText("pattern");
    String matchedText = el.getChildText("matched");
    IEFrameInfo fi = new IEFrameInfo(nom, pattern, matchedText);

    List<?> children = el.getChildren("slot");
    for (Object o : children)
    {
      Element cel = (Element) o;
      fi.slots.add(SlotInfo.fromXML(cel));
    }
    return fi;
  }

  public void toDB(Connection con, int siId) throws SQLException
  {
    PreparedStatement pst = null;
    try
    {
      pst = con
              .prepareStatement("insert into ie_frame (si_id, nom, pattern, matched) values(?,?,?,?)");
      pst.setInt(1, siId);
      pst.setString(2, getNominalization());
      pst.setString(3, getPattern());
      pst.setString(4, getMatchedText());
      pst.executeUpdate();
    }
    finally
    {
      GenUtils.close(pst);
    }
    // Finds the new row by matching si_id and the three strings, so the insert must come first.
    int ieID = getId(con, siId);
    Assertion.assertTrue(ieID != -1);
    for (SlotInfo si : slots)
    {
      si.toDB(con, ieID);
    }
  }

  public int getId(Connection con, int siId) throws SQLException
  {
    PreparedStatement pst = null;
    try
    {
      pst = con
              .prepareStatement("select id from ie_frame where si_id = ? and nom = ? and pattern = ? and matched = ?");
      pst.setInt(1, siId);
      pst.setString(2, getNominalization());
      pst.setString(3, getPattern());
      pst.setString(4, getMatchedText());
      ResultSet rs = pst.executeQuery();
      // Stays -1 when no row matches.
      int ieId = -1;
      if (rs.next())
      {
        ieId = rs.getInt(1);
      }
      rs.close();
      return ieId;
    }
    finally
    {
      GenUtils.close(pst);
    }
  }

  public String getNominalization()
  {
    return nominalization;
  }

  public String getPattern()
  {
    return pattern;
  }

  public String getMatchedText()
  {
    return matchedText;
  }

  public List<SlotInfo> getSlots()
  {
    return slots;
  }

  @Override
  public String toString()
  {
    final StringBuilder sb = new StringBuilder();
    sb.append("IEFrameInfo::[");
    sb.append("nom=").append(nominalization);
    sb.append(",matchedText=").append(matchedText);
    sb.append(",pattern=").append(pattern);
    // Each slot goes on its own tab-indented line.
    for (SlotInfo si : slots)
      sb.append("\n\t").append(si.toString());
    sb.append(']');
    return sb.toString();
  }
}

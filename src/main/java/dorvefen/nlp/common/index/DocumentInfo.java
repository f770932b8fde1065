package dorvefen.nlp.common.index;

import dorvefen.util.Assertion;
import dorvefen.util.GenUtils;
import dorvefen.util.NumberUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class DocumentInfo
{
  /**
   * Index of the document within its file; fromXML copies it into every sentence it reads.
   */
  protected int docIdx;

  protected String PMID;

  /**
   * Kept in ascending sentence-index order by addSentenceInfo, while fromXML keeps the order of
   * the elements instead.
   */
  protected List<SentenceInfo> siList = new ArrayList<SentenceInfo>(5);

  /**
   * Stays null until a coref is added or read, so callers should test hasCorefs rather than the
   * list.
   */
  protected List<CorefInfo> corefList;

  protected AbstractInfo abstractInfo;

  protected String description;

  public DocumentInfo()
  {

  }

  public DocumentInfo(int docIdx)
  {
    this.docIdx = docIdx;
  }

  public DocumentInfo(int docIdx, String PMID)
  {
    this.docIdx = docIdx;
    this.PMID = PMID;
  }

  public DocumentInfo(int docIdx, AbstractInfo ai)
  {
    this.docIdx = docIdx;
    this.abstractInfo = ai;
  }

  /**
   * Inserts while keeping siList sorted by sentence index, and a sentence whose index equals
   * existing ones goes after them. The first sentence is added without checking theDocIdx, and
   * every later call requires it to equal this document's index. Example: with indexes 2,5,9, a
   * new 6 stops the scan at 9 (position 2), giving 2,5,6,9. A new 10 finds nothing larger and is
   * appended.
   */
  public void addSentenceInfo(SentenceInfo si2Add, int theDocIdx)
  {
    if (siList.isEmpty())
    {
      siList.add(si2Add);
      return;
    }
    int locIdx = -1;
    int i = 0;
    int minSentIdx = siList.get(0).getSentIdx();
    Assertion.assertTrue(docIdx == theDocIdx);
    for (SentenceInfo si : siList)
    {
      // find the first sentence with a sent index bigger than the sentence being added
      if (si.getSentIdx() > si2Add.getSentIdx())
      {
        locIdx = i;
        break;
      }
      ++i;
    }
    if (locIdx == -1)
    {
      if (si2Add.getSentIdx() < minSentIdx)
        siList.add(0, si2Add); // insert at the beginning of the document
      else
        siList.add(si2Add); // if all sentences already in the index have smaller index than the one being added, then append at end.
    }
    else
      siList.add(locIdx, si2Add);// insert in the middle of the doc, right before locIdx

  }

  /**
   * Linear scan that returns the first sentence isSameSentence reports as equal, or null.
   */
  public SentenceInfo getMatchingSentence(SentenceInfo other)
  {
    for (SentenceInfo si : siList)
    {
      if (si.isSameSentence(other))
        return si;
    }
    return null;
  }

  public void addCoref(CorefInfo cr)
  {
    if (corefList == null)
    {
      corefList = new ArrayList<CorefInfo>(1);
    }
    corefList.add(cr);
  }

  public static DocumentInfo fromXML(Element el, boolean verbose)
  {
    DocumentInfo di = new DocumentInfo();
    di.docIdx = NumberUtils.getInt(el.getAttributeValue("idx"));
    if (el.getAttribute("PMID") != null)
    {
      di.PMID = el.getAttributeValue("PMID");
    }
    List<?> stElems = el.getChildren("sentence");
    for (Object stElem : stElems)
    {
      Element stEl = (Element) stElem;
      SentenceInfo si = SentenceInfo.fromXML(stEl);
      // Each sentence takes the document's index, whatever its own element held.
      si.docIdx = di.docIdx;
      di.siList.add(si);
    }

    List<?> corefElems = el.getChildren("co-ref");
    // Without co-ref children corefList stays null.
    if (!corefElems.isEmpty())
    {
      di.corefList = new ArrayList<CorefInfo>(corefElems.size());
      for (Object corefElem : corefElems)
      {
        Element crEl = (Element) corefElem;
        di.corefList.add(CorefInfo.fromXML(crEl));
      }
    }

    Element absEl = el.getChild("abstract");
    if (absEl != null) di.abstractInfo = AbstractInfo.fromXML(absEl);
    else
    {
      if (verbose) System.err.println("No abstract section for document:" + di.docIdx);
    }

    Element deEl = el.getChild("desc");
    if (deEl != null) di.description = deEl.getTextTrim();

    return di;
  }

  /**
   * Writes idx, the optional PMID, then sentences, corefs, abstract and desc in that order.
   * fromXML reads children by name, so it accepts this output.
   */
  public Element toXML()
  {
    Element el = new Element("document");
    el.setAttribute("idx", String.valueOf(docIdx));

    if (PMID != null) el.setAttribute("PMID", PMID);

    for (SentenceInfo si : siList)
    {
      el.addContent(si.toXML());
    }
    if (corefList != null)
    {
      for (CorefInfo ci : corefList)
      {
        el.addContent(ci.toXML());
      }
    }
    if (abstractInfo != null) el.addContent(abstractInfo.toXML());
    if (description != null)
    {
      Element de = new Element("desc");
      de.addContent(description);
      el.addContent(de);
    }
    return el;
  }

  /**
   * Runs with auto-commit off and commits only after every child row is written. On an
   * SQLException it prints the trace and rolls back without rethrowing, so a caller looping over
   * documents goes on. Sentences are keyed by the file id, while the abstract and corefs get the
   * document row id.
   */
  public void toDB(Connection con, int fileInfoId) throws SQLException
  {
    PreparedStatement pst = null;
    try
    {
      con.setAutoCommit(false);
      try
      {
        pst = con.prepareStatement("insert into document_info (doc_idx, file_info_id) values(?,?)");
        pst.setInt(1, getDocIdx());
        pst.setInt(2, fileInfoId);
        pst.executeUpdate();
      }
      finally
      {
        GenUtils.close(pst);
      }
      // The new row id is found by doc_idx and file_info_id, so this must come after the insert.
      int diId = getId(con, fileInfoId);
      Assertion.assertTrue(diId != -1);
      for (SentenceInfo si : siList)
      {
        si.toDB(con, fileInfoId);
      }
      if (abstractInfo != null) abstractInfo.toDB(con, diId);
      if (corefList != null)
      {
        for (CorefInfo ci : corefList)
          ci.toDB(con, diId);
      }
      con.commit();
    }
    catch (SQLException x)
    {
      x.printStackTrace();
      con.rollback();
    }

  }

  /**
   * Returns the id of the first matching row, or -1 if none matches.
   */
  public int getId(Connection con, int fileInfoId) throws SQLException
  {
    PreparedStatement pst = null;
    try
    {
      pst = con.prepareStatement("select id from document_info where doc_idx = ? and file_info_id = ?");
      pst.setInt(1, getDocIdx());
      pst.setInt(2, fileInfoId);
      ResultSet rs = pst.executeQuery();
      int diId = -1;
      if (rs.next())
      {
        diId = rs.getInt(1);
      }
      rs.close();
      return diId;
    }
    finally
    {
      GenUtils.close(pst);
    }
  }

  /**
   * Appends the corefs from other whose idx is not already in this document, and returns true when
   * at least one was added. Existing entries are never replaced.
   */
  public boolean mergeCoreferences(DocumentInfo other)
  {
    boolean needsMerge = false;
    Map<Integer, CorefInfo> ciMap = new HashMap<Integer, CorefInfo>(7);
    if (this.corefList != null)
    {
      for (CorefInfo ci : this.corefList)
        ciMap.put(ci.getIdx(), ci);
    }
    else if (other.corefList != null) this.corefList = new ArrayList<CorefInfo>(3);
    for (CorefInfo ci : other.corefList)
    {
      if (!ciMap.containsKey(ci.getIdx()))
      {
        needsMerge = true;
        this.corefList.add(ci);
      }
    }
    return needsMerge;
  }

  public int getDocIdx()
  {
    return docIdx;
  }

  public List<SentenceInfo> getSiList()
  {
    return siList;
  }

  public boolean hasCorefs()
  {
    return corefList != null && !corefList.isEmpty();
  }

  public List<CorefInfo> getCorefList()
  {
    return corefList;
  }

  public void setDocIdx(int docIdx)
  {
    this.docIdx = docIdx;
  }

  public AbstractInfo getAbstractInfo()
  {
    return abstractInfo;
  }

  public void removeCoref(CorefInfo toRemove)
  {
    this.corefList.remove(toRemove);
  }

  /**
   * Linear search returning the first coref with that idx, or null when there are none.
   */
  public CorefInfo findCorefById(int corefIdx)
  {
    if (!hasCorefs()) return null;

    for (CorefInfo ci : this.corefList)
    {
      if (ci.getIdx() == corefIdx) return ci;
    }
    return null;
  }

  public SentenceInfo findSIById(int sentIdx)
  {
    if (siList == null || siList.isEmpty()) return null;

    for (SentenceInfo si : siList)
    {
      if (si.getSentIdx() == sentIdx) return si;
    }
    return null;
  }

  public void removeSentenceInfo(SentenceInfo si)
  {
    siList.remove(si);
  }

  public String getPMID()
  {
    return PMID;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }
}

package dorvefen.nlp.common.index;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.util.Pull2JDOMXmlHandler;
import dorvefen.util.Assertion;
import dorvefen.util.GenUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Comment;
import org.jdom.Element;
import org.xmlpull.v1.XmlPullParserException;

public class FileInfo
{
  protected String xml, in, out;

  protected List<DocumentInfo> diList;

  /**
   * Keyed by DocumentInfo, which defines no equals or hashCode, so lookups match by object
   * identity.
   */
  protected Map<DocumentInfo, Integer> di2LocIdxMap = new HashMap<DocumentInfo, Integer>();

  /**
   * If two documents share an index, the later one in the list wins.
   */
  protected Map<Integer, DocumentInfo> idx2DiMap = new HashMap<Integer, DocumentInfo>();

  public FileInfo(Element fileElem, boolean verbose)
  {
    xml = fileElem.getAttributeValue("xml");
    in = fileElem.getAttributeValue("in");
    out = fileElem.getAttributeValue("out");

    List<?> docElems = fileElem.getChildren("document");
    diList = new ArrayList<DocumentInfo>(docElems.size());
    for (Object docElem : docElems)
    {
      Element docEl = (Element) docElem;
      diList.add(DocumentInfo.fromXML(docEl, verbose));
    }
    prepLUTs();
  }

  public FileInfo(String xml, String in, String out, List<DocumentInfo> diList)
  {
    this.xml = xml;
    this.in = in;
    this.out = out;
    this.diList = diList;
    prepLUTs();
  }
  /**
   * No prepLUTs call is needed here, since the list starts empty and so do the maps.
   */
  public FileInfo(String xml, String in, String out)
  {
    this.xml = xml;
    this.in = in;
    this.out = out;
    diList = new ArrayList<DocumentInfo>();
  }

  public FileInfo(String indexXmlFile) throws XmlPullParserException, IOException
  {
    this(indexXmlFile, CharSetEncoding.LATIN1);
  }

  public FileInfo(String indexXmlFile, CharSetEncoding csEncoding) throws XmlPullParserException, IOException
  {
    Pull2JDOMXmlHandler handler = null;
    try
    {
      handler = new Pull2JDOMXmlHandler(indexXmlFile, csEncoding);
      Element el;
      // skip the <index> element start and read the <file> element start
      el = handler.nextElementStart();
      el = handler.nextElementStart();
      Assertion.assertTrue(el.getName().equals("file"));
      xml = el.getAttributeValue("xml");
      in = el.getAttributeValue("in");
      out = el.getAttributeValue("out");
      diList = new ArrayList<DocumentInfo>();
      while ((el = handler.nextElement("document")) != null)
      {
        DocumentInfo di = DocumentInfo.fromXML(el, false);
        diList.add(di);
      }
      prepLUTs();
    }
    finally
    {
      if (handler != null)
        handler.shutdown();
    }
  }
  
  public FileInfo(Pull2JDOMXmlHandler handler, Element el) throws XmlPullParserException, IOException
  {
    Assertion.assertTrue(el.getName().equals("file"));
    xml = el.getAttributeValue("xml");
    in = el.getAttributeValue("in");
    out = el.getAttributeValue("out");
    diList = new ArrayList<DocumentInfo>();
    while ((el = handler.nextElement("document")) != null)
    {
      DocumentInfo di = DocumentInfo.fromXML(el, false);
      diList.add(di);
    }
    prepLUTs();
  }
  
  /**
   * Only adds entries, so callers that change diList clear both maps first.
   */
  protected void prepLUTs()
  {
    int locIdx = 0;
    for (DocumentInfo di : diList)
    {
      di2LocIdxMap.put(di, locIdx);
      idx2DiMap.put(di.getDocIdx(), di);
      ++locIdx;
    }
  }

  /**
   * Returns the position of the first document with a larger index, or the list size when none is
   * larger. Example: indexes 2,5,9 and docIdx 6 give 2; docIdx 10 gives 3.
   */
  public int findLocation2InsertAt(int docIdx)
  {
    int locIdx = diList.size(); // default - append at the end of the file
    int i = 0;
    for (DocumentInfo di : diList)
    {
      if (di.getDocIdx() > docIdx)
      {
        locIdx = i;
        break; // find the first doc with bigger idx than docIdx
      }
      ++i;
    }
    return locIdx;
  }

  public DocumentInfo getDocument(int docIdx)
  {
    return idx2DiMap.get(docIdx);
  }

  /**
   * Returns -1 for a document that is not in this file's maps.
   */
  public int getLocIdx(DocumentInfo di)
  {
    Integer locIdx = di2LocIdxMap.get(di);
    return locIdx != null ? locIdx : -1;
  }

  /**
   * Every insert clears and rebuilds both maps, so the positions after idx shift by one. Using the
   * position from findLocation2InsertAt keeps the documents sorted by index.
   */
  public void addDocumentAt(int idx, DocumentInfo di)
  {
    diList.add(idx, di);
    di2LocIdxMap.clear();
    idx2DiMap.clear();
    prepLUTs();
  }

  public void appendDocument(DocumentInfo di)
  {
    diList.add(di);
    di2LocIdxMap.clear();
    idx2DiMap.clear();
    prepLUTs();
  }

  public Element toXml()
  {
    Element fileEl = new Element("file");
    fileEl.setAttribute("xml", xml);
    fileEl.setAttribute("in", in);
    fileEl.setAttribute("out", out);
    for (DocumentInfo di : diList)
      fileEl.addContent(di.toXML());
    return fileEl;
  }

  public void saveAsXML(String xmlFile) throws Exception
  {
    saveAsXML(xmlFile, null, CharSetEncoding.LATIN1);
  }

  public void saveAsXML(String xmlFile, Comment comment) throws Exception
  {
    saveAsXML(xmlFile, comment, CharSetEncoding.LATIN1);
  }

  /**
   * Wraps the file in an <index> root, with the optional comment first, which is the layout the
   * streaming constructor expects.
   */
  public void saveAsXML(String xmlFile, Comment comment, CharSetEncoding csEncoding) throws Exception
  {
    Element rootEl = new Element("index");
    if (comment != null) rootEl.addContent(comment);
    Element fileEl = toXml();
    rootEl.addContent(fileEl);
    GenUtils.saveXML(rootEl, xmlFile, csEncoding);
  }

  /**
   * The file row is inserted without a transaction. Each document then runs its own transaction
   * and commits or rolls back on its own.
   */
  public void toDB(Connection con) throws SQLException
  {
    PreparedStatement pst = null;
    try
    {
      pst = con.prepareStatement("insert into file_info (xml, input, out) values(?,?,?)");
      pst.setString(1, getXml());
      pst.setString(2, getIn());
      pst.setString(3, getOut());
      pst.executeUpdate();
    }
    finally
    {
      GenUtils.close(pst);
    }
    // The new row is looked up by xml alone, so this must come after the insert.
    int fiId = getId(con);
    Assertion.assertTrue(fiId != -1);
    for (DocumentInfo di : diList)
    {
      di.toDB(con, fiId);
    }
  }

  /**
   * Returns the first row with this xml value, or -1 when none exists.
   */
  public int getId(Connection con) throws SQLException
  {
    PreparedStatement pst = null;
    try
    {
      pst = con.prepareStatement("select id from file_info where xml = ?");
      pst.setString(1, getXml());
      ResultSet rs = pst.executeQuery();
      int fiId = -1;
      if (rs.next())
      {
        fiId = rs.getInt(1);
      }
      rs.close();
      return fiId;
    }
    finally
    {
      GenUtils.close(pst);
    }
  }

  public String getXml()
  {
    return xml;
  }

  public String getIn()
  {
    return in;
  }

  public String getOut()
  {
    return out;
  }

  /**
   * Returns the live list; changing it directly leaves the lookup maps stale.
   */
  public List<DocumentInfo> getDiList()
  {
    return diList;
  }

  public Map<DocumentInfo, Integer> getDi2LocIdxMap()
  {
    return di2LocIdxMap;
  }

  public Map<Integer, DocumentInfo> getIdx2DiMap()
  {
    return idx2DiMap;
  }
  public void setXml(String xml)
  {
    this.xml = xml;
  }
}

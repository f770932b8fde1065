/*
 * Builds an SQLite database from index XML files. The constructor opens the database file. When
 * asked to start afresh, it deletes the file and creates twelve tables mirroring the XML: file,
 * document, sentence, text, named entity, label, IE frame and slot, abstract and abstract
 * sentence, and coreference and coreference part. populate parses one index file into a FileInfo
 * and writes it through the toDB chain, and shutdown closes the connection. getInstance keeps one
 * shared instance.
 */
package dorvefen.nlp.common.index;

import dorvefen.util.DBUtils;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.jdom.Element;

public class IndexXmlDBRepository
{
  private Connection con;

  /**
   * Shared instance; once it exists, later getInstance calls return it whatever arguments they
   * pass.
   */
  private static IndexXmlDBRepository instance;

  private static final String CREATE_FI = "create table file_info (id integer primary key autoincrement,xml text not null, input text, out text)";

  /**
   * Documents link to their file through file_info_id, and SQLite accepts the columns that have no
   * declared type.
   */
  private static final String CREATE_DI = "create table document_info (id integer primary key autoincrement,doc_idx, file_info_id)";

  /**
   * Sentences point to their document through doc_idx and file_info_id rather than a document row
   * id, since DocumentInfo.toDB passes them the file id.
   */
  private static final String CREATE_SI = "create table sentence_info(id integer primary key autoincrement,doc_idx, file_info_id, sent_idx, place_idx,frame, lu, lu_id, descr)";

  private static final String CREATE_TI = "create table text_info(id integer primary key autoincrement,si_id, name, idx, text_st)";

  private static final String CREATE_NE = "create table named_entity(id integer primary key autoincrement,si_id, type, start, end, status)";

  private static final String CREATE_LI = "create table label_info(id integer primary key autoincrement,si_id, fe, fe_type, start, end, fg_color, bg_color)";

  private static final String CREATE_IEFI = "create table ie_frame(id integer primary key autoincrement,si_id, nom, pattern, matched)";

  private static final String CREATE_SLOT = "create table ie_frame_slot(id integer primary key autoincrement,ie_frame_id, value, gf_type, sem_type)";

  private static final String CREATE_AI = "create table abstract_info(id integer primary key autoincrement,di_id, notes)";

  private static final String CREATE_AS = "create table ab_sent_info(id integer primary key autoincrement,di_id,tidx, sentence)";

  private static final String CREATE_CI = "create table coref_info(id integer primary key autoincrement,di_id, idx)";

  private static final String CREATE_CPI = "create table coref_part_info(id integer primary key autoincrement,ci_id, type, abstract_idx, sentence_idx, start, end, fg_color, bg_color, text_st)";

  public IndexXmlDBRepository(final String dbFile, final boolean forceNew) throws Exception
  {
    // Loads the SQLite JDBC driver so DriverManager can resolve the jdbc:sqlite URL.
    Class.forName("org.sqlite.JDBC").newInstance();
    // Deleting the file first means the create statements below never meet existing tables.
    if (forceNew)
      new File(dbFile).delete();
    String dbURL = "jdbc:sqlite:" + dbFile;
    con = DriverManager.getConnection(dbURL);
    if (forceNew)
    {
      Statement st = null;
      try
      {
        st = con.createStatement(); // create a statement that we can use later
        st.setQueryTimeout(30); // timeout in seconds
        System.out.println("creating schema for " + dbFile);
        // Each statement creates one table. A failure stops the rest and propagates after the
        // statement is closed.
        st.executeUpdate(CREATE_FI);
        st.executeUpdate(CREATE_DI);
        st.executeUpdate(CREATE_SI);
        st.executeUpdate(CREATE_TI);
        st.executeUpdate(CREATE_NE);
        st.executeUpdate(CREATE_LI);
        st.executeUpdate(CREATE_IEFI);
        st.executeUpdate(CREATE_SLOT);
        st.executeUpdate(CREATE_AI);
        st.executeUpdate(CREATE_AS);
        st.executeUpdate(CREATE_CI);
        st.executeUpdate(CREATE_CPI);
      }
      finally
      {
        DBUtils.close(st);
      }
    }
  }

  public static synchronized IndexXmlDBRepository getInstance(final String dbFile, final boolean forceNew) throws Exception
  {
    if (instance == null)
    {
      instance = new IndexXmlDBRepository(dbFile, forceNew);
    }
    return instance;
  }

  public void populate(String indexXmlFile) throws Exception
  {
    indexXmlFile = FileUtils.adjustPath(indexXmlFile);
    Element rootElem = GenUtils.loadXML(indexXmlFile);
    // Reads the documents verbosely, so a document without an abstract is reported.
    FileInfo theFI = new FileInfo(rootElem.getChild("file"), true);
    System.out.println("Loaded " + theFI.getDiList().size() + " documents from " + indexXmlFile);
    // Stores only the base file name, which is the value FileInfo.getId later matches on.
    theFI.setXml(new File(indexXmlFile).getName());
    theFI.toDB(con);
  }

  public void shutdown()
  {
    DBUtils.closeConnection(con);
  }

  /**
   * Recreates the database and loads one index file, closing the connection even if loading fails.
   */
  public static void main(String[] args) throws Exception
  {
    String dbFile = "${home}/dev/java/qametasearch/db/index_xml.db";
    dbFile = FileUtils.adjustPath(dbFile);

    String indexXmlFile = "${home}/srl_umls/doc_5_index_ne-stripped.xml";
    indexXmlFile = "${home}/dev/java/qametasearch/ie/doc_1_index_ie.xml";

    IndexXmlDBRepository rep = null;
    try
    {
      rep = IndexXmlDBRepository.getInstance(dbFile, true);
      rep.populate(indexXmlFile);
    }
    finally
    {
      if (rep != null) rep.shutdown();
    }
  }
}

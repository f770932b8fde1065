/*
 * Matches the sentences of an IOB named-entity file to the sentences of an abstract index XML
 * file, stores the matched index pairs in a database, and can then copy entity spans into that
 * XML. startup opens the JDBC connection and fixes theFileID, which every later database call uses
 * to scope its rows, so it must run first and shutdown last. createMatchingIndexPairs stores
 * pairs, doSanityCheck prints them back, and merge reads them again, relocates each entity inside
 * the index sentence text and overwrites the XML file. The forBioNE flag picks the table:
 * abner_index_map when true, ne_index_map when false.
 */
package dorvefen.nlp.tools;

import dorvefen.nlp.fn.xml.SentenceElementIterator;
import dorvefen.nlp.types.NERSentence;
import dorvefen.nlp.types.NamedEntity;
import dorvefen.nlp.types.Range;
import dorvefen.nlp.util.StringUtils;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.LogMultiplexer;

import java.io.BufferedReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * this class merges the named entity sentence information from an IOB file with the abstract
 * index XML file. The named entity sentences are matched to the index sentences either exactly
 * (ignoring whitespace) or by a fuzzy matching scheme, and the matching index pairs are persisted
 * in a database.
 * <p>
 * The named entity positions refer to the character indexes of the sentence, (i.e. the text line
 * which is enclosed in the &lt;text&gt;&lt;/text&gt;) XML tags.
 * </p>
 */
public class NEAbstractIndexMerger {
  /**
   * Read as Latin-1, one sentence per line; it is turned into a Unix-style path only for the
   * database lookup.
   */
  protected String iobFile; // file tagged with named entities
  /**
   * Normalised by FileUtils.adjustPath in the constructor; both loaders read it, and merge writes
   * back to the same path.
   */
  protected String abstractIdxFile;
  protected Connection con; // JDBC connection to postgres used for persisting match index values
  /**
   * Stays -1 until startup; each map row is written and read with this id, so pairs from different
   * file pairs never mix.
   */
  protected int theFileID = -1; // unique identifier for the given iobFile/abstractIdxFile pair
  static final LogMultiplexer _lm = LogMultiplexer.getLogger( "NEAbstractIndexMerger");

  /**
   * The logger is static, so these level settings apply to every instance, not just this one.
   */
  public NEAbstractIndexMerger( String iobFile, String abstractIdxFile) {
    this.iobFile = iobFile;
    this.abstractIdxFile = FileUtils.adjustPath( abstractIdxFile);
    _lm.setFileLevel( LogMultiplexer.DEBUG);
    _lm.setScreenLevel( LogMultiplexer.INFO);
  }

  /**
   * initialize the instance for use. It must be called before using any other method.
   *
   */
  public void startup() throws Exception {
    Properties props = FileUtils.loadProperties( "qametasearch.properties");
    String dbURL = props.getProperty( "db.url");
    String dbUser = props.getProperty( "db.user");
    String dbPwd = props.getProperty( "db.pwd");
    // The connection is opened only when both URL and user are set; the password may be null.
    if (dbURL != null && dbUser != null) {
      Class.forName( "org.postgresql.Driver").newInstance();
      con = DriverManager.getConnection( dbURL, dbUser, dbPwd);
    }
    // Runs after the connection is made, since the id lookup needs it.
    theFileID = getFileID();
  }

  /**
   * shutdown the instance after usage. It should be called after the last use of an instance before
   * garbage collection.
   */
  public void shutdown() {
    if (con != null) {
      try {
        con.close();
      } catch (Exception x) {
      }
    }
  }

  /**
   * Looks up the id of the (index file, IOB file) pair using Unix-style paths, so the same files
   * given with other separators find the same row. If none exists it inserts one with max+1: with
   * ids up to 4 the new id is 5; on an empty table max() yields NULL, getInt reads it as 0, and
   * the first id is 1.
   */
  public int getFileID() throws SQLException {
    Statement st = null;
    PreparedStatement pst = null;
    try {
      st = con.createStatement();
      StringBuffer buf = new StringBuffer();
      buf.append( "select file_id from ner_idx_file_info where ");
      String iobFileName = FileUtils.toUnixPath( iobFile);
      String indexFileName = FileUtils.toUnixPath( abstractIdxFile);
      buf.append( "index_file = ? and ");
      buf.append( "tagged_iob_file = ?");
      String sql = buf.toString();
      System.out.println( sql);
      pst = con.prepareStatement( sql);
      pst.setString( 1, indexFileName);
      pst.setString( 2, iobFileName);
      ResultSet rs = pst.executeQuery();
      if (rs.next()) {
        int fileId = rs.getInt( 1);
        rs.close();
        return fileId;
      } else {
        rs.close();
        // Uses the separate plain Statement, because pst is still holding the select.
        int lastFileID = getMaxID( st, "ner_idx_file_info", "file_id");
        if (lastFileID == -1)
          lastFileID = 0;
        // Closed before pst is reassigned; the finally block only closes the insert statement.
        GenUtils.close( pst);
        buf = new StringBuffer();
        buf.append( "insert into ner_idx_file_info values(?,?,?)");
        sql = buf.toString();
        System.out.println( sql);
        pst = con.prepareStatement( sql);
        // Insert values are positional: id, index file, IOB file.
        pst.setInt( 1, lastFileID + 1);
        pst.setString( 2, FileUtils.toUnixPath( abstractIdxFile));
        pst.setString( 3, FileUtils.toUnixPath( iobFile));
        pst.execute();
        return lastFileID + 1;
      }
    } finally {
      GenUtils.close( pst);
      GenUtils.close( st);
    }
  }

  /**
   * Builds the query by string concatenation and reads the single aggregate row; -1 is returned
   * only if no row comes back at all, not for an empty table.
   */
  public int getMaxID( Statement st, String tablename, String idColumnName) throws SQLException {
    StringBuffer buf = new StringBuffer();
    buf.append( "select max(").append( idColumnName).append( ") from ");
    buf.append( tablename);
    ResultSet rs = st.executeQuery( buf.toString());
    if (rs.next()) {
      int id = rs.getInt( 1);
      rs.close();
      return id;
    } else {
      rs.close();
      return -1;
    }
  }

  /**
   * Stores one pair keyed by NE sentence index and file id; if a row for that sentence already
   * exists the call does nothing, so the first stored mapping wins.
   */
  public void addNEIndexMatch( int neSentenceIdx, int abstractIndexSentenceIdx) throws SQLException {
    Statement st = null;
    try {
      st = con.createStatement();
      ResultSet rs = st.executeQuery( "select aidx_sentence_id from ne_index_map where ne_sentence_id ="
          + neSentenceIdx + " and file_id = " + theFileID);
      if (!rs.next()) { // do not add if there is already a match entry
        st.executeUpdate( "insert into ne_index_map values(" + neSentenceIdx + ","
            + abstractIndexSentenceIdx + "," + theFileID + ")");
      }
      rs.close();
    } finally {
      GenUtils.close( st);
    }
  }

  /**
   * Same as addNEIndexMatch, but for abner_index_map, whose NE column is bio_sentence_id.
   */
  public void addMatch( int neSentenceIdx, int abstractIndexSentenceIdx) throws SQLException {
    Statement st = null;
    try {
      st = con.createStatement();
      ResultSet rs = st.executeQuery( "select aidx_sentence_id from abner_index_map where bio_sentence_id ="
          + neSentenceIdx + " and file_id = " + theFileID);
      if (!rs.next()) { // do not add if there is already a match entry
        st.executeUpdate( "insert into abner_index_map values(" + neSentenceIdx + ","
            + abstractIndexSentenceIdx + "," + theFileID + ")");
      }
      rs.close();
    } finally {
      GenUtils.close( st);
    }
  }

  public Map<Integer, Integer> getBioIndexMap() throws SQLException {
    Statement st = null;
    // Keeps rows in the order the database returns them; the query has no ORDER BY.
    Map<Integer, Integer> map = new LinkedHashMap<Integer, Integer>();
    try {
      st = con.createStatement();
      ResultSet rs = st.executeQuery( "select bio_sentence_id, aidx_sentence_id from abner_index_map where file_id = "
          + theFileID);
      while (rs.next()) {
        map.put( new Integer( rs.getInt( 1)), new Integer( rs.getInt( 2)));
      }
      rs.close();
    } finally {
      GenUtils.close( st);
    }
    return map;
  }

  public Map<Integer, Integer> getNEIndexMap() throws SQLException {
    Statement st = null;
    Map<Integer, Integer> map = new LinkedHashMap<Integer, Integer>();
    try {
      st = con.createStatement();
      ResultSet rs = st.executeQuery( "select ne_sentence_id, aidx_sentence_id from ne_index_map where file_id = "
          + theFileID);
      while (rs.next()) {
        map.put( new Integer( rs.getInt( 1)), new Integer( rs.getInt( 2)));
      }
      rs.close();
    } finally {
      GenUtils.close( st);
    }
    return map;
  }

  /**
   * Prints each stored pair as its NE sentence and index sentence so they can be compared by eye.
   * Keys index the full IOB list, bad lines included, so they line up with line positions.
   */
  public void doSanityCheck( boolean forBioNE) throws Exception {
    List<NERSentence> nsList = loadNERSentenceList();
    String[] nsSentences = new String[nsList.size()];
    int i = 0;
    for (NERSentence ns : nsList) {
      // Null is kept for bad IOB lines so that position i still equals line i.
      nsSentences[i++] = ns == null ? null : ns.getSentence();
    }
    String[] idxSentences = loadAbstractIdxSentences();
    Map<Integer, Integer> neIdxMap = null;
    if (forBioNE) {
      neIdxMap = getBioIndexMap();
    } else {
      neIdxMap = getNEIndexMap();
    }
    for (Map.Entry<Integer, Integer> entry : neIdxMap.entrySet()) {
      int neSentenceIdx = entry.getKey();
      int absIdxSentenceIdx = entry.getValue();
      System.out.println( "N: " + nsSentences[neSentenceIdx]);
      System.out.println( "I: " + idxSentences[absIdxSentenceIdx]);
    }

  }

  /**
   * Builds position-to-sentence and position-to-element maps, then, for each stored pair whose
   * sentence has entities, appends one entity element per relocated entity to the matched st
   * element. The whole document is then saved over the index file.
   */
  public void merge( boolean forBioNE) throws Exception {

    List<NERSentence> nsList = loadNERSentenceList();
    Map<Integer, NERSentence> nsMap = new LinkedHashMap<Integer, NERSentence>();
    int idx = 0;
    for (NERSentence ns : nsList) {
      nsMap.put( new Integer( idx), ns);
      idx++;
    }
    Element rootElem = GenUtils.loadXML( abstractIdxFile);
    // Numbers sentences in the same iterator order as loadAbstractIdxSentences, so the stored
    // index values point at the same elements here.
    SentenceElementIterator iter = new SentenceElementIterator( rootElem);
    Map<Integer, Element> abstrIdxSentenceMap = new LinkedHashMap<Integer, Element>();
    idx = 0;
    while (iter.hasNext()) {
      Element stElem = iter.nextStElem();
      abstrIdxSentenceMap.put( new Integer( idx), stElem);
      idx++;
    }
    Map<Integer, Integer> neIdxMap = null;
    if (forBioNE) {
      neIdxMap = getBioIndexMap();
    } else {
      neIdxMap = getNEIndexMap();
    }
    for (Map.Entry<Integer, Integer> entry : neIdxMap.entrySet()) {
      Integer neSentenceIdx = entry.getKey();
      Integer abstrIdxSentenceIdx = entry.getValue();
      NERSentence ns = nsMap.get( neSentenceIdx);
      // ns is not null here because createMatchingIndexPairs never stores a pair for a null (bad)
      // line.
      if (ns.hasNamedEntities()) {
        Element stElem = abstrIdxSentenceMap.get( abstrIdxSentenceIdx);
        List<NamedEntity> neList = ns.getNeList();
        for (NamedEntity ne : neList) {
          Range r = isValidMatch( ne, stElem, ns);
          if (r != null) {
            // The new entity takes its offsets from the index sentence range, not from the IOB
            // sentence, and keeps type and status.
            NamedEntity ne1 = new NamedEntity( r.getStartIdx(), r.getEndIdx(), ne.getType(), ne
                .getStatus());
            Element neElem = ne1.toXML();
            stElem.addContent( neElem);
          }
        }
      }
    }
    GenUtils.saveXML( rootElem, abstractIdxFile);
    _lm.info( "wrote abstract index XML file with BIO named entity information added to "
        + abstractIdxFile);
  }

  /**
   * Strips leading and trailing commas, parentheses, square brackets and whitespace from the
   * entity text, e.g. "(IL-6)," becomes "IL-6", then searches the trimmed index sentence for it
   * while ignoring spaces. Returns the found range, or null after logging a mismatch.
   */
  protected Range isValidMatch( NamedEntity ne, Element stElem, NERSentence ns) {
    String idxSentence = stElem.getChild( "text").getTextTrim();
    String nerSentence = ns.getSentence();
    String neStr = nerSentence.substring( ne.getStartIdx(), ne.getEndIdx());
    String entity = ne.getEntity();
    String oldEntity = entity;
    entity = entity.replaceAll( "^[,()\\[\\]\\s]+", "");
    entity = entity.replaceAll( "[,()\\[\\]\\s]+$", "");
    if (!oldEntity.equals( entity))
      System.out.println( "entity:" + entity);
    Range r = StringUtils.findContainingRangeNoSpace( entity, idxSentence);
    if (r == null) {
      // Only when the original offsets fit inside the index sentence is the text at those offsets
      // shown for comparison.
      if (ne.getStartIdx() < idxSentence.length() && ne.getEndIdx() < idxSentence.length()) {
        String idxNEStr = idxSentence.substring( ne.getStartIdx(), ne.getEndIdx());
        System.err.println( "NE mismatch: " + entity + " vs " + idxNEStr);
        return null;
      } else {
        System.err.println( "NE mismatch: " + neStr + " out of range in\n" + idxSentence);
      }
      return null;
    }
    String idxNE = idxSentence.substring( r.getStartIdx(), r.getEndIdx());
    System.out.println( "idxNE:" + idxNE);
    // The found span must equal the cleaned entity once whitespace is ignored.
    Assertion.assertTrue( StringUtils.matchesNoWhiteSpace( idxNE, entity));
    return r;
  }

  /**
   * Walks the IOB sentences in order and searches forward through the index sentences, restarting
   * just after the last match, so stored pairs rise on both sides. Example: sentence 0 matches
   * index 3, so the next search starts at 4; if sentence 1 finds nothing, sentence 2 still starts
   * at 4.
   */
  public void createMatchingIndexPairs( boolean forBioNE) throws Exception {
    _lm.info( "named entity tagged file:" + iobFile);
    _lm.info( "Abstract sentence index XML file:" + abstractIdxFile);
    List<NERSentence> nsList = loadNERSentenceList();
    String[] nsSentences = new String[nsList.size()];
    int i = 0;
    for (NERSentence ns : nsList) {
      nsSentences[i++] = ns == null ? null : ns.getSentence();
    }
    String[] idxSentences = loadAbstractIdxSentences();
    int idxSentenceIdx = 0;
    int idx;
    int mismatchCount = 0;
    int matchCount = 0;
    for (int j = 0; j < nsSentences.length; j++) {
      // Bad IOB lines are skipped and counted as neither match nor mismatch.
      if (nsSentences[j] == null)
        continue;
      idx = findByFuzzyMatch( nsSentences[j], idxSentences, idxSentenceIdx);
      if (idx == -1) {
        _lm.warn( "No match for sentence: " + nsSentences[j]);
        mismatchCount++;
      } else {
        _lm.info( "Match: (" + j + "," + idx + ")");
        _lm.debug( "N: " + nsSentences[j] + "\nI: " + idxSentences[idx]);
        if (forBioNE) {
          addMatch( j, idx);
        } else {
          addNEIndexMatch( j, idx);
        }
        idxSentenceIdx = idx + 1;
        matchCount++;
      }
    }
    _lm.info( "# of mismatches:" + mismatchCount);
    // If every line was skipped both counts are 0 and the percentage is NaN.
    double percentMismatch = ((double) mismatchCount) / (mismatchCount + matchCount) * 100.0;
    _lm.info( "# of matches:" + matchCount + " % mismatch:" + percentMismatch);

  }

  /**
   * load abstract sentences (i.e. the indexed sentences in the abstract index file)
   */
  protected String[] loadAbstractIdxSentences() throws JDOMException, IOException {
    Element rootElem = GenUtils.loadXML( abstractIdxFile);
    SentenceElementIterator iter = new SentenceElementIterator( rootElem);
    List<String> idxSentenceList = new LinkedList<String>();
    while (iter.hasNext()) {
      Element stElem = iter.nextStElem();
      // Trimmed text of each sentence's text child, as isValidMatch also uses.
      String sentence = stElem.getChild( "text").getTextTrim();
      idxSentenceList.add( sentence);
    }
    rootElem = null;
    iter = null;
    String[] idxSentences = new String[idxSentenceList.size()];
    // toArray fills and returns the pre-sized array.
    idxSentences = idxSentenceList.toArray( idxSentences);
    idxSentenceList = null;
    return idxSentences;
  }

  /**
   * load named entity sentence objects
   */
  protected List<NERSentence> loadNERSentenceList() throws IOException {
    BufferedReader in = null;
    List<NERSentence> nsList = new LinkedList<NERSentence>();
    try {
      in = FileUtils.newLatin1CharSetReader( iobFile);
      String line;
      while ((line = in.readLine()) != null) {
        // Each line is trimmed and parsed as one whole sentence.
        line = line.trim();
        NERSentence ns = NERSentence.fromIOB( line);
        // The null is still added so list positions keep matching line positions.
        if (ns == null) {
          _lm.warn( "Bad IOB - line: " + line);
        }
        nsList.add( ns);
      }
    } finally {
      // Runs even when reading fails, so the reader is always closed.
      FileUtils.close( in);
    }
    return nsList;
  }

  /**
   * find and return the index of a string which fuzzy matches the target string after the given
   * startIdx. If there is no match, it returns -1.
   *
   * @param target
   * @param strings
   * @param startIdx
   * @return -1 if no match is found, otherwise the matching index.
   */
  public static int findByFuzzyMatch( String target, String[] strings, int startIdx) {

    // Returns the first candidate at or after startIdx that matches, so the earliest one wins; a
    // startIdx at or past the end gives -1 at once. Targets shorter than 10 characters need a
    // whitespace-insensitive exact match; longer ones go to fuzzyMatches with the 0.15 parameter.
    for (int i = startIdx; i < strings.length; i++) {
      if (target.length() < 10) {
        if (StringUtils.matchesNoWhiteSpace( target, strings[i])) {
          return i; // found a match
        }
      } else {
        if (StringUtils.fuzzyMatches( target, strings[i], .15)) {
          return i; // found a match
        }
      }
    } // for
    return -1;
  }

  /**
   * Runs the full BIO pipeline: pairing into abner_index_map, printing, then merging into the XML,
   * with shutdown in finally so the connection closes even on error.
   */
  public static void handleBIONEMerge() throws Exception {
    String rootDir = "/home/jdoe/dev/java/qametasearch/srl/corpus/schizophrenia";
    String iobFile = rootDir + "/ner/abner_doc_1_corrected.iob";
    String abstractIdxFile = rootDir + "/new_index/doc_1_index.xml";
    NEAbstractIndexMerger merger = new NEAbstractIndexMerger( iobFile, abstractIdxFile);
    try {
      merger.startup();

      merger.createMatchingIndexPairs( true);
      merger.doSanityCheck( true);
      merger.merge( true);
    } finally {
      merger.shutdown();
    }
  }

  /**
   * Stops after the printout; merge is not called, so the index XML is left unchanged.
   */
  public static void handleNEMerge() throws Exception {
    String rootDir = "/home/jdoe/dev/java/qametasearch/srl/corpus/schizophrenia";
    String iobFile = rootDir + "/ner/doc_1_pos_npc.iob";
    String abstractIdxFile = rootDir + "/new_index/doc_1_index.xml";
    NEAbstractIndexMerger merger = new NEAbstractIndexMerger( iobFile, abstractIdxFile);
    try {
      merger.startup();

      merger.createMatchingIndexPairs( false);
      merger.doSanityCheck( false);
    } finally {
      merger.shutdown();
    }

  }

  /**
   * Only the NE variant runs; the BIO pipeline is never called from here.
   */
  public static void main( String[] args) throws Exception {
    handleNEMerge();
  }
}

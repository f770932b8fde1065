/*
 * Finds article XML files under a fixed root directory, reads each one's title and DOI, and looks
 * up a PubMed ID for it by journal name and title. The results are written as CSV lines pairing
 * the article's directory name with the PMID. loadXML first rewrites the root start tag so the
 * namespace prefixes the articles use are declared, then parses the text without validation.
 * extractPaperInfo depends on that parse, and handle depends on both. The journal name comes from
 * the DOI's short code through a fixed map, and articles with no PMID are only counted.
 */
package dorvefen.util.nif;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.tools.DOI2PMIDServiceClient;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Aligns Elsevier article IDs (i.e. the directory they are in) to PubMed IDs (PMID).
 * Alignment is done based on the document name (title), and the journal (using a map from the
 * journal short code in the DOI to the journal name, e.g. j.brainres --> Brain Research)
 */
public class ElsevierID2PMIDAligner {
  public static final String HOME_DIR = System.getProperty("user.home");
  /**
   * Root searched by findFiles; it is fixed here and has no setter.
   */
  private String inRootDir = "/var/data/export1/elsevier";
  /**
   * Replaces the opening "<article " and declares the prefixes ce, xlink, sb, mml and sa. It ends
   * in a space, so the element's own attributes follow unchanged.
   */
  public static final String ARTICLE_NS = "<article xmlns:ce=\"unknown\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:sb=\"unknown1\"  xmlns:mml=\"unknown2\" xmlns:sa=\"unknown3\" ";
  public static final String SIMPLE_ARTICLE_NS = "<simple-article xmlns:ce=\"unknown\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:sb=\"unknown1\"  xmlns:mml=\"unknown2\" xmlns:sa=\"unknown3\" ";

  /**
   * The include set is passed through unchanged; Utils.findFiles decides which files under
   * inRootDir qualify.
   */
  public List<File> findFiles(Set<String> includeSet) {
    return Utils.findFiles(inRootDir, includeSet);
  }

  /**
   * Both loops overwrite their variable, so the last matching node wins and no match leaves null.
   * The PaperInfo can therefore carry a null DOI or title, and getJournalShort needs a non-null
   * DOI.
   */
  public static PaperInfo extractPaperInfo(String xmlFile) throws Exception {
    Element rootEl = loadXML(xmlFile, CharSetEncoding.UTF8);
    XPath xpath = XPath.newInstance("//head/ce:title");
    String title = null;
    String doi = null;
    List<?> selectedNodes = xpath.selectNodes(rootEl);
    for (Object o : selectedNodes) {
      Element el = (Element) o;
      System.out.println(el.getTextTrim());
      title = el.getTextTrim();
    }
    xpath = XPath.newInstance("//item-info/ce:doi");
    selectedNodes = xpath.selectNodes(rootEl);
    for (Object o : selectedNodes) {
      Element el = (Element) o;
      System.out.println(el.getTextTrim());
      doi = el.getTextTrim();
    }
    PaperInfo pi = new PaperInfo(doi, title);
    return pi;
  }

  /**
   * Parses from the rewritten string rather than from the file, so the injected declarations are
   * what resolve prefixed names such as ce:title. If neither root element is found, the content is
   * printed wrapped at 100 columns and an assertion is failed.
   */
  public static Element loadXML(String xmlFile, CharSetEncoding csEncoding) throws Exception {
    xmlFile = FileUtils.adjustPath(xmlFile);
    String content = FileUtils.loadAsString(xmlFile, csEncoding);
    // declare the namespace prefixes used in the document on its root element
    if (content.indexOf("<article") != -1) {
      // replaceFirst takes a regex, but neither the pattern nor the replacement holds
      // metacharacters or "$", so both act literally. The trailing space means a bare "<article>"
      // is left as it is.
      content = content.replaceFirst("<article ", ARTICLE_NS);
    } else if (content.indexOf("<simple-article") != -1) {
      content = content.replaceFirst("<simple-article ", SIMPLE_ARTICLE_NS);
    } else {
      System.out.println(GenUtils.formatText(content, 100));
      Assertion.assertTrue(false);
    }

    // Validation is off, and the Xerces-specific features stop DTD grammar and external DTD
    // loading. External entities are also turned off, so a DOCTYPE pointing at an outside DTD is
    // not fetched.
    SAXBuilder builder = new SAXBuilder(false);
    builder.setValidation(false);
    builder.setFeature("http://xml.org/sax/features/validation", false);
    builder.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
    builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    // MyErrorHandler throws on warnings too, so any parser complaint aborts the build.
    builder.setErrorHandler(new MyErrorHandler());
    Element root = null;
    try {
      Document doc = builder.build(new StringReader(content));
      root = doc.getRootElement();
      return root;
    } catch (Exception x) {
      // The whole document is dumped before rethrowing so the failing input can be inspected.
      System.out.println(GenUtils.formatText(content, 100));
      throw x;
    }
  }

  public static class PaperInfo {
    String doi;
    String title;
    List<String> surNames = new LinkedList<String>();

    public PaperInfo(String doi, String title) {
      this.doi = doi;
      this.title = title;
    }

    /**
     * Example: the suffix after the first "/" splits on dots into j, neuroimage, 2009, ..., giving
     * "j.neuroimage". Without a "/", idx is -1 and the whole DOI is split. A suffix with fewer
     * than two dot-separated parts throws an index exception.
     */
    public String getJournalShort() {
      //doi: 10.1016/j.neuroimage.2009.01.061
      int idx = doi.indexOf("/");
      String suffix = doi.substring(idx + 1);
      String[] toks = suffix.split("\\.");
      return toks[0] + "." + toks[1];
    }
  }

  /**
   * Each callback prints the line, system id and message, then throws a SAXException, so even a
   * warning ends the parse.
   */
  static class MyErrorHandler implements ErrorHandler {
    public void warning(SAXParseException exception)
        throws SAXException {
      System.out.println("**Parsing Warning**"
          + "   Line:    " + exception.getLineNumber()
          + "  URI:     " + exception.getSystemId()
          + "  Message: " + exception.getMessage());
      throw new SAXException("Warning encountered");
    }

    public void error(SAXParseException exception)
        throws SAXException {
      System.out.println("**Parsing Error**"
          + "   Line:    " + exception.getLineNumber()
          + "  URI:     " + exception.getSystemId()
          + "  Message: " + exception.getMessage());
      throw new SAXException("Error encountered");
    }

    public void fatalError(SAXParseException exception)
        throws SAXException {
      System.out.println("**Parsing Fatal Error**"
          + "  Line:    " + exception.getLineNumber()
          + "  URI:     " + exception.getSystemId()
          + "  Message: " + exception.getMessage());
      throw new SAXException("Fatal Error encountered");
    }
  }

  /**
   * Order per file: the parent directory name becomes the ID, then extractPaperInfo runs, then the
   * journal code is mapped to a name. Next comes the PMID lookup, and a line is written only when
   * a PMID comes back. The writer is closed in finally even if a file fails mid-loop.
   */
  public static void handle() throws Exception {
    Map<String, String> journalMap = new HashMap<String, String>();
    journalMap.put("j.neuroimage", "Neuroimage");
    journalMap.put("j.brainres", "Brain Research");
    journalMap.put("j.expneurol", "Experimental Neurology");
    journalMap.put("j.jneumeth", "Journal of neuroscience methods");
    journalMap.put("j.nbd", "Neurobiology of disease");
    Set<String> includeSet = new HashSet<String>();
    // %02d pads to two digits, so the set holds 47 names: the fixed prefix followed by 21 through
    // 67.
    for (int i = 21; i <= 67; i++) {
      includeSet.add(String.format("NIF000000000000%02d", i));
    }
    System.out.println("includeSet:" + includeSet);
    ElsevierID2PMIDAligner aligner = new ElsevierID2PMIDAligner();
    List<File> files = aligner.findFiles(includeSet);
    for (File f : files) {
      System.out.println(f);
    }
    BufferedWriter out = null;
    try {
      // Flushing after every line keeps the rows already found on disk if a later article throws.
      out = FileUtils.getBufferedWriter("/tmp/elsevier_id2pmid_sets_21_67.csv", CharSetEncoding.UTF8);
      int noPMIDCount = 0;
      for (File f : files) {
        String elsevierID = f.getParentFile().getName();
        PaperInfo paperInfo = extractPaperInfo(f.getAbsolutePath());
        String js = paperInfo.getJournalShort();
        // A short code missing from journalMap yields null, which is passed to the lookup as is.
        String journal = journalMap.get(js);
        System.out.println(journal);
        if(paperInfo.doi.equals("10.1016/j.brainres.2013.02.024")) { System.out.println(); }
        String pmid = DOI2PMIDServiceClient.getPMID(journal, paperInfo.title);
        System.out.println("PMID:" + pmid);
        // A null PMID is taken as no match and only counted; it is reported in the totals after
        // the loop.
        if (pmid != null) {
          System.out.println(elsevierID + " -> " + pmid);
          out.write(elsevierID + "," + pmid);
          out.newLine();
          out.flush();
        } else {
          noPMIDCount++;
        }
        System.out.println("----------------");
      }
      System.out.println("noPMIDCount:" + noPMIDCount + " total:" + files.size());
    } finally {
      FileUtils.close(out);
    }
  }

  public static void main(String[] args) throws Exception {
    handle();
  }
}

/*
 * Compares the semantic role annotation of two index XML files that hold the same documents and
 * sentences in the same order, and renders the differing sentences as an HTML report through a
 * Velocity template. The constructor loads both files. findSRLDifferences walks them in parallel,
 * asserting that counts and indices match, and wraps each sentence pair that hasDiff flags in a
 * LabelChangeRec. createReport then hands that list to the template, where LabelChangeRec turns
 * each side's labels into colored HTML spans over the sentence text. cli parses the -f, -s and -r
 * options and runs these steps in that order.
 */
package dorvefen.nlp.tools;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.LabelInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.util.cli.CLIUtils;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.OutputMultiplexer;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.jdom.Element;

/**
 *
 * This class checks differences between annotation information (semantic roles)
 * in two index XML files and creates an HTML report with the differences.
 */
public class IndexFileDiffGenerator {
  private FileInfo firstFI;
  private FileInfo secondFI;
  private String firstIndexFile;
  private String secondIndexFile;
  protected OutputMultiplexer om;
  public final static String usageTxt =
    "Usage: IndexFileDiffGenerator -f <first-index-file> -s <second-indexfile> -r <report-html-file>\n\n"
      + "Checks differences between annotation information (semantic roles) in two\n"
      + "index XML files and creates an HTML report highlighting the differences.\n";

  /**
   * Both files are parsed at construction, so a missing or malformed file makes the constructor
   * fail; only the first "file" child of each root is used.
   */
  public IndexFileDiffGenerator(String firstIndexFile, String secondIndexFile)
      throws Exception {
    this.firstIndexFile = firstIndexFile;
    this.secondIndexFile = secondIndexFile;
    this.om = new OutputMultiplexer();
    Element rootElem = GenUtils.loadXML(firstIndexFile);
    firstFI = new FileInfo(rootElem.getChild("file"), true);

    rootElem = GenUtils.loadXML(secondIndexFile);
    secondFI = new FileInfo(rootElem.getChild("file"), true);
  }

  /**
   * @return the semantic role differences from the loaded two index files
   */
  public List<LabelChangeRec> findSRLDifferences() {
    List<LabelChangeRec> lcrList = new ArrayList<LabelChangeRec>();
    // Documents and sentences are paired by position, so both files must list them in the same
    // order; the assertions check the counts and indices.
    Assertion.assertEquals(firstFI.getDiList().size(), secondFI.getDiList()
        .size());

    Iterator<DocumentInfo> secDIIter = secondFI.getDiList().iterator();
    for (DocumentInfo firstDI : firstFI.getDiList()) {
      DocumentInfo secDI = secDIIter.next();
      Assertion.assertEquals(firstDI.getDocIdx(), secDI.getDocIdx());
      Assertion.assertEquals(firstDI.getSiList().size(), secDI.getSiList()
          .size());
      Iterator<SentenceInfo> secSIIter = secDI.getSiList().iterator();
      for (SentenceInfo firstSI : firstDI.getSiList()) {
        SentenceInfo secSI = secSIIter.next();
        Assertion.assertEquals(firstSI.getSentIdx(), secSI.getSentIdx());
        if (hasDiff(firstSI, secSI)) {
          lcrList.add(new LabelChangeRec(firstSI, secSI, firstIndexFile,
              secondIndexFile));
        }
      }
    }
    om.println("#of diff records:" + lcrList.size());
    return lcrList;
  }

  /**
   * Creates an HTML report with the differences between two index files.
   *
   * @param lcrList
   *          list of the differences between two indices
   */
  public void createReport(String reportFile, List<LabelChangeRec> lcrList)
      throws Exception {
    om.println("reportFile:" + reportFile);
    // The template directory is fixed. Velocity.init configures the static Velocity engine, so
    // this loader path applies to the whole process.
    String templateDir = FileUtils.adjustPath("${home}/dev/java/qametasearch/conf/srl");
    Properties p = new Properties();
    p.setProperty("file.resource.loader.path", templateDir);
    Velocity.init(p);

    VelocityContext ctx = new VelocityContext();
    // Names under which the template reads the diff list and the two file paths.
    ctx.put("lcrList", lcrList);
    ctx.put("firstFile", firstIndexFile);
    ctx.put("secondFile", secondIndexFile);

    Template template = null;
    StringWriter sw = new StringWriter(10240);

    template = Velocity.getTemplate("/srl_diff.vm");
    template.merge(ctx, sw);

    // The report is written as Latin-1.
    FileUtils.saveText(sw.toString(), reportFile, CharSetEncoding.LATIN1);
  }

  /**
   * Frame names are compared first, null-safely. The label lists then differ if exactly one is
   * null, if their sizes differ or if the frame element names differ at any position. Order
   * matters, so the same labels in another order count as a change, while offsets and colors are
   * ignored. A null list against an empty one also counts as a difference.
   */
  boolean hasDiff(SentenceInfo firstSI, SentenceInfo secSI) {
    boolean flag = doDiffer(firstSI.getFrame(), secSI.getFrame());
    if (flag) {
      return true;
    }
    if ((firstSI.getLabelList() != null && secSI.getLabelList() == null)) {
      return true;
    }
    else if (firstSI.getLabelList() == null && secSI.getLabelList() != null) {
      return true;
    }
    else if (firstSI.getLabelList() != null && secSI.getLabelList() != null) {
      if (firstSI.getLabelList().size() != secSI.getLabelList().size()) {
        return true;
      }
      int len = firstSI.getLabelList().size();
      for (int i = 0; i < len; i++) {
        LabelInfo firstLI = firstSI.getLabelList().get(i);
        LabelInfo secLI = secSI.getLabelList().get(i);
        if (!firstLI.getFe().equals(secLI.getFe())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Two nulls are equal and a single null differs; otherwise the result is String.equals negated.
   */
  boolean doDiffer(String s1, String s2) {
    if (s1 == null && s2 == null) {
      return false;
    }
    if (s1 != null && s2 == null) {
      return true;
    }
    else if (s1 == null && s2 != null) {
      return true;
    }
    return !s1.equals(s2);
  }

  /**
   * Record of one differing sentence pair for the report; the document and sentence indices and
   * the sentence text come from the first file.
   */
  public static class LabelChangeRec {
    int docIdx;
    int sentIdx;
    String firstFrame;
    String secondFrame;

    String firstFile;
    String secondFile;
    String sentence;
    List<LabelInfo> firstLabels;
    List<LabelInfo> secondLabels;

    public LabelChangeRec(SentenceInfo firstSI, SentenceInfo secSI,
        String firstIndexFile, String secIndexFile) {
      // Only the base file name is kept for display.
      this.firstFile = new File(firstIndexFile).getName();
      this.secondFile = new File(secIndexFile).getName();
      this.firstFrame = firstSI.getFrame();
      this.secondFrame = secSI.getFrame();
      this.sentence = firstSI.getText().getText();
      this.docIdx = firstSI.getDocIdx();
      this.sentIdx = firstSI.getSentIdx();
      this.firstLabels = firstSI.getLabelList();
      // Null label lists become empty, so toHTML can test isEmpty and a missing list shows as no
      // labels.
      if (firstLabels == null) {
        firstLabels = new ArrayList<LabelInfo>(0);
      }
      this.secondLabels = secSI.getLabelList();
      if (this.secondLabels == null) {
        this.secondLabels = new ArrayList<LabelInfo>(0);
      }
    }

    public String getFirstLabeledSentence() {
      return toHTML(firstLabels);
    }

    public String getSecondLabeledSentence() {
      return toHTML(secondLabels);
    }

    /**
     * Sorts the given list in place by start offset, which also reorders the stored label list. A
     * label that starts before the previous end counts as overlapping and is skipped.
     */
    String toHTML(List<LabelInfo> liList) {
      // With no labels the sentence is returned unchanged and unescaped.
      if (liList.isEmpty()) {
        return sentence;
      }
      // Ascending start offset, computed by subtraction.
      Collections.sort(liList, new Comparator<LabelInfo>() {
        public int compare(LabelInfo o1, LabelInfo o2) {
          return o1.getStartIdx() - o2.getStartIdx();
        }
      });

      StringBuilder sb = new StringBuilder();
      boolean first = true;
      // Starting at -1 lets the first label pass the overlap test. For "John saw Mary" with labels
      // [0,4) and [9,13), the output is "", then a span for John, then " saw " from substring(4,
      // 9), then a span for Mary, then "" from substring(13).
      int prevEndIdx = -1;
      for (LabelInfo li : liList) {
        if (first) {
          sb.append(sentence.substring(0, li.getStartIdx()));
          first = false;
        }
        else {
          // Gap text is copied only when the label does not overlap; the catch prints the
          // offending offsets and label before rethrowing.
          if (prevEndIdx <= li.getStartIdx()) {
            try {
              sb.append(sentence.substring(prevEndIdx, li.getStartIdx()));
            }
            catch (RuntimeException t) {
              System.out.println("prevEndIdx:" + prevEndIdx + " li.startIdx:"
                  + li.getStartIdx());
              System.out.println(li);
              throw t;
            }
          }
        }
        if (prevEndIdx <= li.getStartIdx()) {
          sb.append(prepLabelHTML(li, li.extractLabel(sentence)));
          prevEndIdx = li.getEndIdx();
        }
        else {
          System.out.println("overlapping frame elements prevEndIdx:"
              + prevEndIdx + " li.startIdx:" + li.getStartIdx());
          System.out.println(li);
          System.out.println("skipping");
        }
      }
      // Appends the text after the last label that was kept.
      sb.append(sentence.substring(prevEndIdx));
      return sb.toString();
    }

    /**
     * Inline style from the label's stored colors; a non-breaking space follows every span even
     * where the sentence has none.
     */
    private String prepLabelHTML(LabelInfo li, String extractedLabel) {
      StringBuilder sb = new StringBuilder();
      sb.append("<span style='color:").append(li.getFgColor()).append(
          "; background-color:");
      sb.append(li.getBgColor()).append(";'>");
      sb.append(extractedLabel).append("</span>&nbsp;");

      return sb.toString();
    }

    public String getFirstFile() {
      return firstFile;
    }

    public String getSecondFile() {
      return secondFile;
    }

    public String getSentence() {
      return sentence;
    }

    public List<LabelInfo> getFirstLabels() {
      return firstLabels;
    }

    public List<LabelInfo> getSecondLabels() {
      return secondLabels;
    }

    public String getFirstFrame() {
      return firstFrame;
    }

    public String getSecondFrame() {
      return secondFrame;
    }

    public int getDocIdx() {
      return docIdx;
    }

    public int getSentIdx() {
      return sentIdx;
    }
  }

  /**
   * Options may come in any order. A repeated option keeps its last value, and unrecognized tokens
   * are skipped one at a time.
   */
  public static void cli(String []args) throws Exception {
    String firstIndexFile = null;
    String secIndexFile = null;
    String reportFile = null;

    CLIUtils cu = new CLIUtils(usageTxt);
    int i = 0;

    if (args.length == 0) {
      cu.usage();
    }
    while (i < args.length) {
      if (args[i].equals("-r")) {
        reportFile = cu.getArgValue(i + 1, args);
        i += 2;
        continue;
      }
      else if (args[i].equals("-f")) {
        firstIndexFile = cu.getArgValue(i + 1, args);
        i += 2;
        continue;
      }
      else if (args[i].equals("-s")) {
        secIndexFile = cu.getArgValue(i + 1, args);
        i += 2;
        continue;
      }
      i++;
    }
    if (firstIndexFile == null || secIndexFile == null
        || reportFile == null) {
      cu.usage();
    }
    // Paths are passed through FileUtils.adjustPath after parsing, as the built-in paths are.
    firstIndexFile = FileUtils.adjustPath(firstIndexFile);
    secIndexFile = FileUtils.adjustPath(secIndexFile);
    reportFile = FileUtils.adjustPath(reportFile);

    IndexFileDiffGenerator ifdg = new IndexFileDiffGenerator(firstIndexFile,
        secIndexFile);
    List<LabelChangeRec> diffList = ifdg.findSRLDifferences();
    ifdg.createReport(reportFile, diffList);
  }

  /**
   * Runs the same pipeline as cli, with fixed input and report paths under ${home}.
   */
  public static void testRun() throws Exception {
    String firstIndexFile = "${home}/dev/java/qametasearch/bin/4srl_3_to_6_index_ne_change_preds-srl.xml";
    String secIndexFile = "${home}/dev/java/qametasearch/bin/4srl_3_to_6_index_ne_change_preds-srl_without_fc.xml";
    firstIndexFile = FileUtils.adjustPath(firstIndexFile);
    secIndexFile = FileUtils.adjustPath(secIndexFile);
    String reportFile = FileUtils.adjustPath("${home}/dev/java/qametasearch/bin/srl_diff_report.html");

    IndexFileDiffGenerator ifdg = new IndexFileDiffGenerator(firstIndexFile,
        secIndexFile);
    List<LabelChangeRec> diffList = ifdg.findSRLDifferences();
    ifdg.createReport(reportFile, diffList);
  }

  public static void main(String[] args) throws Exception {
    IndexFileDiffGenerator.cli(args);
  }

}

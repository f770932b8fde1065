/*
 * Scores a named-entity tagger against gold-standard annotations and writes an HTML page that
 * shows each sentence with both sets of entities colored, plus micro-averaged, macro-averaged and
 * per-type precision, recall and F1. The constructor opens two line iterators, one for the gold
 * IOB file and one for the tagged IOB file, and loads the color tables. prepHTMLReport then calls
 * getMatchingPair once per line to pair the two sentences. It renders each pair through
 * createSentenceAsHTML, which classifies each entity, updates the shared counters and the per-type
 * ClassificationResult map, and builds the markup. shutdown must be called afterwards to close
 * both iterators.
 */
package dorvefen.nlp.ner;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.LineIterator;
import dorvefen.nlp.common.util.SRLUtils;
import dorvefen.nlp.types.NERSentence;
import dorvefen.nlp.types.NamedEntity;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * This class can merge the gold standard NER annotations coming from an IOB
 * file together with the CRF classification result and display differences with
 * a color scheme.
 */
public class NERClassificationResultManager {
  /**
   * Default input paths are used when a constructor receives null for the matching argument.
   */
  protected String goldStandardIOBFile = FileUtils.adjustPath("${home}/dev/java/dorvefen/srl/corpus/schizophrenia/ner/test_gold.iob");
  protected String crfTaggedIOBFile = FileUtils.adjustPath("${home}/dev/java/dorvefen/srl/corpus/schizophrenia/ner/user_test_tagged2.iob");
  protected LineIterator gsIterator, crfIterator;
  /**
   * Running micro-level totals. They are updated only by createSentenceAsHTML and read once in
   * prepHTMLReport, so a manager scores a single pass over its files.
   */
  protected double numFP = 0, numFN = 0, numCorrect = 0, numGood = 0, numOverlap = 0;
  protected CharSetEncoding csEncoding;
  /**
   * One accumulator per entity type, keyed by the exact type string that NamedEntity.getType
   * returns.
   */
  protected Map<String, ClassificationResult> crMap = new HashMap<String, ClassificationResult>(7);
  
  public static final int EXACT_MATCH_ONLY = 1;
  public static final int ALLOW_PARTIAL_MATCH = 2;
  /**
   * With EXACT_MATCH_ONLY, a tagged entity that merely overlaps a missed gold entity counts as a
   * false positive. With ALLOW_PARTIAL_MATCH it counts as correct. Any other value marks it as
   * OVERLAP.
   */
  protected int matchMode = EXACT_MATCH_ONLY;
  
  /**
   * Foreground and background CSS colors by entity type. The maps are static, so colors loaded
   * from XML by any constructor apply to every instance.
   */
  public static Map<String, String> colorMap = new HashMap<String, String>(17),
      bgColorMap = new HashMap<String, String>(17);

    static {

        colorMap.put("person", "#ffff00");
        colorMap.put("time", "#ffff00");
        colorMap.put("place", "#000000"); // black
        colorMap.put("org", "#ffff00"); // yellowish
        colorMap.put("disease", "#ffff00");
        colorMap.put("percent", "#ffff00");

        bgColorMap.put("person", "#ff0000");
        bgColorMap.put("time", "#a020f0"); // purple
        bgColorMap.put("place", "#ffff00");
        bgColorMap.put("org", "#008000");
        bgColorMap.put("disease", "#0000ff");
        bgColorMap.put("percent", "#ff00ff");
    }


    /**
     * Uses both default IOB files and exact matching.
     */
    public NERClassificationResultManager(CharSetEncoding csEncoding) throws Exception {
    this(null, null, EXACT_MATCH_ONLY, csEncoding);
  }
  
  public NERClassificationResultManager(String goldStdIOBFile, String crfNERTaggedIOBFile,
      CharSetEncoding csEncoding) throws Exception {
    this(goldStdIOBFile, crfNERTaggedIOBFile, EXACT_MATCH_ONLY, csEncoding);
  }

  /**
   * Opens both line iterators here, so the caller owns them and must call shutdown even if no
   * report is produced.
   */
  public NERClassificationResultManager(String goldStdIOBFile, String crfNERTaggedIOBFile,
      int matchMode, CharSetEncoding csEncoding) throws Exception {
    this.csEncoding = csEncoding;

    if (goldStdIOBFile != null) {
      goldStandardIOBFile = FileUtils.adjustPath(goldStdIOBFile);
    }
    if (crfNERTaggedIOBFile != null) {
      crfTaggedIOBFile = FileUtils.adjustPath(crfNERTaggedIOBFile);
    }
    this.matchMode = matchMode;
    gsIterator = new LineIterator(goldStandardIOBFile);
    crfIterator = new LineIterator(crfTaggedIOBFile);

      // Only these types get an accumulator. An entity of any other type makes
      // updateClassificationResult throw while scoring.
      String[] neTypes = { "person", "time", "place", "org", "disease",
              "percent", "dosage", "drug", "age", "nationality", "assessment",
              "protein", "dna", "rna", "cell_type", "cell_line", "antibody",
              "vendor", "catnum", "clonality", "cloneid", "source_organism",
              "target", "target_organism", "resource",
              "theme", "location", "instrument", "platform" };
    for (String neType : neTypes) {
      crMap.put(neType, new ClassificationResult(neType));
    }
    // Each ner element in the color XML supplies type, fgColor and bgColor attributes. It
    // overrides the static defaults or adds types that have none, such as drug or protein.
    String xmlFile = FileUtils.adjustPath("${home}/dev/java/dorvefen/conf/ner-colormap.xml");
    Element rootElem = GenUtils.loadXML(xmlFile, csEncoding);
    @SuppressWarnings("unchecked")
    List<Element> nerElems = rootElem.getChildren("ner");
    for (Element nerElem : nerElems) {
      String type = nerElem.getAttributeValue("type");
      String fgColor = nerElem.getAttributeValue("fgColor");
      String bgColor = nerElem.getAttributeValue("bgColor");
      colorMap.put(type, fgColor);
      bgColorMap.put(type, bgColor);
    }
  }
  
  /**
   * Releases both file iterators. Calling it is required once reading is finished.
   */
  public void shutdown() {
    gsIterator.close();
    crfIterator.close();
  }
  
  public void prepHTMLReport() throws IOException {
    prepHTMLReport(FileUtils.adjustPath("${home}/dev/java/dorvefen/ner_result.html"));
  }

  /**
   * Processes every remaining gold line, numbering only sentence pairs whose text matched, so a
   * skipped mismatch does not leave a gap in the list.
   */
  public void prepHTMLReport(String htmlFile) throws IOException {
    StringBuilder buf = new StringBuilder(4096);
    buf.append("<html>\n<body>\n<ol>\n");
    int count = 1;
    while (gsIterator.hasNext()) {
      NERSentence[] pair = getMatchingPair();
      if (pair != null) {
        String htmlPart = createSentenceAsHTML(pair[0], pair[1], count);
        buf.append("\n<li>").append(htmlPart).append("\n");
        count++;
      }
    }
    buf.append("</ol>\n");
    buf.append("<hr><b>Num Correct: ").append(numCorrect).append(" # of NEs:").append(numGood).append(
        " # FP: ").append(numFP).append(" # FN: ").append(numFN).append(" # Overlap: ").append(
            numOverlap).append("</b>");
    // Micro averages over all entities. For example, 8 correct, 2 FP and 4 FN give precision 0.8,
    // recall 8/12 ≈ 0.667 and F1 = 2·0.8·0.667/1.467 ≈ 0.727. OVERLAP entries enter neither
    // precision nor recall.
    double precision = numCorrect / (numCorrect + numFP);
    double recall = numCorrect / (numCorrect + numFN);
    double F1 = (2 * precision * recall) / (precision + recall);
    buf.append("<br><b>Overall Micro-averaged Precision: ").append(precision).append(" Recall: ").append(
        recall).append(" F1: ").append(F1).append("</b>\n");

    MacroAveragedMeasures mam = calcMacroAveragedMeasures();
    buf.append("<br><b>Overall Macro-averaged Precision: ").append(mam.precision).append(
        " Recall: ").append(mam.recall).append(" F1: ").append(mam.F1).append("</b>\n");

    buf.append("<table>");
    buf.append("<tr><td>Entity Type</td><td>Precision</td><td>Recall</td> <td>F1</td> <td>&nbsp;</td> </tr>");
    for (ClassificationResult cr : crMap.values()) {
      buf.append(cr.getSummaryRow());
    }
    buf.append("</table>");
    buf.append("</body>\n</html>\n");
    String text = buf.toString();
    FileUtils.saveText(text, htmlFile, csEncoding);

    // Echoes per-type counts to standard output. These sums should match the micro totals, except
    // that OVERLAP entries are not tracked per type.
    int FNsum = 0, correctSum = 0, FPsum = 0;
    for (ClassificationResult cr : crMap.values()) {
      System.out.println(cr.entityType + " correct: " + cr.numCorrect
          + " FN:" + cr.numFN);
      FNsum += cr.numFN;
      FPsum += cr.numFP;
      correctSum += cr.numCorrect;
    }
    System.out.println("FNsum:" + FNsum + " FPsum:" + FPsum + " correctSum:" + correctSum);
  }
  
  /**
   * Averages the per-type precision and recall with equal weight for each type. A type with no
   * correct and no false-positive entries gives 0/0, which is NaN, and is left out, so types
   * absent from the data do not pull the average toward zero.
   */
  protected MacroAveragedMeasures calcMacroAveragedMeasures() {
    MacroAveragedMeasures mam = new MacroAveragedMeasures();
    double sumPrec = 0, sumRecall = 0;
    int count = 0;
    for (ClassificationResult cr : crMap.values()) {
      cr.calcStats();
      if (!(Double.isNaN(cr.precision) || Double.isNaN(cr.recall))) {
        sumPrec += cr.precision;
        sumRecall += cr.recall;
        count++;
      } else {
        System.out.println("skipping NaN");
      }
    }
    mam.precision = sumPrec / count;
    mam.recall = sumRecall / count;
    // Macro F1 is the harmonic mean of the averaged precision and recall, not the mean of the
    // per-type F1 values.
    mam.F1 = 2 * mam.precision * mam.recall / (mam.precision + mam.recall);

    return mam;
  }
  
  /**
   * Plain holder for the three macro-averaged figures.
   */
  public static class MacroAveragedMeasures {
    double precision;
    double recall;
    double F1;
  }

  /**
   * Classifies every entity of one sentence pair as correct, false positive, false negative or
   * overlap. It adds those counts to the totals and returns the sentence as HTML. When neither
   * side has an entity list, the bare sentence is returned and nothing is counted.
   */
  protected String createSentenceAsHTML(NERSentence gsNS, NERSentence crfNS,
      int sentenceNo)
  {
    if (gsNS.getNeList() == null && crfNS.getNeList() == null) {
      return gsNS.getSentence();
    }
    if (gsNS.getNeList() != null && crfNS.getNeList() != null) {
      gsNS.orderNamedEntities();
      crfNS.orderNamedEntities();

      // Entries are appended in gold-standard order and only sorted by start index after counting,
      // so the sort never changes the scores.
      List<NEInfo> neiList = new ArrayList<NEInfo>(5);
      // establish named entities in the order given by the golden standard
      NamedEntity prevGSNE = null;
      for (NamedEntity gsNE : gsNS.getNeList()) {
        NamedEntity crfNE = crfNS.findClosestMatch(gsNE);
        if (crfNE != null) {
          // GS is correct
          List<NamedEntity> neBeforeList = crfNS.getNEsBefore(gsNE, crfNE, prevGSNE);
          for (NamedEntity ne : neBeforeList) {
            checkAndAdd(neiList, new NEInfo(ne, NEInfo.FALSE_POSITIVE, false));
          }
          // The gold entity itself carries the CORRECT mark. The matching tagged entity is not
          // added separately.
          checkAndAdd(neiList, new NEInfo(gsNE, NEInfo.CORRECT, true));
        } else {
          // GS is not present in CRF NS NER list
          List<NamedEntity> neBeforeList = crfNS.getNEsBefore(gsNE, null, prevGSNE);
          for (NamedEntity ne : neBeforeList) {
            if (SRLUtils.overlaps(gsNE.getStartIdx(), gsNE.getEndIdx(), ne.getStartIdx(), ne.getEndIdx()))
            {
              if (matchMode == EXACT_MATCH_ONLY) {
                checkAndAdd(neiList, new NEInfo(ne, NEInfo.FALSE_POSITIVE, false));
              } else if (matchMode == ALLOW_PARTIAL_MATCH) {
                checkAndAdd(neiList, new NEInfo(ne, NEInfo.CORRECT, false));
              } else {
                checkAndAdd(neiList, new NEInfo(ne, NEInfo.OVERLAP, false));
              }
            } else {
              checkAndAdd(neiList, new NEInfo(ne, NEInfo.FALSE_POSITIVE, false));
            }
          }
          checkAndAdd(neiList, new NEInfo(gsNE, NEInfo.FALSE_NEGATIVE, true));
        }
        prevGSNE = gsNE;
      } // for

      // After the loop, tagged entities that lie after the last recorded entry are false
      // positives.
      if (!neiList.isEmpty()) {
        // pick up the remaining crfNE's after the end of neiList
        NEInfo lastNEI = neiList.get(neiList.size() - 1);
        List<NamedEntity> neList = crfNS.getNEsAfter(lastNEI.ne);
        for (NamedEntity ne : neList) {
          checkAndAdd(neiList, new NEInfo(ne, NEInfo.FALSE_POSITIVE, false));
        }
      } else {
        // if the gsNER has no NEs then go over all NEs in crfNS list and record them
        // as false positive
        if (crfNS.getNeList() != null) {
          for (NamedEntity ne : crfNS.getNeList()) {
            checkAndAdd(neiList, new NEInfo(ne, NEInfo.FALSE_POSITIVE, false));
          }
        }
      }
      // Every gold entity counts toward numGood here, whether or not a duplicate entry was
      // rejected by checkAndAdd.
      numGood += gsNS.getNeList().size();
      for (NEInfo nei : neiList) {
        if (nei.type == NEInfo.CORRECT) {
          numCorrect++;
        } else if (nei.type == NEInfo.FALSE_POSITIVE) {
          numFP++;
        } else if (nei.type == NEInfo.FALSE_NEGATIVE) {
          numFN++;
        } else if (nei.type == NEInfo.OVERLAP) {
          numOverlap++;
        }
        updateClassificationResult(nei);
      }

      // order neiList
      Collections.sort(neiList, new Comparator<NEInfo>() {
        @Override
        public int compare(NEInfo nei1, NEInfo nei2) {
          return nei1.ne.getStartIdx() - nei2.ne.getStartIdx();
        }
      });
      return prepAnnotatedSentence(neiList, gsNS.getSentence(), sentenceNo);
    } else if (gsNS.getNeList() == null && crfNS.getNeList() != null) {
      // prepare crfNE as False Positive
      crfNS.orderNamedEntities();
      // Only the tagged side has entities, so every one is a false positive. Counters move only
      // when checkAndAdd accepts the entry.
      List<NEInfo> neiList = new ArrayList<NEInfo>(crfNS.getNeList().size());
      for (NamedEntity ne : crfNS.getNeList()) {
        NEInfo nei = new NEInfo(ne, NEInfo.FALSE_POSITIVE, false);
        if (checkAndAdd(neiList, nei)) {
          numFP++;
          updateClassificationResult(nei);
        }
      }
      return prepAnnotatedSentence(neiList, gsNS.getSentence(), sentenceNo);
    } else if (gsNS.getNeList() != null && crfNS.getNeList() == null) {
      // prepare gsNE as False Negative
      gsNS.orderNamedEntities();
      // Only the gold side has entities, so each is a false negative and all of them count as gold
      // entities.
      numGood += gsNS.getNeList().size();
      List<NEInfo> neiList = new ArrayList<NEInfo>(gsNS.getNeList().size());
      for (NamedEntity ne : gsNS.getNeList()) {
        NEInfo nei = new NEInfo(ne, NEInfo.FALSE_NEGATIVE, true);
        if (checkAndAdd(neiList, nei)) {
          numFN++;
          updateClassificationResult(nei);
        }
      }
      return prepAnnotatedSentence(neiList, gsNS.getSentence(), sentenceNo);
    } else {
      // can't reach here
      throw new RuntimeException("Should not be reached!");
    }
  }
  
  /**
   * Rejects an entry whose NamedEntity is the same object, compared by reference and not by span,
   * as one already listed. It returns whether the entry was added, so callers can keep their
   * counts in step.
   */
  protected boolean checkAndAdd(List<NEInfo> neiList, NEInfo theNei) {
    for (NEInfo nei : neiList) {
      if (nei.ne == theNei.ne) {
        return false;
      }
    }
    neiList.add(theNei);
    return true;
  }
  
  /**
   * Routes the entry to its type's accumulator. An entity type outside the constructor's list
   * stops the run with a RuntimeException.
   */
  protected void updateClassificationResult(NEInfo nei) {
    ClassificationResult cr = crMap.get(nei.ne.getType());
    if (cr == null) {
      throw new RuntimeException("Not a recognized named entity type:" +nei.ne.getType());
    }
    cr.addNEInfo(nei);
  }
  
  /**
   * Expects neiList to be non-empty and sorted by start index. It copies the text before the first
   * entity, then emits one span per entity and the gap text between spans. offset tracks how far
   * the sentence has been written.
   */
  protected String prepAnnotatedSentence(List<NEInfo> neiList, String sentence, int sentenceNo) {
    StringBuilder buf = new StringBuilder();

    NEInfo nei = neiList.get(0);
    buf.append(sentence.substring(0, nei.ne.getStartIdx()));
    int i = 0, offset = nei.ne.getStartIdx();
    while (i < neiList.size()) {
      nei = neiList.get(i);
      // Skips entries that end at or before offset, meaning their text was already written as part
      // of an overlapping pair.
      if (offset >= nei.ne.getEndIdx()) {
        i++;
        continue;
      }
      if ((i + 1) < neiList.size()) {
        NEInfo nextNEI = neiList.get(i + 1);
        // Two neighbours that overlap are drawn together as split spans, using whichever one is
        // gold as the reference. Both entries are then consumed; a third overlapping entry is not
        // merged.
        if (overlaps(nei, nextNEI)) {
          NamedEntity gsNE, other;
          if (nei.golden) {
            gsNE = nei.ne;
            other = nextNEI.ne;
          } else {
            gsNE = nextNEI.ne;
            other = nei.ne;
          }
          prepOverlapAnnotation(gsNE, other, buf, sentence);

          // can't assume other NE's don't overlap, so this needs to be more
          // sophisticated when other NEs are skipped, hopefully this is unlikely
          int endIdx = gsNE.getEndIdx() > other.getEndIdx() ? gsNE.getEndIdx() : other.getEndIdx();
          offset = prepBetweenNamedEntities(neiList, sentence, buf, i + 1, endIdx, sentenceNo);
          i += 2;
          continue;
        }
      }
      String fgColor = colorMap.get(nei.ne.getType());
      String bgColor = bgColorMap.get(nei.ne.getType());
      buf.append(" <span style=' color: ").append(fgColor)
          .append("; background-color: ");
      buf.append(bgColor).append(";");
      // Tagged entities are italic and correct entries are underlined, so the style shows both the
      // source and the result.
      if (!nei.golden) {
        buf.append(" font-style: italic; ");
      }
      if (nei.type == NEInfo.CORRECT) {
        buf.append(" text-decoration:underline;");
      }
      int startIdx = nei.ne.getStartIdx(), endIdx = nei.ne.getEndIdx();
      buf.append("'>").append(sentence.substring(startIdx, endIdx));
      buf.append("</span> ");
      offset = prepBetweenNamedEntities(neiList, sentence, buf, i, endIdx, sentenceNo);
      i++;
    } // while
    return buf.toString();
  }
  
  /**
   * Writes the text between an entity ending at endIdx and the entry at i+1, returning the new
   * write offset. If the next entry starts at or before endIdx, nothing is written, the sentence
   * number is logged and endIdx is returned. After the last entry it writes the rest of the
   * sentence and returns its length.
   */
  private int prepBetweenNamedEntities(List<NEInfo> neiList, String sentence,
      StringBuilder buf, int i, int endIdx, int sentenceNo) {
    if ((i + 1) < neiList.size()) {
      NEInfo nei = neiList.get(i + 1);
      int newStartIdx = nei.ne.getStartIdx();
      if (endIdx < newStartIdx) {
        buf.append(' ').append(sentence.substring(endIdx, newStartIdx));
        return newStartIdx;
      } else {
        System.out.println("Sentence No: " + sentenceNo + "  - " + nei.ne);
        return endIdx;
      }
    } else {
      buf.append(' ').append(sentence.substring(endIdx));
      return sentence.length();
    }
  }

  protected boolean overlaps(NEInfo nei1, NEInfo nei2) {
    return SRLUtils.overlaps(nei1.ne.getStartIdx(), nei1.ne.getEndIdx(), nei2.ne.getStartIdx(),
        nei2.ne.getEndIdx());
  }
  
  /**
   * Splits two overlapping spans into adjacent pieces. For gold [0,10) and tagged [5,15): gold
   * 0–5, italic tagged 5–10, underlined if the types match, then italic tagged 10–15. In the other
   * branch, with tagged [0,8) and gold [3,12): tagged 0–3, gold 3–8, then gold 8–12.
   */
  protected void prepOverlapAnnotation(NamedEntity gsNE, NamedEntity other, StringBuilder buf,
      String sentence) {
    if (gsNE.getStartIdx() < other.getStartIdx()) {
      String fgColor = colorMap.get(gsNE.getType());
      String bgColor = bgColorMap.get(gsNE.getType());
      buf.append(" <span style=' color: ").append(fgColor)
          .append("; background-color: ");
      buf.append(bgColor).append(";'>");

      buf.append(sentence.substring(gsNE.getStartIdx(), other.getStartIdx()));
      buf.append("</span>");

      fgColor = colorMap.get(other.getType());
      bgColor = bgColorMap.get(other.getType());
      buf.append(" <span style=' color: ").append(fgColor)
      .append("; background-color: ");
      buf.append(bgColor).append("; font-style: italic; ");
      if (gsNE.getType().equalsIgnoreCase(other.getType())) {
        buf.append(" text-decoration:underline;");
      }
      buf.append("'>");
      buf.append(sentence.substring(other.getStartIdx(), gsNE.getEndIdx()));
      buf.append("</span>");
      
      if (other.getEndIdx() > gsNE.getEndIdx()) {
        fgColor = colorMap.get(other.getType());
        bgColor = bgColorMap.get(other.getType());
        buf.append(" <span style=' color: ").append(fgColor)
        .append("; background-color: ");
        buf.append(bgColor).append("; font-style: italic;'>");
        buf.append(sentence.substring(gsNE.getEndIdx(), other.getEndIdx()));
        buf.append("</span>");
      }
    } else {
      String fgColor = colorMap.get(other.getType());
      String bgColor = bgColorMap.get(other.getType());
      buf.append(" <span style=' color: ").append(fgColor)
      .append("; background-color: ");
      buf.append(bgColor).append(";'>");
      
      buf.append(sentence.substring(other.getStartIdx(), gsNE.getStartIdx()));
      buf.append("</span>");

      fgColor = colorMap.get(gsNE.getType());
      bgColor = bgColorMap.get(gsNE.getType());
      buf.append(" <span style=' color: ").append(fgColor)
      .append("; background-color: ");
      buf.append(bgColor).append(";");
      if (gsNE.getType().equalsIgnoreCase(other.getType())) {
        buf.append(" text-decoration:underline;");
      }
      buf.append("'>");
      buf.append(sentence.substring(gsNE.getStartIdx(), other.getEndIdx()));
      buf.append("</span>");
      if (gsNE.getEndIdx() > other.getEndIdx()) {
        fgColor = colorMap.get(gsNE.getType());
        bgColor = bgColorMap.get(gsNE.getType());
        buf.append(" <span style=' color: ").append(fgColor)
        .append("; background-color: ");
        buf.append(bgColor).append(";'>");
        buf.append(sentence.substring(other.getEndIdx(), gsNE.getEndIdx()));
        buf.append("</span>");
      }
    }
  }

  /**
   * One entity together with its verdict. golden is true for entries taken from the gold standard
   * and false for entries from the tagger.
   */
  public static class NEInfo {
    NamedEntity ne;
    int type; // 1 correct, 2 FP, 3 FN, 4 overlap
    boolean golden = false;
    public static final int CORRECT = 1;
    public static final int FALSE_POSITIVE = 2;
    public static final int FALSE_NEGATIVE = 3;
    public static final int OVERLAP = 4;

    public NEInfo(NamedEntity ne, int type, boolean golden) {
      this.ne = ne;
      this.type = type;
      this.golden = golden;
    }
  }
  
  /**
   * Reads one line from each file in step, so the two files must list the same sentences in the
   * same order. If the sentence texts differ, both lines are still consumed and null is returned,
   * so the pair is skipped. null is also returned once the gold file is exhausted.
   */
  public NERSentence[] getMatchingPair() {
    if (gsIterator.hasNext()) {
      String gsLine = (String) gsIterator.next();
      String crfLine = (String) crfIterator.next();

      NERSentence gsNS = NERSentence.fromIOB(gsLine);
      NERSentence crfNS = NERSentence.fromIOB(crfLine);
      if (gsNS.getSentence().equals(crfNS.getSentence())) {
        return new NERSentence[] { gsNS, crfNS };
      } else {
        System.out.println("Mismatch:\nGS:" + gsNS.getSentence() + "\nCRF:"
            + crfNS.getSentence());
        return null;
      }

    } else {
      return null;
    }
  }
  
  /**
   * Per-type counts of gold entities and of correct, false-positive and false-negative entries.
   * precision, recall and F1 are filled in only by calcStats.
   */
  static class ClassificationResult {
    String entityType;
    int numNEs = 0, numCorrect = 0, numFP = 0, numFN = 0;
    double precision, recall, F1;

    public ClassificationResult(String entityType) {
      this.entityType = entityType;
    }

    /**
     * Only entries of this accumulator's own type are counted. OVERLAP entries change nothing
     * except numNEs when they are golden.
     */
    public void addNEInfo(NEInfo nei) {
      if (nei.ne.getType().equals(entityType)) {
        if (nei.golden) {
          numNEs++;
        }
        if (nei.type == NEInfo.CORRECT) {
          numCorrect++;
        }
        if (nei.type == NEInfo.FALSE_POSITIVE) {
          numFP++;
        }
        if (nei.type == NEInfo.FALSE_NEGATIVE) {
          numFN++;
        }
      }
    }
    
    /**
     * Integer counts are cast before division, so a zero denominator gives NaN rather than an
     * exception. For example, 3 correct and 1 FP give precision 0.75.
     */
    public void calcStats() {
      precision = (double) numCorrect / (numCorrect + numFP);
      recall = (double) numCorrect / (numCorrect + numFN);
      F1 = (2 * precision * recall) / (precision + recall);
    }
    
    /**
     * Recomputes the statistics before formatting, so the row reflects all counts added so far.
     */
    public String getSummaryRow() {
      calcStats();
      StringBuilder buf = new StringBuilder();
      buf.append("<tr>");
      buf.append("<td>").append(entityType).append("</td>");
      buf.append("<td>").append(precision).append("</td>");
      buf.append("<td>").append(recall).append("</td>");
      buf.append("<td>").append(F1).append("</td>");
      buf.append("<td>").append(numCorrect).append(",FP=").append(numFP).append(",FN=").append(
          numFN).append("</td>");

      buf.append("</tr>");
      return buf.toString();
    }
  }

  /**
   * Scores the default files with Latin-1 encoding. The finally block closes the iterators even
   * when report generation fails.
   */
  public static void main(String[] args) throws Exception {
  	NERClassificationResultManager man = null;
  	try {
  	man = new NERClassificationResultManager(CharSetEncoding.LATIN1);
  	man.prepHTMLReport();
  	}
  	finally {
  		if (man != null) {
  			man.shutdown();
  		}
  	}

  }

}

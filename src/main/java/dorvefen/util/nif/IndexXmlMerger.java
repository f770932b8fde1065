/*
 * Merges the named-entity annotations of a second index XML file into a first one and saves the
 * first file's documents, enriched, as a new index file. Documents are paired by PMID and
 * sentences by their text plus their position in the document. When both sides annotate a
 * sentence, entities are deduplicated by span, and the second file's entity wins on equal spans.
 * main reads the three paths from required command-line options.
 */
package dorvefen.util.nif;

import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.NEInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.util.GenUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.jdom.Comment;

public class IndexXmlMerger {
  private String firstIdxXmlFile;
  private String secondIdxXmlFile;

  public IndexXmlMerger(String firstIdxXmlFile, String secondIdxXmlFile) {
    this.firstIdxXmlFile = firstIdxXmlFile;
    this.secondIdxXmlFile = secondIdxXmlFile;
  }

  /**
   * Merges the named entities of the documents of the second index xml file into the matching
   * documents (by PMID) of the first one and saves the result.
   *
   * @param outXmlFile the merged index xml file to create
   */
  public void merge(String outXmlFile) throws Exception {
    FileInfo firstFI = new FileInfo(firstIdxXmlFile);
    FileInfo secondFI = new FileInfo(secondIdxXmlFile);
    FileInfo mergeFI = firstFI.getDiList().size() > secondFI.getDiList().size() ? firstFI : secondFI;
    // Overrides the size-based choice above, so the first file is always the one merged into and
    // saved.
    mergeFI = firstFI;
    FileInfo otherFI = mergeFI == firstFI ? secondFI : firstFI;
    // A PMID that repeats in the other file keeps only its last document.
    Map<String, DocumentInfo> otherMap = new HashMap<String, DocumentInfo>();
    for (DocumentInfo di : otherFI.getDiList()) {
      otherMap.put(di.getPMID(), di);
    }
    Set<String> seenOtherSet = new HashSet<String>();
    for (DocumentInfo di : mergeFI.getDiList()) {
      DocumentInfo otherDI = otherMap.get(di.getPMID());
      // First-file documents without a PMID match are saved unchanged. Second-file documents
      // absent from the first are dropped from the output.
      if (otherDI != null) {
        seenOtherSet.add(otherDI.getPMID());
        mergeDocuments(di, otherDI);
      }
    }
    // The creator comment names this class and is written into the saved XML.
    Comment comment = new Comment(GenUtils.prepCreatorComment(IndexXmlMerger.class.getName()));
    mergeFI.saveAsXML(outXmlFile, comment);
  }

  /**
   * Sentences are keyed as text + " :" + position. For example, the third sentence "Foo." gives
   * "Foo. :2", so a sentence only matches the same text at the same index. One inserted or removed
   * sentence shifts every later key. Entities are added to di in place, and the same object is
   * returned.
   */
  DocumentInfo mergeDocuments(DocumentInfo di, DocumentInfo otherDI) {
    Map<String, SentenceInfo> otherSIMap = new HashMap<String, SentenceInfo>();
    Set<String> seenOtherSet = new HashSet<String>();
    int idx = 0;
    for (SentenceInfo si : otherDI.getSiList()) {
      String text = si.getText().getText() + " :" + idx;
      if (!otherSIMap.containsKey(text)) {
        otherSIMap.put(text, si);
      } else {
        System.out.println("Already contains sentence:" + text);
      }
      idx++;
    }
    idx = 0;
    for (SentenceInfo si : di.getSiList()) {
      String key = si.getText().getText() + " :" + idx;
      SentenceInfo otherSI = otherSIMap.get(key);
      if (otherSI != null) {
        seenOtherSet.add(key);
        // An unannotated sentence simply takes all of the other sentence's entities.
        if (isEmpty(si.getNeList())) {
          if (!isEmpty(otherSI.getNeList())) {
            for (NEInfo ne : otherSI.getNeList()) {
              si.addNEInfo(ne);
            }
          }
        } else {
          if (!isEmpty(otherSI.getNeList())) {
            // Keyed by start:end; the other sentence's entities go in second, so on an equal span
            // they replace the existing one. The merged list is then ordered by getStartIdx.
            Map<String, NEInfo> mergeMap = new HashMap<String, NEInfo>();
            for (NEInfo ne : si.getNeList()) {
              String key2 = prepNEKey(ne);
              mergeMap.put(key2, ne);
            }
            for (NEInfo ne : otherSI.getNeList()) {
              String key2 = prepNEKey(ne);
              mergeMap.put(key2, ne);
            }
            List<NEInfo> mergedNEList = new ArrayList<NEInfo>(mergeMap.values());
            Collections.sort(mergedNEList, new Comparator<NEInfo>() {
              public int compare(NEInfo n1, NEInfo n2) {
                return n1.getStartIdx() - n2.getStartIdx();
              }
            });
            // The sentence's entity list is replaced by the merged, sorted list. If only the other
            // sentence is empty, nothing changes.
            si.getNeList().clear();
            for (NEInfo ne : mergedNEList) {
              si.addNEInfo(ne);
            }
          }
        }
      }
      idx++;
    }
    // A diagnostic only: it prints the matched keys when some of the other document's sentences
    // found no partner.
    if (seenOtherSet.size() != otherDI.getSiList().size()) {
      System.out.println(seenOtherSet);
    }
    return di;
  }

  /**
   * Example: start 5 and end 12 give the key "5:12".
   */
  public static String prepNEKey(NEInfo ne) {
    StringBuilder sb = new StringBuilder();
    sb.append(ne.getStart()).append(':').append(ne.getEnd());
    return sb.toString();
  }

  public static <T> boolean isEmpty(List<T> list) {
    return list == null || list.isEmpty();
  }

  /**
   * Prints the option help and exits the JVM with status 1.
   */
  public static void usage(Options options) {
    HelpFormatter formatter = new HelpFormatter();
    formatter.printHelp("IndexXmlMerger", options);
    System.exit(1);
  }

  public static void main(String[] args) throws Exception {
    // These defaults are replaced further down by the values of the -f, -s and -m options.
    String homeDir = System.getProperty("user.home");
    String firstXmlFile = homeDir + "/elsevier_idx.xml";
    String secondXmlFile = homeDir + "/elsevier_idx2.xml";
    String mergedXmlFile = homeDir + "/elsevier_idx_merged1.xml";
    firstXmlFile = homeDir + "/elsevier_idx.xml";
    secondXmlFile = homeDir + "/elsevier_idx_merged1.xml";
    mergedXmlFile = homeDir + "/elsevier_idx_merged.xml";
    Option help = new Option("h", "print this message");
    // All three file options are required, so parse throws when any is missing and usage exits.
    Option ffOption = Option.builder("f").argName("idx-xml-file").hasArg().desc("the first index xml file to merge").required().build();
    Option sfOption = Option.builder("s").argName("idx-xml-file").hasArg().desc("the second index xml file to merge").required().build();
    Option mfOption = Option.builder("m").argName("idx-xml-file").hasArg().desc("the merged index xml file to create").required().build();
    Options options = new Options();
    options.addOption(help);
    options.addOption(ffOption);
    options.addOption(sfOption);
    options.addOption(mfOption);
    CommandLineParser cli = new DefaultParser();
    CommandLine line = null;
    try {
      line = cli.parse(options, args);
    } catch (Exception x) {
      System.err.println(x.getMessage());
      usage(options);
    }

    // Because -f, -s and -m are required, "-h" given alone already fails parsing, and the help is
    // printed through the catch above.
    if (line.hasOption("h")) {
      usage(options);
    }
    firstXmlFile = line.getOptionValue("f");
    secondXmlFile = line.getOptionValue("s");
    mergedXmlFile = line.getOptionValue("m");
    IndexXmlMerger merger = new IndexXmlMerger(firstXmlFile, secondXmlFile);
    merger.merge(mergedXmlFile);
  }
}

/*
 * Turns a sentence index whose named entities are already tagged into antibody records, and writes
 * those records back into the index. The constructor loads the index and prepares the head word
 * determiner, lemmanizer and antibody registry. handle walks every sentence that holds an
 * "antibody" NE and calls handleSentence. handleSentence aligns the parse tree with the sentence
 * text, ties NEs to parse nodes, splits coordinated antibody phrases and attaches the other NEs as
 * attributes. The semantic frame path runs only when exactly one vendor NE is present.
 * prepareIdxXmlFile takes handle's records, rewrites the same in-memory index and saves it, so
 * handle must run first and shutdown last.
 */
package dorvefen.util.nif.ner;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.HeadWordDeterminer;
import dorvefen.nlp.common.Node;
import dorvefen.nlp.common.ParseTreeManager;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.NEInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.common.util.SRLUtils;
import dorvefen.nlp.common.util.TagSetUtils;
import dorvefen.nlp.morph.Lemmanizer;
import dorvefen.nlp.morph.TermMorphRecord;
import dorvefen.nlp.tools.sentence.MatchToken;
import dorvefen.nlp.tools.sentence.PTTokenInfo;
import dorvefen.nlp.tools.sentence.ParseTree2SentenceTokenAligner;
import dorvefen.nlp.tools.sentence.TokenInfo;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.nif.ner.Utils.FrameInstance;
import dorvefen.util.nif.ner.Utils.NodeWrapper;
import dorvefen.util.nif.ner.Utils.SemRole;
import dorvefen.util.nif.ner.Utils.SemRoleLabel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Comment;

/**
 * This class handles post processing of NER output to prepare base information extraction
 * frames related to antibodies.
 */
public class AntiBodyIERecordManager {
  /**
   * Shared by handle and prepareIdxXmlFile; prepareIdxXmlFile clears and replaces NEs in place and
   * may drop sentences, so handle must not be run again on the same object after it.
   */
  private FileInfo theFI;
  HeadWordDeterminer hwd = new HeadWordDeterminer();
  Lemmanizer lemmanizer = null;
  /**
   * Defaults to true and is passed unchanged to Utils.findCoordinatedNPs and
   * Utils.extractAllCandidates.
   */
  boolean firstLevelOnly = true;
  AntibodyLookupRegistry registry;

  /**
   * The path is adjusted through FileUtils and then loaded as UTF-8; the head word determiner is
   * initialized here because candidate extraction uses it.
   */
  public AntiBodyIERecordManager(String idxXmlFile) throws Exception {
    idxXmlFile = FileUtils.adjustPath(idxXmlFile);
    theFI = new FileInfo(idxXmlFile, CharSetEncoding.UTF8);
    hwd = new HeadWordDeterminer();
    hwd.initialize();
    lemmanizer = SRLUtils.prepLemmanizer();
    registry = AntibodyLookupRegistry.getInstance();
  }

  /**
   * Releases the lemmanizer that the constructor created; call it once no more sentences will be
   * processed.
   */
  public void shutdown() {
    if (lemmanizer != null)
      lemmanizer.shutdown();
  }


  public boolean isFirstLevelOnly() {
    return firstLevelOnly;
  }

  public void setFirstLevelOnly(boolean firstLevelOnly) {
    this.firstLevelOnly = firstLevelOnly;
  }

  /**
   * handleSentence appends to the shared list. The printed NE total counts antibody NEs, not
   * records, so the two printed numbers can differ: two NEs that map to the same parse node give
   * no record at all.
   */
  public List<AntibodyRec> handle() throws Exception {
    List<AntibodyRec> antibodyRecList = new ArrayList<AntibodyRec>();
    int totAntibodyNECount = 0;
    for (DocumentInfo di : theFI.getDiList()) {
      for (SentenceInfo si : di.getSiList()) {
        if (si.hasNamedEntities()) {
          boolean hasAntibody = hasAntibody(si);
          if (hasAntibody) {
            handleSentence(si, antibodyRecList);
            System.out.println(GenUtils.formatText(si.getText().getText(), 100));
            totAntibodyNECount += getAntibodyCount(si);
          }
        }
      }
    }
    System.out.println("Antibody Records");
    System.out.println("================");
    for (AntibodyRec ar : antibodyRecList)
      System.out.println(ar);
    System.out.println("# antibody recs:" + antibodyRecList.size() + " totAntibodyNECount:" + totAntibodyNECount);
    return antibodyRecList;
  }

  /**
   * Records are grouped by getKey, which has to equal GenUtils.prepKey of their sentence. A
   * sentence with no records loses its NEs and is removed when skipNoARRecSentences is set. A
   * sentence with records gets only the NEs those records add, plus one base IE frame per record.
   * The whole index is then saved with a creator comment.
   */
  public void prepareIdxXmlFile(String outXmlFile, List<AntibodyRec> antibodyRecList, boolean skipNoARRecSentences) throws Exception {
    Map<String, List<AntibodyRec>> map = new HashMap<String, List<AntibodyRec>>(11);
    for (AntibodyRec rec : antibodyRecList) {
      String key = rec.getKey();
      List<AntibodyRec> list = map.get(key);
      if (list == null) {
        list = new ArrayList<AntibodyRec>(1);
        map.put(key, list);
      }
      list.add(rec);
    }
    for (DocumentInfo di : theFI.getDiList()) {
      Iterator<SentenceInfo> iter = di.getSiList().iterator();
      while (iter.hasNext()) {
        SentenceInfo si = iter.next();
        String key = GenUtils.prepKey(si);
        if (!map.containsKey(key)) {
          if (si.hasNamedEntities()) {
            si.clearNEs();
          }
          if (skipNoARRecSentences)
            iter.remove();
          continue;
        }
        List<AntibodyRec> list = map.get(key);
        // Clearing first keeps the original tagger NEs from surviving beside the ones the records
        // add.
        si.clearNEs();
        for (AntibodyRec rec : list) {
          rec.addNEs(si);
          si.addBaseIEFrameInfo(rec.toBaseIEFrameInfo());
        }
        // Records add NEs in record order, not text order, so they are sorted again here.
        si.orderNamedEntities();
      }
    }
    Comment comment = new Comment(GenUtils.prepCreatorComment(AntiBodyIERecordManager.class.getName()));
    theFI.saveAsXML(outXmlFile, comment, CharSetEncoding.UTF8);
    System.out.println("saved " + outXmlFile);
  }

  /**
   * Stops at the first match; the type comparison is exact and case-sensitive.
   */
  protected boolean hasAntibody(SentenceInfo si) {
    boolean hasAntibody = false;
    for (NEInfo ne : si.getNeList())
      if (ne.getType().equals("antibody")) {
        hasAntibody = true;
        break;
      }
    return hasAntibody;
  }

  public static int getAntibodyCount(SentenceInfo si) {
    int count = 0;
    for (NEInfo ne : si.getNeList())
      if (ne.getType().equals("antibody"))
        count++;
    return count;
  }

  /**
   * Returns a new list in getNeList order; it is empty when no NE has the type.
   */
  public static List<NEInfo> getAllNEsOfType(SentenceInfo si, String neType) {
    List<NEInfo> selectedList = new ArrayList<NEInfo>(1);
    for (NEInfo nei : si.getNeList())
      if (nei.getType().equals(neType))
        selectedList.add(nei);
    return selectedList;
  }

  /**
   * Returns null when there is no verb, no usable verb, an empty frame, no theme overlap, a failed
   * alignment or no candidates. It reads vendorList.get(0) and anList.get(0), so callers must
   * supply at least one vendor and one antibody NE: handleSentence calls it only with exactly one
   * vendor, and handle only for sentences that have an antibody.
   */
  protected List<AntibodyRec> extractAntibodiesUsingSemFrame(SentenceInfo si, Node rootNode, String key) throws Exception {
    List<NEInfo> anList = getAllNEsOfType(si, "antibody");
    List<NEInfo> vendorList = getAllNEsOfType(si, "vendor");
    List<Node> verbNodeList = new ArrayList<Node>(2);
    SRLUtils.findVerbs(rootNode, verbNodeList);
    if (verbNodeList.isEmpty())
      return null;
    boolean onlyBe = false;
    Node verbNode = null;
    // A lone verb is used even if its lemma is "be"; onlyBe then forces the frame branch below.
    if (verbNodeList.size() == 1) {
      Node vn = verbNodeList.get(0);
      TermMorphRecord tmr = lemmanizer.getInfinitive(vn.getToken().toLowerCase());
      if (tmr != null && tmr.getBaseWord().equals("be")) {
        onlyBe = true;
      }
      verbNode = vn;
    }
    outer:
    {
      // With several verbs, the first whose lemma is not "be" is chosen; for verbs [is, used] that
      // is "used". If every verb is "be", verbNode stays null.
      if (verbNode == null) {
        for (Node vn : verbNodeList) {
          TermMorphRecord tmr = lemmanizer.getInfinitive(vn.getToken().toLowerCase());
          if (tmr != null && !tmr.getBaseWord().equals("be")) {
            verbNode = vn;
            break outer;
          }
        }
      }
    }
    if (verbNode == null) {
      System.err.println("Cannot find a verb node in sentence " + GenUtils.formatText(si.getText().getText(), 80));
      return null;
    }
    // The same parse type is used for every tokenization in this class; parse tree and sentence
    // tokens must be produced alike for alignment to work.
    int parseType = 1;
    List<PTTokenInfo> pttList = ParseTree2SentenceTokenAligner.toTokens(rootNode, parseType);
    String sentence = si.getText().getText();

    // Only be-sentences and passive sentences are examined; active sentences with another verb
    // fall through to the final null.
    if (onlyBe || SRLUtils.isPassiveVoice(verbNode, lemmanizer)) {
      System.out.println("passive " + verbNode);
      FrameInstance fi = Utils.prepSemFrame(verbNode, true);
      if (fi.getSemRoles().isEmpty())
        return null;
      SemRole source = fi.findSemRole(SemRoleLabel.SOURCE);
      boolean vendorMatch = false;
      if (source != null) {
        // When the single vendor overlaps the SOURCE role, every candidate record built below gets
        // that vendor as an attribute.
        if (Utils.overlapsSemRole(rootNode, sentence, vendorList.get(0), source)) {
          System.out.println("vendor matches source semantic role");
          vendorMatch = true;
        }
      }
      SemRole theme = fi.findSemRole(Utils.SemRoleLabel.THEME);
      if (theme != null) {
        // Only the first antibody NE is tested against the THEME role; candidates come from its
        // matching parse node.
        if (Utils.overlapsSemRole(rootNode, sentence, anList.get(0), theme)) {
          System.out.println("An antibody matches theme semantic role:" + theme.getNode());
          NodeWrapper nw = findMatchingPTNode(rootNode, sentence, anList.get(0));
          List<MatchToken> mtList = getMatchTokenList(sentence, parseType, pttList);
          if (mtList == null) {
            System.err.println("Cannot align parse tree to the corresponding sentence. Skipping sentence.\n" + GenUtils.formatText(sentence, 80));
            return null;
          }
          // Every candidate becomes a record whose span comes from its aligned node; a split node,
          // when present, is stored separately through setSplitPart.
          List<Utils.EntityNode> candidates = Utils.extractAllCandidates(nw, hwd, firstLevelOnly);
          if (!candidates.isEmpty()) {
            List<AntibodyRec> arList = new ArrayList<AntibodyRec>(candidates.size());
            for (Utils.EntityNode candidate : candidates) {
              NodeWrapper nw2 = Utils.createNodeWrapper(pttList, mtList, candidate.getNode());
              NodeWrapper splitNW = null;
              if (candidate.getSplitNode() != null) {
                splitNW = Utils.createNodeWrapper(pttList, mtList, candidate.getSplitNode());
              }
              String neStr = candidate.getMatchingText(nw2, splitNW, sentence);
              // Offsets go in through getStart and getEnd here, while the coordination records in
              // handleSentence pass the string form of getStartIdx and getEndIdx.
              AntibodyRec ar = new AntibodyRec(neStr, new NEInfo("antibody", nw2.getStart(), nw2.getEnd(), "machine"), key);
              if (splitNW != null)
                ar.setSplitPart(splitNW.getStartIdx(), splitNW.getEndIdx());
              arList.add(ar);
              if (vendorMatch) {
                NEInfo vendor = vendorList.get(0);
                neStr = sentence.substring(vendor.getStartIdx(), vendor.getEndIdx());
                ar.setAttribute("vendor", neStr, vendor);
              }
            }
            return arList;
          }
        }
      }
    }
    return null;
  }

  /**
   * Semantic frame records come first when there is exactly one vendor. Other NEs are then mapped
   * to parse nodes as attribute candidates, and antibody NEs are grouped by node. A group with one
   * NE yields coordination records or a single record. Records reach the output list only at the
   * end, so an alignment failure returns early and also discards the frame records gathered above.
   */
  void handleSentence(SentenceInfo si, List<AntibodyRec> antibodyRecList) throws Exception {
    String key = GenUtils.prepKey(si);
    System.out.println("Sentence:" + si.getSentIdx());
    Node rootNode = ParseTreeManager.asParseTree(si.getPt().getText());
    String sentence = si.getText().getText();
    List<NEInfo> anList = getAllNEsOfType(si, "antibody");
    // Everything except the antibody NEs, vendors included; these are the only NEs that can become
    // attributes.
    List<NEInfo> othersList = Utils.bagDifference(si.getNeList(), anList);
    List<NEInfo> vendorList = getAllNEsOfType(si, "vendor");
    List<AntibodyRec> sentenceAntibodyRecList = new ArrayList<AntibodyRec>(5);
    if (vendorList.size() == 1) {
      List<AntibodyRec> arList = extractAntibodiesUsingSemFrame(si, rootNode, key);
      if (arList != null)
        sentenceAntibodyRecList.addAll(arList);
    }

    System.out.println("Others\n----------");
    // NEs that map to no parse node are left out here and can never become attributes.
    Map<NodeWrapper, NEInfo> attrNodeMap = new HashMap<NodeWrapper, NEInfo>();
    for (NEInfo nei : othersList) {
      NodeWrapper nw = findMatchingPTNode(rootNode, sentence, nei);
      if (nw != null)
        attrNodeMap.put(nw, nei);
    }
    // Insertion order keeps the nodes, and so the records, in the order of the first antibody NE
    // seen on each node.
    Map<Node, PTNodeNEWrapper> map = new LinkedHashMap<Node, PTNodeNEWrapper>(7);
    int parseType = 1;
    List<PTTokenInfo> pttList = ParseTree2SentenceTokenAligner.toTokens(rootNode, parseType);
    List<MatchToken> mtList = getMatchTokenList(sentence, parseType, pttList);
    if (mtList == null) {
      System.err.println("Cannot align parse tree to the corresponding sentence. Skipping sentence:" + key);
      return;
    }
    for (NEInfo nei : anList) {
      NodeWrapper nw = findMatchingPTNode(rootNode, sentence, nei);
      if (nw != null) {
        PTNodeNEWrapper pnnw = map.get(nw.getNode());
        if (pnnw == null) {
          pnnw = new PTNodeNEWrapper(nw);
          map.put(nw.getNode(), pnnw);
          pnnw.addNEI(nei);
        } else {
          // A later NE on the same node is grouped only if it lies inside the node's span;
          // otherwise it is ignored.
          if (nw.contains(nei.getStartIdx(), nei.getEndIdx())) {
            pnnw.addNEI(nei);
          }
        }
      } else {
        System.out.println("No match for " + nei);
      }
    }
    for (PTNodeNEWrapper pnnw : map.values()) {
      // Nodes that cover two or more antibody NEs are skipped and produce no record.
      if (pnnw.neiList.size() > 1) {
        System.out.println("++++");
        continue;
      } else {
        NEInfo nei = pnnw.neiList.get(0);
        String neStr = sentence.substring(nei.getStartIdx(), nei.getEndIdx());

        // find coordinated NP subphrases
        NodeWrapper nw = pnnw.nodeWrapper;
        List<Node> npList = new ArrayList<Node>(3);
        Utils.findCoordinatedNPs(nw.getNode(), npList, firstLevelOnly);
        // For a coordinated NP such as "anti-X and anti-Y", each conjunct becomes its own record.
        // Conjuncts that the registry does not know as antibodies are dropped first; if none is
        // left, the NE gets one record of its own.
        filterCoordinatedList(npList);
        if (!npList.isEmpty()) { // handle coordination
          System.out.println("**** Coordinate phrases");
          Map<NodeWrapper, AntibodyRec> naMap = new LinkedHashMap<NodeWrapper, AntibodyRec>(7);
          for (Node np : npList) {
            // Each surviving conjunct gets its own span and record; attributes are then shared out
            // over the parent NP by addRecAttributesClosest.
            NodeWrapper nw2 = Utils.createNodeWrapper(pttList, mtList, np);
            neStr = sentence.substring(nw2.getStartIdx(), nw2.getEndIdx());
            AntibodyRec rec = new AntibodyRec(neStr, new NEInfo("antibody", String.valueOf(nw2.getStartIdx()), String.valueOf(nw2.getEndIdx()), "machine"), key);
            sentenceAntibodyRecList.add(rec);
            naMap.put(nw2, rec);
            System.out.println("\t" + np);
          }
          addRecAttributesClosest(sentence, attrNodeMap, nw, naMap);
          for (AntibodyRec rec : naMap.values())
            System.out.println(rec);
        } else {
          // Reuses a record already made for the same NE, for example by the frame path, so its
          // attributes gather on one record instead of a duplicate.
          AntibodyRec rec = findOrCreate(neStr, nei, key, sentenceAntibodyRecList);
          addRecAttributes(sentence, attrNodeMap, pnnw.nodeWrapper, rec);
        }
      }
    }
    if (!sentenceAntibodyRecList.isEmpty())
      antibodyRecList.addAll(sentenceAntibodyRecList);
    System.out.println("==================================\n");
  }

  /**
   * Removes, in place, every conjunct whose parse text the registry does not know as an antibody.
   */
  void filterCoordinatedList(List<Node> npList) {
    for (Iterator<Node> it = npList.iterator(); it.hasNext(); ) {
      Node np = it.next();
      String phrase = ParseTreeManager.parseTree2Sentence(np);
      if (registry.hasAntibody(phrase))
        System.out.println(">>>> " + phrase);
      else
        it.remove();
    }
  }

  /**
   * Tokenizes the raw sentence with the same parse type and aligns it with the parse tree tokens;
   * any Throwable from align is printed and gives null, which callers take as a reason to skip the
   * sentence.
   */
  List<MatchToken> getMatchTokenList(String sentence, int parseType, List<PTTokenInfo> pttList) throws IOException {
    List<TokenInfo> tiList = ParseTree2SentenceTokenAligner.toTokens(sentence, parseType);
    ParseTree2SentenceTokenAligner aligner = new ParseTree2SentenceTokenAligner(pttList, tiList);
    List<MatchToken> mtList = null;
    try {
      mtList = aligner.align();
    } catch (Throwable t) {
      t.printStackTrace();
      return null;
    }
    return mtList;
  }

  /**
   * Linear search with AntibodyRec.matches; a new record is appended to the given list, so the
   * caller's list grows as a side effect.
   */
  AntibodyRec findOrCreate(String neStr, NEInfo nei, String key, List<AntibodyRec> antibodyRecList) {
    for (AntibodyRec ar : antibodyRecList) {
      if (ar.matches(nei))
        return ar;
    }
    AntibodyRec ar = new AntibodyRec(neStr, nei, key);
    antibodyRecList.add(ar);
    return ar;
  }

  /**
   * An attribute is taken only if its node lies under the antibody's node and its span lies within
   * the antibody NE. For an antibody at 10–30, a vendor at 20–25 is taken and one at 25–35 is not.
   */
  public void addRecAttributes(String sentence, Map<NodeWrapper, NEInfo> attrNodeMap, NodeWrapper nodeWrapper, AntibodyRec rec) {
    Node node = nodeWrapper.getNode();
    NEInfo an = rec.getAntibodyNE();
    for (NodeWrapper nw : attrNodeMap.keySet()) {
      if (node.isParentOf(nw.getNode())) {
        NEInfo nei = attrNodeMap.get(nw);
        if (contains(an, nei)) {
          String value = sentence.substring(nei.getStartIdx(), nei.getEndIdx());
          rec.setAttribute(nei.getType(), value, nei);
        }
      }
    }
  }

  /**
   * Both ends are inclusive, so equal spans count as contained.
   */
  public static boolean contains(NEInfo container, NEInfo contained) {
    return container.getStartIdx() <= contained.getStartIdx() && container.getEndIdx() >= contained.getEndIdx();
  }

  /**
   * Counts how often each NE is added; NE identity rests on NEInfo's equals and hashCode.
   */
  public static class AssignmentStats {
    Map<NEInfo, Integer> map = new HashMap<NEInfo, Integer>(7);

    public void add(NEInfo ne) {
      Integer count = map.get(ne);
      if (count == null)
        map.put(ne, new Integer(1));
      else {
        map.put(ne, new Integer(count.intValue() + 1));
      }
    }
  }

  /**
   * An attribute under the coordinated parent goes to every conjunct whose node contains it, which
   * can be more than one. Otherwise it goes to the conjunct whose start index is nearest its own.
   * With conjuncts at 0 and 15 and an attribute at 12, the distances are 12 and 3, so the second
   * conjunct wins; ties keep the earlier conjunct because of the strict comparison.
   */
  public void addRecAttributesClosest(String sentence, Map<NodeWrapper, NEInfo> attrNodeMap, NodeWrapper parentNodeWrapper, Map<NodeWrapper, AntibodyRec> nwMap) {
    Node parentNode = parentNodeWrapper.getNode();
    for (NodeWrapper nw : attrNodeMap.keySet()) {
      if (parentNode.isParentOf(nw.getNode())) {
        boolean found = false;
        for (NodeWrapper nw2 : nwMap.keySet()) {
          AntibodyRec rec = nwMap.get(nw2);
          Node node = nw2.getNode();
          if (node.isParentOf(nw.getNode())) {
            NEInfo nei = attrNodeMap.get(nw);
            String value = sentence.substring(nei.getStartIdx(), nei.getEndIdx());
            rec.setAttribute(nei.getType(), value, nei);
            found = true;
          }
        }
        if (!found) { // assign to closest one
          NodeWrapper closestNW = null;
          for (NodeWrapper nw2 : nwMap.keySet()) {
            if (closestNW == null)
              closestNW = nw2;
            else {
              int dist1 = Math.abs(nw.getStartIdx() - closestNW.getStartIdx());
              int dist2 = Math.abs(nw.getStartIdx() - nw2.getStartIdx());
              if (dist2 < dist1)
                closestNW = nw2;
            }
          }
          AntibodyRec closestRec = nwMap.get(closestNW);
          NEInfo nei = attrNodeMap.get(nw);
          // closestRec is null when no conjunct exists, and the attribute is then dropped.
          if (closestRec != null && nei != null) {
            String value = sentence.substring(nei.getStartIdx(), nei.getEndIdx());
            closestRec.setAttribute(nei.getType(), value, nei);
          }
        }
      }
    }
  }

  /**
   * Walks depth-first, left to right, and returns the first node whose children are all noun
   * phrases, or null when there is none.
   */
  public static Node getLongestAllNP(Node np) {
    List<Node> list = new ArrayList<Node>(1);
    getLongestAllNP(np, list);
    return (list.isEmpty()) ? null : list.get(0);
  }

  public static void getLongestAllNP(Node np, List<Node> list) {
    // Leaves are rejected here, since an empty child list would otherwise pass the all-NP test.
    if (!np.hasChildren())
      return;
    boolean allNP = true;
    for (Node child : np.getChildren()) {
      if (!TagSetUtils.isNounPhrase(child.getTag())) {
        allNP = false;
        break;
      }
    }
    // A matching node's own descendants are not searched, so an outer match hides any inner one.
    if (allNP) {
      list.add(np);
    } else {
      for (Node child : np.getChildren()) {
        getLongestAllNP(child, list);
      }
    }
  }

  /**
   * Holds the antibody NEs that map to one parse node; handleSentence uses the list size to choose
   * between skipping the node and building records.
   */
  public static class PTNodeNEWrapper {
    Utils.NodeWrapper nodeWrapper;
    List<NEInfo> neiList = new ArrayList<NEInfo>(3);

    public PTNodeNEWrapper(NodeWrapper nodeWrapper) {
      this.nodeWrapper = nodeWrapper;
    }

    public void addNEI(NEInfo nei) {
      neiList.add(nei);
    }
  }

  /**
   * Tokenizes and aligns again on every call, so handleSentence repeats the alignment once per NE.
   * Returns null when alignment throws or no node spans the NE's offsets.
   */
  public static NodeWrapper findMatchingPTNode(Node rootNode, String sentence, NEInfo ne) throws Exception {
    int parseType = 1;
    List<PTTokenInfo> pttList = ParseTree2SentenceTokenAligner.toTokens(rootNode, parseType);
    List<TokenInfo> tiList = ParseTree2SentenceTokenAligner.toTokens(sentence, parseType);
    ParseTree2SentenceTokenAligner aligner = new ParseTree2SentenceTokenAligner(pttList, tiList);
    List<MatchToken> mtList = null;
    try {
      mtList = aligner.align();
    } catch (Throwable t) {
      t.printStackTrace();
      return null;
    }
    Node node = Utils.findMatchingNodeBySentence(ne.getStartIdx(), ne.getEndIdx(), mtList);
    NodeWrapper nw = null;
    if (node != null) {
      nw = Utils.createNodeWrapper(pttList, mtList, node);
      System.out.println("neType:" + ne.getType() + " " + node);
    }
    return nw;
  }


  /**
   * Loads an index, builds records and writes the IE index with sentences that have no record
   * removed; each path variable is reassigned, so only its last value is read.
   */
  static void testDriver() throws Exception {
    String homeDir = System.getProperty("user.home");
    String idxXmlFile = homeDir + "/ner_nif/elsevier10_idx_ner_lt_corrected.xml";
    idxXmlFile = homeDir + "/ner_nif/elsevier10_idx_ner_lt.xml";
    idxXmlFile = "/var/data/nif_ner/out/55afb53e_c09c_41a4_96e7_1c84174a42e9_ne_idx.xml";
    AntiBodyIERecordManager man = new AntiBodyIERecordManager(idxXmlFile);
    List<AntibodyRec> list = man.handle();
    String outIdxXmlFile = homeDir + "/ner_nif/elsevier10_idx_ie.xml";
    outIdxXmlFile = "/tmp/55afb53e_c09c_41a4_96e7_1c84174a42e9_ne_ie_idx.xml";
    man.prepareIdxXmlFile(outIdxXmlFile, list, true);
  }

  /**
   * Same sequence as testDriver, with input and output in the user's home directory.
   */
  static void testDriver2() throws Exception {
    String homeDir = System.getProperty("user.home");
    String idxXmlFile = homeDir + "/jcn_test1_ne.xml";
    AntiBodyIERecordManager man = new AntiBodyIERecordManager(idxXmlFile);
    List<AntibodyRec> list = man.handle();
    String outIdxXmlFile = homeDir + "/jcn_test1_ne_ie.xml";
    man.prepareIdxXmlFile(outIdxXmlFile, list, true);
  }


  /**
   * Runs testDriver2 only; the arguments are ignored.
   */
  public static void main(String[] args) throws Exception {
    testDriver2();
  }

}

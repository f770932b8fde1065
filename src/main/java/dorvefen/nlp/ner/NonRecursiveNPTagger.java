/*
 * Tags the tokens of IOB lines that fall inside innermost noun phrases of the matching parse
 * trees, by appending NPC to each token's tag part. For each line, the IOB tokens are aligned to
 * the sentence text and the parse-tree tokens are aligned to the same text. These two alignments
 * carry an IOB token position over to a parse-tree leaf position, which is then checked against
 * the leaf ranges found by collectNonRecursiveNPs. applyNPChunk runs this over a whole file in two
 * passes: first it matches lines to sentence records, then it tags and writes them.
 * applyNPChunk2SentenceInfo tags a single line. A line whose alignment fails is returned or
 * written unchanged.
 */
package dorvefen.nlp.ner;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.Node;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.common.util.PropBankUtils;
import dorvefen.nlp.common.util.TagSetUtils;
import dorvefen.nlp.ner.svm.IOBSentence2SentenceInfoMatcher;
import dorvefen.nlp.tools.sentence.IOB2SentenceAligner;
import dorvefen.nlp.tools.sentence.IOBMatchToken;
import dorvefen.nlp.tools.sentence.IOBTokenInfo;
import dorvefen.nlp.tools.sentence.MatchToken;
import dorvefen.nlp.tools.sentence.PTTokenInfo;
import dorvefen.nlp.tools.sentence.ParseTree2SentenceTokenAligner;
import dorvefen.nlp.tools.sentence.TokenInfo;
import dorvefen.nlp.types.NERSentence;
import dorvefen.nlp.types.Range;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.LogMultiplexer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Marks the tokens of IOB lines that fall inside non-recursive
 * noun phrases of the parse tree with an NPC tag.
 */
public class NonRecursiveNPTagger {

  /**
   * Set only by the two-argument constructor; applyNPChunk asserts both are non-null, so the
   * no-argument constructor suits only applyNPChunk2SentenceInfo.
   */
  protected String indexXmlFile;
  protected String iobFile;
  
  static final LogMultiplexer _lm= LogMultiplexer.getLogger("NonRecursiveNPTagger");

  public NonRecursiveNPTagger(String indexXmlFile, String iobFile) {
    this.iobFile= FileUtils.adjustPath(iobFile);
    this.indexXmlFile= FileUtils.adjustPath(indexXmlFile);
  }
  public NonRecursiveNPTagger() {
  }
  public String applyNPChunk2SentenceInfo(String iobLine, SentenceInfo si) throws Exception {
  
  	String sentence= si.getText().getText();
  	IOB2SentenceAligner iobAligner= createIOB2SentenceAligner(si, iobLine);
  	ParseTree2SentenceTokenAligner aligner= createParseTree2SentenceTokenAligner(si);
  	List<IOBMatchToken> iobMtList= null;
    
    try {
      // Any alignment failure, errors included, is logged, and the line is returned untouched.
      iobMtList= iobAligner.align();
    } catch (Throwable t) {
    	_lm.error(t.getMessage());
      _lm.info("IOB tokenization mismatch for the sentence. Skipping...\n" +
      		GenUtils.formatText(sentence, 100));
      return iobLine;
    }
    
    List<MatchToken> mtList= null;
    try {
      mtList= aligner.align();
    } catch (Throwable t) {
      _lm.error(t.getMessage());
      _lm.info("Parse tree tokenization mismatch for the sentence. Skipping...\n" + 
      		GenUtils.formatText(sentence, 100));
      return iobLine;
    }
    Node rootNode= PropBankUtils.getPTRoot(si);
    // Token i here is the i-th whitespace-separated IOB token, and inNP maps it through both
    // alignments.
    String[] tokens= iobLine.split("\\s+");
    
    List<NP> npList= collectNonRecursiveNPs(rootNode);
    // chunk every NP
    for (int i= 0; i < tokens.length; ++i) {
    	if (inNP(i, npList, iobMtList, mtList))
        tokens[i]= addNPC(tokens[i]);
    } //--
    return GenUtils.join(tokens, " ");
        
  } //--
  public void applyNPChunk(String outIOBFile, CharSetEncoding csEncoding) 
  throws Exception {
    
    Assertion.assertNotNull(indexXmlFile);
    Assertion.assertNotNull(iobFile);
    outIOBFile= FileUtils.adjustPath(outIOBFile);
    IOBSentence2SentenceInfoMatcher iobMatcher= 
      new IOBSentence2SentenceInfoMatcher(indexXmlFile, csEncoding);
      
    int mismatchCount= 0;
    int lineCount= 0;
    // output info
    List<String> badSentences= new ArrayList<String>();
    List<SentenceInfoWrapper> siList= new ArrayList<SentenceInfoWrapper>();
    String[] iobLines= FileUtils.readLines(iobFile, true, csEncoding);
    for (String iobLine : iobLines) {
      // A null list means no sentence record matched; with several matches, each gets its own
      // entry, so that line is written once per match.
      List<SentenceInfo> list= iobMatcher.findMatching(iobLine);
      NERSentence ns= NERSentence.fromIOB(iobLine);
      String sentence= ns.getSentence();
      if (list != null) {
        for (SentenceInfo si : list) {
          // Only the line position is kept; the second pass reads the original line back from
          // iobLines.
          siList.add(new SentenceInfoWrapper(si, lineCount));
        }
      } else {
        ++mismatchCount;
        // Unmatched lines are logged but never reach siList, so they are absent from the output
        // file.
        badSentences.add(sentence);
      }
      ++lineCount;
    } //--
    _lm.info("Mismatch Count: " + mismatchCount);
    _lm.info(GenUtils.dumpList(badSentences, "Bad Sentences", false));
    _lm.info("--------------------------------------------------");
    
    // Reused to count alignment failures in the second pass.
    mismatchCount= 0;
    List<String> skippedSentences= new ArrayList<String>();
    List<String> outLines= new ArrayList<String>();
    for (SentenceInfoWrapper siw : siList) {
      
      String iobLine= iobLines[siw.lineIdx];
      String sentence= siw.si.getText().getText();
      IOB2SentenceAligner iobAligner= createIOB2SentenceAligner(siw.si, iobLine);
      ParseTree2SentenceTokenAligner aligner= createParseTree2SentenceTokenAligner(siw.si);
      
      List<IOBMatchToken> iobMtList= null;
      try {
        iobMtList= iobAligner.align();
      } catch (Throwable t) {
        _lm.error(t.getMessage());
        _lm.info("IOB tokenization mismatch for the sentence. Skipping...\n" +
        		GenUtils.formatText(sentence, 100));
        ++mismatchCount;
        skippedSentences.add(sentence);
        // The untagged line is still written, so failed sentences remain in the output.
        outLines.add(iobLine);
        continue;
      }

      List<MatchToken> mtList= null;
      try {
        mtList= aligner.align();
      } catch (Throwable t) {
        _lm.error(t.getMessage());
        _lm.info("Parse tree tokenization mismatch for the sentence. Skipping...\n" + 
        		GenUtils.formatText(sentence, 100));
        ++mismatchCount;
        skippedSentences.add(sentence);
        outLines.add(iobLine);
        continue;
      }
      Node rootNode= PropBankUtils.getPTRoot(siw.si);
      String[] tokens= iobLine.split("\\s+");
      
      List<NP> npList= collectNonRecursiveNPs(rootNode);
      // chunk every NP
      for (int i= 0; i < tokens.length; ++i) {
      	if (inNP(i, npList, iobMtList, mtList))
          tokens[i]= addNPC(tokens[i]);
      } //--
      String rcSentence= GenUtils.join(tokens, " ");
      _lm.info(rcSentence);
      outLines.add(rcSentence);
    } //--

    _lm.info("Mismatch count: " + mismatchCount);
    _lm.info(GenUtils.dumpList(skippedSentences, "Skipped Sentences", false));
    _lm.info("Skipped sentence count:" + skippedSentences.size());
    _lm.info("applyNPChunk writing " + outLines.size() + " sentences from " + siList.size() + 
        " input sentences  to :" + outIOBFile);
    
    // Lines are written in siList order, which follows input line order.
    FileUtils.writeLines(outIOBFile, outLines, csEncoding);

  } //--
  protected IOB2SentenceAligner createIOB2SentenceAligner(SentenceInfo si, String iobLine) 
  throws IOException {
    
    // The sentence text and the IOB line are tokenized separately, and align pairs the two token
    // lists.
    List<TokenInfo> tiList= IOB2SentenceAligner.toTokens(si.getText().getText());
    List<IOBTokenInfo> iobTiList= IOB2SentenceAligner.toIOBTokens(iobLine);
    return new IOB2SentenceAligner(tiList, iobTiList);
      
  } //--
  protected ParseTree2SentenceTokenAligner createParseTree2SentenceTokenAligner(SentenceInfo si) throws Exception {

  	Node rootNode= PropBankUtils.getPTRoot(si);
    // The same parse type drives both tokenizations, so the tree tokens and the text tokens follow
    // one set of rules.
    int parseType= PropBankUtils.getParseTreeType(si);
    List<PTTokenInfo> pttList= ParseTree2SentenceTokenAligner.toTokens(rootNode, parseType);
  	List<TokenInfo> tiList= ParseTree2SentenceTokenAligner.toTokens(si.getText().getText(), parseType);
  	return new ParseTree2SentenceTokenAligner(pttList, tiList);  	
  	
  } //--
  /**
   * Example: "p53|B-GENE:{NN}" gives posTag "NN", iobTag "B-GENE" and word "p53", producing
   * "p53|B-GENE:{NN,NPC} ". Without a '|', "cells:{NNS}" becomes "cells:{NNS,NPC} ". The token
   * must contain ":{" and end with one closing brace.
   */
  protected String addNPC(final String tok) {
    
    StringBuilder buf= new StringBuilder();
    int j= tok.lastIndexOf(":{");
    String posTag= tok.substring(j+2, tok.length()-1);
    String iobTag= null;
    int lastIdx= tok.lastIndexOf('|');
    if (lastIdx == -1) lastIdx= tok.lastIndexOf(":{");
    else iobTag= tok.substring(lastIdx+1, j);
    String word= tok.substring(0, lastIdx);
    if (iobTag != null)
      buf.append(word).append('|').append(iobTag).append(":{").append(posTag).append(",NPC} ");
    else
      buf.append(word).append(":{").append(posTag).append(",NPC} ");
    return buf.toString();
    
  } //--
  /**
   * Leaf ranges are inclusive at both ends; with an NP over 3..5, positions 3, 4 and 5 are inside.
   */
  protected boolean inNP(int locIdx, List<NP> npList) {

    for (NP np : npList) {
      if (np.startLocIdx <= locIdx && np.endLocIdx >= locIdx) return true; 
    }
    return false;
    
  } //--
  /**
   * Maps an IOB token position to its sentence tokens, then to parse-tree tokens, then to the flat
   * position of the first parse-tree token, and tests that start against each NP's inclusive
   * range. The end position is computed but does not affect the result. Returns false when no
   * parse-tree token covers the span.
   */
  protected boolean inNP(int locIdx, List<NP> npList, List<IOBMatchToken> iobMtList,
  		List<MatchToken> mtList) {

    List<TokenInfo> tiList= findByIobTokLocIdx(locIdx, iobMtList);
    Assertion.assertNotNull(tiList);
    List<PTTokenInfo> pttList= findMatchingPTTokenInfos(tiList, mtList);
    if (pttList == null) return false;
  	Assertion.assertNotNull(pttList);
  	
  	int startLocIdx= getLocIdx(pttList.get(0), mtList);
  	int endLocIdx= getLocIdx(pttList.get(pttList.size()-1), mtList);
  	Assertion.assertTrue(startLocIdx != -1);
  	
    for (NP np : npList) {
    	Assertion.assertTrue(endLocIdx != -1);
      if (np.startLocIdx <= startLocIdx && np.endLocIdx >= startLocIdx) return true; 
    }
    return false;
    
  } //--
  /**
   * Counts parse-tree tokens across all match tokens in order and finds the wanted one by
   * identity, returning -1 if it is absent. Example: with list sizes 2, 1 and 3, the third token
   * of the third match gives 2 + 1 + 2 = 5.
   */
  public int getLocIdx(PTTokenInfo thePTI, List<MatchToken> mtList) {
  
  	int count= 0;
  	for (MatchToken mt : mtList) {
      for (PTTokenInfo pti : mt.getPtiList()) {
        if (pti == thePTI) return count;
        ++count;
      }	
    } //--
    return -1;
    
  } //--
  List<PTTokenInfo> findMatchingPTTokenInfos(List<TokenInfo> tiList, List<MatchToken> mtList) {
    
    // The character span runs from the start of the first sentence token to the end of the last.
    int start= tiList.get(0).getStart();
    int last= tiList.size() - 1;
    int end= tiList.get(last).getEnd();
    return ParseTree2SentenceTokenAligner.findMatchingPTTokenInfosBySentence(
        start, end, mtList);
    
  } //--
  /**
   * Each match token covers as many IOB tokens as its IOB list holds, and the running count finds
   * the one covering locIdx. Example: with sizes 1, 2 and 1, locIdx 2 falls in the second match,
   * since 1 <= 2 < 3. Returns null past the end.
   */
  List<TokenInfo> findByIobTokLocIdx(int locIdx, List<IOBMatchToken> iobMtList) {

    int count= 0;
    for (IOBMatchToken mt : iobMtList) {
      int len= mt.getIobTiList().size();
      if (count <= locIdx && count+len > locIdx) {
        return mt.getTiList();  
      }
      count += len;
    } //--
    return null;
    
  } //--
  /**
   * Walks leaves left to right; an unseen leaf under an NP-tagged parent yields an NP when that
   * parent spans several leaves and none of them sits under a different NP. Example: (NP (NP a b)
   * c) records the inner NP as 0..1 and marks a and b as seen. Leaf c's parent spans a, whose
   * parent is the inner NP, so it is embedded and not recorded.
   */
  protected List<NP> collectNonRecursiveNPs(final Node rootNode) {
    
    List<NP> npList= new ArrayList<NP>(5);
    List<Node> leafs= rootNode.getAllLeafNodesBelow();
    Set<Node> seenSet= new HashSet<Node>();
    for (int idx= 0; idx < leafs.size(); ++idx) {
      Node leaf= leafs.get(idx);
      if (!seenSet.contains(leaf) && TagSetUtils.isNounPhrase(leaf.getParent().getTag())) {
        List<Node> spanningLeafs= leaf.getParent().getAllLeafNodesBelow();
        boolean embedded= false;
        if (spanningLeafs.size() > 1) {
          // drop phrases of the form (NP (NP ...)) 
          if (!(embedded= hasEmbeddedNP(spanningLeafs, leaf.getParent()))) {
            Range range= findRange(spanningLeafs, leafs);
            NP np= new NP(leaf, spanningLeafs, range.getStartIdx(), range.getEndIdx());
            npList.add(np);
          }
        }
        // Leaves of an embedded phrase are not marked as seen, so they can still start an inner
        // NP. Single-leaf NPs are not recorded, but their leaf is marked.
        if (!embedded) {
          for (Node sl : spanningLeafs) seenSet.add(sl);
        } else System.out.println("embedded: " + leaf.getParent());
      } //--
    } //--
  	return npList;
    
  } //--
  /**
   * Finds the positions of the first and last spanned leaf in the full leaf list with indexOf;
   * both ends are inclusive.
   */
  protected Range findRange(List<Node> spanningLeafs, List<Node> leafs) {
  
    int startIdx= leafs.indexOf(spanningLeafs.get(0));
    int endIdx= leafs.indexOf(spanningLeafs.get(spanningLeafs.size()-1));
    Assertion.assertTrue(startIdx != -1 && endIdx != -1);
    return new Range(startIdx, endIdx);
    
  } //--
  protected boolean hasEmbeddedNP(List<Node> spanningLeafs, Node parent) {
    
    for (Node sl : spanningLeafs) {
      if ((sl.getParent() == parent)) continue;
      if (TagSetUtils.isNounPhrase(sl.getParent().getTag())) return true;
    } //--
    return false;
    
  } //--
  
  /**
   * startLocIdx and endLocIdx are inclusive positions in the tree's leaf list.
   */
  public static class NP {
    
    Node phraseNode;
    List<Node> leafs;
    int startLocIdx;
    int endLocIdx;
    
    public NP(Node phraseNode, List<Node> leafs, int startLocIdx, int endLocIdx) {
      this.phraseNode= phraseNode;
      this.leafs= leafs;
      this.startLocIdx= startLocIdx;
      this.endLocIdx= endLocIdx;
    }
    
  } //--

  /**
   * Pairs a matched sentence record with the position of its IOB line in the input file.
   */
  public static class SentenceInfoWrapper {
    
    SentenceInfo si;
    int lineIdx;
    
    public SentenceInfoWrapper(SentenceInfo si, int lineIdx) {
      this.si= si;
      this.lineIdx= lineIdx;
    }
    
  } //--

  public static void main(String[] args) throws Exception {

    String indexXmlFile="${home}/dev/java/dorvefen/srl/corpus/schizophrenia/new_index/doc_1_index_ne.xml";
    String iobFile="${home}/dev/java/dorvefen/srl/corpus/schizophrenia/ner/ner-bio_train1/corpus_pos.iob";
    String outIOBFile="${home}/dev/java/dorvefen/srl/corpus/schizophrenia/ner/ner-bio_train1/corpus_pos_npc_test.iob";
    
    // The constructor passes these paths through FileUtils.adjustPath before use.
    NonRecursiveNPTagger npTagger= new NonRecursiveNPTagger(indexXmlFile, iobFile);
    npTagger.applyNPChunk(outIOBFile, CharSetEncoding.LATIN1);
    
  }
  
} //--

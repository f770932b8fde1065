/*
 * Turns parsed sentences into semantic role features: it picks one predicate verb per sentence and
 * builds a PhraseFeatures record for each phrase of each configured phrase type. Both
 * findConstituents entry points set up a lemmanizer, a phrase tag map and a HeadWordDeterminer.
 * Each then feeds every AnnotatedSentence to findConstituents4Sentence, and in its finally block
 * shuts the lemmanizer down and logs profiler stats. findConstituents4Sentence calls
 * prepPhraseFeatures to fill a node-to-features map, and preparePaths4Sentence then reads that map
 * through the same phrase nodes to add path, position, distance and frame. Acronym expansion and
 * UMLS semantic types are set up in the constructor; named entities come from an optional
 * repository.
 */
package dorvefen.nlp.common;

import dorvefen.nlp.common.util.SRLUtils;
import dorvefen.nlp.common.util.SemanticUtils;
import dorvefen.nlp.common.util.TagSetUtils;
import dorvefen.nlp.morph.ILemmanizer;
import dorvefen.nlp.morph.Lemmanizer;
import dorvefen.nlp.morph.MorphException;
import dorvefen.nlp.morph.TermMorphRecord;
import dorvefen.nlp.ner.INERepository;
import dorvefen.nlp.tools.AcronymExpansionTool;
import dorvefen.nlp.tools.UMLSTools;
import dorvefen.nlp.tools.sentence.PTTokenInfo;
import dorvefen.nlp.types.AnnotatedSentence;
import dorvefen.nlp.types.IndexInterface;
import dorvefen.nlp.types.NamedEntity;
import dorvefen.nlp.types.PhraseFeatures;
import dorvefen.nlp.types.PhraseSemTypeInfo;
import dorvefen.nlp.types.Range;
import dorvefen.nlp.types.SentenceFeatures;
import dorvefen.nlp.types.SentenceInfo;
import dorvefen.util.FileUtils;
import dorvefen.util.LogMultiplexer;
import dorvefen.util.NumberUtils;
import dorvefen.util.Profiler;

import gnu.trove.TIntObjectHashMap;
import gnu.trove.TIntObjectIterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

public class ConstituentManager
{
  /**
   * When true, the pruned sentence text replaces the original in path and distance calculations;
   * the stored sentence text is unaffected.
   */
  protected boolean usePruning = false;
  /**
   * Checked by expandAcronym; when false, every word passes through unchanged.
   */
  protected boolean useAcronyms = false;
  /**
   * When true, each phrase's content word is replaced by its lemma.
   */
  protected boolean useLemma = true;
  /**
   * Optional; while null, named entity lookup is skipped for every phrase.
   */
  protected INERepository neRep;
  protected SemanticUtils semanticUtils;
  protected AcronymExpansionTool acrExpTool;
  protected UMLSTools umlsTool;
  
  /**
   * Shared by all instances; the static block below sends INFO and above to the screen and DEBUG
   * and above to the file.
   */
  public static final LogMultiplexer _lm = LogMultiplexer.getLogger("ConstituentManager");

  
  static
  {
    _lm.setScreenLevel(LogMultiplexer.INFO);
    _lm.setFileLevel(LogMultiplexer.DEBUG);
  }
  
  /**
   * Timings accumulate across every sentence processed by this instance and are logged at the end
   * of each findConstituents call.
   */
  Profiler profiler = new Profiler("ConstituentManager");
  
  /**
   * The acronym tool is always created, so per-document acronym lookups in findConstituents still
   * work when expansion is off; only the expansion file load depends on useAcronyms.
   */
  public ConstituentManager(boolean useAcronyms, String acrExpansionFile, String pstiXmlFile) throws Exception
  {
    this.semanticUtils = new SemanticUtils();
    this.acrExpTool = new AcronymExpansionTool();
    this.useAcronyms = useAcronyms;
    if (useAcronyms) {
      _lm.info("loading acronym expansion file:" + acrExpansionFile);
      this.acrExpTool.loadExpansionInfo(acrExpansionFile);
    }
    this.umlsTool = new UMLSTools();
    // A null path, or one shorter than two characters, is treated as absent and no PSTI list is
    // loaded.
    if ((pstiXmlFile != null) && (pstiXmlFile.length() > 1)) {
      pstiXmlFile = FileUtils.adjustPath(pstiXmlFile);
      _lm.info("loading UMLS psti file:" + pstiXmlFile);
      this.umlsTool.loadPSTIList(pstiXmlFile);
    }
  }
  
  public boolean isUsePruning()
  {
    return this.usePruning;
  }
  
  public void setUsePruning(boolean usePruning)
  {
    this.usePruning = usePruning;
  }
  
  public boolean isUseLemma()
  {
    return this.useLemma;
  }
  
  public void setUseLemma(boolean useLemma)
  {
    this.useLemma = useLemma;
  }
  
  public INERepository getNeRep()
  {
    return this.neRep;
  }
  
  public void setNeRep(INERepository neRep)
  {
    this.neRep = neRep;
  }
  
  /**
   * Reads "document" children, each needing a numeric idx attribute. Their "sentence" children
   * need "pt" and "text" children, with an idx attribute on "text". Returns one SentenceFeatures
   * per sentence for which a predicate verb was chosen.
   */
  public List<SentenceFeatures> findConstituents(Element fileElem, Map<String, String> allowedPredicateMap)
    throws Exception
  {
    TIntObjectHashMap phraseTagMap = SRLUtils.extractPhraseTagMap();
    HeadWordDeterminer hwd = new HeadWordDeterminer();hwd.initialize();
    ILemmanizer lemmanizer = null;
    try
    {
      lemmanizer = SRLUtils.prepLemmanizer();
      List<SentenceFeatures> sfList = new ArrayList();
      String sentence = null;
      int count = 0;
      List<?> docElems = fileElem.getChildren("document");
      Iterator<?> iter = docElems.iterator();
      while (iter.hasNext())
      {
        Element docElem = (Element)iter.next();
        int docIdx = NumberUtils.toInt(docElem.getAttributeValue("idx"), -1);
        // -1 is the default returned by toInt for a missing or non-numeric value, so an idx
        // written as -1 is rejected as well.
        if (docIdx == -1) {
          throw new RuntimeException("docIdx was not valid!");
        }
        List<?> stElems = docElem.getChildren("sentence");
        Iterator<?> it = stElems.iterator();
        while (it.hasNext())
        {
          Element stElem = (Element)it.next();
          String parsedSentence = stElem.getChild("pt").getTextTrim();
          sentence = stElem.getChild("text").getTextTrim();
          int sentenceIdx = NumberUtils.toInt(stElem.getChild("text").getAttributeValue("idx"), -1);
          if (sentenceIdx == -1) {
            throw new RuntimeException("sentenceIdx was not valid!");
          }
          // The optional place attribute selects which occurrence of the predicate to use; without
          // it the first occurrence (index 0) is taken.
          int placeIdx = 0;
          if (stElem.getAttribute("place") != null) {
            placeIdx = NumberUtils.getInt(stElem.getAttributeValue("place"));
          }
          AnnotatedSentence as = new AnnotatedSentence(sentence, parsedSentence, sentenceIdx, docIdx, 
            placeIdx);
          if (stElem.getAttribute("lu") != null)
          {
            String lu = stElem.getAttributeValue("lu");
            // Only a trailing ".v" is removed, so "give.v" becomes "give" while "give.vn" is kept
            // as is.
            lu = lu.replaceFirst("\\.v$", "");
            as.setPredicate(lu);
          }
          List<Acronym> docAcrList = this.acrExpTool.getAcronymList(docIdx);
          // The running count is threaded through each call and grows by one for every sentence
          // that yields features.
          count = findConstituents4Sentence(as, allowedPredicateMap, lemmanizer, 
            sfList, phraseTagMap, hwd, count, docAcrList);
        }
      }
      return sfList;
    }
    finally
    {
      if (lemmanizer != null) {
        lemmanizer.shutdown();
      }
      String statsRep = this.profiler.showStats();
      _lm.info(statsRep);
    }
  }
  
  /**
   * Same per-sentence processing as the XML variant, but sentences come from a ParseTreeManager
   * over an index file until it returns null; the manager is closed in the finally block.
   */
  public List<SentenceFeatures> findConstituents(String xmlIndexFile, Map<String, String> allowedPredicateMap)
    throws Exception
  {
    xmlIndexFile = FileUtils.adjustPath(xmlIndexFile);
    
    ParseTreeManager ptm = new ParseTreeManager(xmlIndexFile);
    TIntObjectHashMap phraseTagMap = SRLUtils.extractPhraseTagMap();
    HeadWordDeterminer hwd = new HeadWordDeterminer();hwd.initialize();
    Lemmanizer lemmanizer = null;
    try
    {
      lemmanizer = SRLUtils.prepLemmanizer();
      List<SentenceFeatures> sfList = new ArrayList();
      ptm.open();
      int count = 0;
      SentenceInfo si = null;
      while ((si = ptm.nextSentenceInfo()) != null)
      {
        AnnotatedSentence as = new AnnotatedSentence(si.getSentence(), si.getPtText(), si.getSentenceIdx(), 
          si.getDocIdx(), si.getPlaceIdx());
        as.setPredicate(si.getPredicate());
        List<Acronym> docAcrList = this.acrExpTool.getAcronymList(as.getDocIdx());
        count = findConstituents4Sentence(as, allowedPredicateMap, lemmanizer, 
          sfList, phraseTagMap, hwd, count, docAcrList);
      }
      return sfList;
    }
    finally
    {
      ptm.close();
      if (lemmanizer != null) {
        lemmanizer.shutdown();
      }
      String statsRep = this.profiler.showStats();
      _lm.info(statsRep);
    }
  }

  /**
   * Appends at most one SentenceFeatures to sfList and returns count plus one in that case. It
   * returns count unchanged when the tree has no verbs, no verb is allowed, lemmatization fails or
   * parsing throws ParseTreeManagerException.
   */
  protected int findConstituents4Sentence(AnnotatedSentence as, Map<String, String> allowedPredicateMap, ILemmanizer lemmanizer, List<SentenceFeatures> sfList, TIntObjectHashMap phraseTagMap, HeadWordDeterminer hwd, int count, List<Acronym> docAcrList)
    throws Exception
  {
    try
    {
      List<Node> phraseList = new ArrayList(10);
      Node rootNode = ParseTreeManager.asParseTree(as.getParsedSentence());
      List<Node> verbNodeList = new ArrayList(2);
      SRLUtils.findVerbs(rootNode, verbNodeList);
      if (verbNodeList.isEmpty()) {
        return count;
      }
      Node verbNode = null;
      TermMorphRecord tmr = null;
      // Without a preset predicate, the first verb whose lemma is allowed wins. With one, only
      // verbs whose lemma matches it are counted, and the placeIdx-th match (zero-based) is
      // chosen. Example: predicate "take", placeIdx 1, verbs "took, gave, taken": "took" is match
      // 0, "gave" is ignored, and "taken" is match 1 and is chosen.
      if (allowedPredicateMap != null)
      {
        int verbIdx = 0;
        for (Object element : verbNodeList) {
          Node vn = (Node)element;
          tmr = lemmanizer.getInfinitive(vn.getToken().toLowerCase());
          if (tmr == null)
          {
            _lm.debug("Cannot convert to lemma form:" + vn.getToken() + 
              ". Skipping. Sentence:" + as.getSentence());
          }
          else if (allowedPredicateMap.get(tmr.getBaseWord()) != null) {
            if (as.getPredicate() == null)
            {
              verbNode = vn;
              // Breaking here keeps tmr tied to the chosen verb, which matters because tmr
              // supplies the predicate stored below.
              break;
            }
            if (tmr.getBaseWord().equals(as.getPredicate())) {
              if (as.getPlaceIdx() == verbIdx)
              {
                verbNode = vn;
                break;
              }
              verbIdx++;
            }
          }
        }
        if (verbNode == null)
        {
          _lm.debug("None of the verbs for this sentence is in allowed predicate list:" + 
            as.getSentence() + "\nverbs:" + SRLUtils.verbs2String(verbNodeList));
          return count;
        }
      } else {
        // With no allowed map, the first verb found is used, and its lemma must resolve or the
        // sentence is dropped.
        verbNode = (Node)verbNodeList.get(0);
        String verb = verbNode.getToken().toLowerCase();
        tmr = lemmanizer.getInfinitive(verb);
        if (tmr == null)
        {
          _lm.debug("Cannot convert to lemma form:" + verb);
          return count;
        }
      }
      _lm.debug("==========================================");
      _lm.debug(as.getSentence());
      String sentenceStr = as.getSentence();
      if (this.usePruning)
      {
        List<SRLUtils.NodeWrapper> pruneList = new ArrayList(3);
        Set<Node> droppedSet = new HashSet(7);
        SRLUtils.pruneParseTree2(verbNode, pruneList, droppedSet);
        // The first wrapper produced by pruning supplies the pruned sentence text.
        SRLUtils.NodeWrapper nw = (SRLUtils.NodeWrapper)pruneList.get(0);
        String prunedSen = SRLUtils.toSentence(nw.getNode());
        _lm.debug("Pruned: " + prunedSen);
        if (!prunedSen.equals(as.getSentence())) {
          _lm.debug("_PRUNED_");
        }
        sentenceStr = prunedSen;
      }
      _lm.warn("==========================================");
      String subCategorization = SRLUtils.prepSubcategorization(verbNode);
      _lm.debug("sub-categorization: " + subCategorization);
      
      // The features object is added to sfList before its phrases are filled; later steps mutate
      // it in place.
      SentenceFeatures sf = new SentenceFeatures(as.getParsedSentence(), as.getSentenceIdx(), 
          as.getDocIdx(), as.getPlaceIdx());
      sf.setText(as.getSentence());
      sf.setSubCategorization(subCategorization);
      sf.setPredicate(tmr.getBaseWord());
      sfList.add(sf);
      // Passive is tested only when the auxiliary lemmatizes to "be": for "was taken", "was" gives
      // "be" and isPassive decides. Any other auxiliary, or none, leaves the voice active.
      boolean passiveVoice = false;
      Node auxNode = SRLUtils.hasVerbAux(verbNode);
      if (auxNode != null)
      {
        TermMorphRecord tmr1 = lemmanizer.getInfinitive(auxNode.getToken().toLowerCase());
        if (tmr1 == null) {
          _lm.warn("**** no infinitive for " + auxNode.getToken());
        }
        if ((tmr1 != null) && (tmr1.getBaseWord().equals("be"))) {
          passiveVoice = SRLUtils.isPassive(auxNode);
        }
      }
      sf.setPassive(passiveVoice);
      
      
      // Tokens of the whole tree are used to locate each phrase's character range in the sentence.
      List<PTTokenInfo> pttList = SRLUtils.toTokens(rootNode);
      // Shared across all phrase types, so preparePaths4Sentence can look up features for any
      // phrase node collected below.
      Map<Node, PhraseFeatures> pfMap = new HashMap(23);
      Map<String, ArrayList<Node>> phraseListMap = new HashMap(5);
      
      // phraseList is reused for each phrase type, so it is cleared first and copied into
      // phraseListMap when stored. Only phrase type code 101 also goes through filterBadPhrases.
      TIntObjectIterator iter = phraseTagMap.iterator();
      while (iter.hasNext())
      {
        iter.advance();
        int phraseType = iter.key();
        String phraseName = (String)iter.value();
        phraseList.clear();
        this.profiler.start("findPhrases");
        SRLUtils.findPhrases(rootNode, phraseList, phraseType, verbNode);
        this.profiler.stop("findPhrases");
        if (phraseType == 101) {
          phraseList = SRLUtils.filterBadPhrases(phraseList, phraseType, verbNode);
        }
        if (!phraseList.isEmpty())
        {
          this.profiler.start("prepPhraseFeatures");
          prepPhraseFeatures(hwd, lemmanizer, as.getSentence(), phraseList, sf, 
            pfMap, phraseName, pttList, docAcrList);
          this.profiler.stop("prepPhraseFeatures");
          // Stored after prepPhraseFeatures has removed headless phrases, so every node in the
          // copy has an entry in pfMap.
          phraseListMap.put(phraseName, new ArrayList(phraseList));
        }
      }
      // Receives sentenceStr, so distances are measured on the pruned text when pruning is on.
      preparePaths4Sentence(rootNode, phraseListMap, verbNode, pfMap, sentenceStr);
      _lm.info("**** ------------------------ ****");
      count++;
    }
    catch (ParseTreeManagerException ptme) {}
    return count;
  }
  
  /**
   * For each phrase, it finds the head and content word and lemmatizes them when allowed, expands
   * acronyms, and adds animacy, named entity and UMLS semantic type data. Each resulting
   * PhraseFeatures goes into sf and pfMap under the phrase node.
   */
  protected void prepPhraseFeatures(HeadWordDeterminer hwd, ILemmanizer lemmanizer, String sentence, List<Node> phraseList, SentenceFeatures sf, Map<Node, PhraseFeatures> pfMap, String phraseName, List<PTTokenInfo> pttList, List<Acronym> docAcrList)
    throws Exception
  {
    _lm.debug(phraseName + "\n----------");
    Iterator<Node> it = phraseList.iterator();
    while (it.hasNext())
    {
      Node phraseRoot = (Node)it.next();
      this.profiler.start("phraseContent");
      String phraseContent = SRLUtils.toPhrase(phraseRoot).trim();
      this.profiler.stop("phraseContent");
      this.profiler.start("findHead");
      Node phraseHead = hwd.findHead(phraseRoot);
      this.profiler.stop("findHead");
      if (phraseHead == null)
      {
        _lm.debug("Cannot determine head for '" + phraseContent + "'. Skipping sentence :" + 
          sentence);
        // Removing the headless phrase keeps phraseList in step with pfMap, since
        // preparePaths4Sentence looks up features for every remaining node.
        it.remove();
      }
      else
      {
        this.profiler.start("phraseHeadStr");
        String phraseHeadStr = SRLUtils.toPhrase(phraseHead);
        this.profiler.stop("phraseHeadStr");
        
        
        String headTag = phraseHead.getTag();
        _lm.debug(phraseContent + " (" + phraseHeadStr + ")");
        
        // If the head spans several words and no deeper head is found, the multi-word head text is
        // kept without lemmatizing.
        String phraseLemma = phraseHeadStr;
        if (phraseHeadStr.indexOf(' ') != -1)
        {
          Node phraseHead2 = hwd.findHead(phraseHead);
          if (phraseHead2 != null)
          {
            phraseHead = phraseHead2;
            phraseHeadStr = SRLUtils.toPhrase(phraseHead).trim();
            phraseLemma = SRLUtils.findLemma(phraseHeadStr.toLowerCase(), phraseHead.getTag(), lemmanizer);
            headTag = phraseHead.getTag();
          }
        }
        else
        {
          phraseLemma = SRLUtils.findLemma(phraseHeadStr.toLowerCase(), phraseHead.getTag(), lemmanizer);
        }
        Node contentNode = SRLUtils.detectContentWordNode(phraseRoot, phraseHead);
        if (contentNode == null) {
          contentNode = phraseHead;
        }
        // A leaf gives its token; an inner node gives the text it spans.
        String contentWord = contentNode.getToken() != null ? contentNode.getToken() : SRLUtils.toPhrase(contentNode);
        if (contentWord == null) {
          throw new RuntimeException("CW  null for phrase " + SRLUtils.toPhrase(phraseRoot) + "\n - " + 
            contentNode.toString());
        }
        assert (contentWord != null);
        String contentTag = contentNode.getTag();
        // Default lemma is the lowercased content word, used if a multi-word content node has no
        // head.
        String lemma = contentWord.toLowerCase();
        if (contentWord.indexOf(' ') != -1)
        {
          contentNode = hwd.findHead(contentNode);
          if (contentNode != null)
          {
            contentTag = contentNode.getTag();
            contentWord = SRLUtils.toPhrase(contentNode).trim();
            contentWord = expandAcronym(contentWord, docAcrList);
            if (this.useLemma) {
              lemma = SRLUtils.findLemma(contentWord.toLowerCase(), contentNode.getTag(), lemmanizer);
            }
          }
        }
        else
        {
          contentWord = expandAcronym(contentWord, docAcrList);
          if (this.useLemma) {
            lemma = SRLUtils.findLemma(contentWord.toLowerCase(), contentNode.getTag(), lemmanizer);
          }
        }
        // Without lemmas, contentWord keeps its original case; with them, it is always lowercased.
        if (this.useLemma) {
          contentWord = lemma;
        }
        Range phraseRange = SRLUtils.findPhraseMatchInSentence(phraseRoot, pttList, 
          sentence);
        PhraseFeatures pf = new PhraseFeatures();
        pf.setPhraseRange(phraseRange);
        // headStr keeps the full lowercased head lemma, while head below holds only the word taken
        // by extractHeadWord after acronym expansion.
        pf.setHeadStr(phraseLemma.toLowerCase());
        
        String theHeadWord = SRLUtils.extractHeadWord(phraseLemma);
        theHeadWord = expandAcronym(theHeadWord, docAcrList);
        pf.setHead(SRLUtils.extractHeadWord(theHeadWord.toLowerCase()));
        
        pf.setHeadPOS(headTag);
        pf.setPhraseType(phraseRoot.getTag());
        pf.setPhrase(phraseContent);
        pf.setContentWord(contentWord);
        pf.setContentWordPOS(contentTag);
        // Animacy is computed only for noun-tagged words; any other tag gets "U".
        if (TagSetUtils.isNounOrNounPhrase(headTag))
        {
          int type = this.semanticUtils.checkIfLiving(pf.getHead(), lemmanizer);
          pf.setHeadAnimate(PhraseFeatures.toPhraseConstant(type));
        }
        else
        {
          pf.setHeadAnimate("U");
        }
        if (TagSetUtils.isNounOrNounPhrase(contentTag))
        {
          int type = this.semanticUtils.checkIfLiving(pf.getContentWord(), lemmanizer);
          pf.setCwAnimate(PhraseFeatures.toPhraseConstant(type));
        }
        else
        {
          pf.setCwAnimate("U");
        }
        if (this.neRep != null)
        {
          // The sentence must be indexed in the repository before the phrase text is searched for
          // entities.
          IndexInterface index = this.neRep.indexOf(sentence);
          if (index != null)
          {
            NamedEntity[] neArr = this.neRep.findContainedNamedEntities(phraseContent, index);
            if (neArr != null) {
              pf.addNamedEntityTypes(neArr);
            }
          }
        }
        if (this.umlsTool.hasPSTIs())
        {
          // The lookup is keyed by document index, sentence index, place index and the exact
          // phrase text; the matching record's getStList is called with 4.
          PhraseSemTypeInfo psti = this.umlsTool.findPSTI(sf.getDocIdx(), sf.getIdx(), sf.getPlaceIdx(), phraseContent);
          if (psti != null) {
            pf.setStList(psti.getStList(4));
          }
        }
        sf.addPhraseFeatures(pf);
        pfMap.put(phraseRoot, pf);
      }
    }
  }
  
  /**
   * Returns the word unchanged unless expansion is enabled and the document has acronyms. Matching
   * is exact and case-sensitive, the first matching acronym wins, and only its first expansion is
   * used. A multi-word expansion yields its last token, e.g. "magnetic resonance imaging" gives
   * "imaging".
   */
  String expandAcronym(String word, List<Acronym> docAcrList)
  {
    if (!this.useAcronyms) {
      return word;
    }
    if ((docAcrList == null) || (docAcrList.isEmpty())) {
      return word;
    }
    for (Acronym acr : docAcrList)
    {
      if (word.equals(acr.getAcronym()))
      {
        String expansion = acr.getExpansion(0).getExpansion();
        if (expansion.indexOf(' ') != -1)
        {
          String[] toks = expansion.split("\\s+");
          return toks[(toks.length - 1)];
        }
        return expansion;
      }
    }
    return word;
  }
  
  /**
   * The path climbs from the phrase to the first node it shares with the verb's ancestor chain,
   * joined by '^', then descends to the verb, joined by '_'. Example: NP under S, verb VBD under
   * VP under S gives "NP^S" + "_" + "VP_VBD", which becomes "NP^S_VP_VB1".
   */
  public void preparePaths4Sentence(Node rootNode, Map<String, ArrayList<Node>> phraseListMap, Node verbNode, Map<Node, PhraseFeatures> pfMap, String sentenceStr)
  {
    LinkedHashMap<Node, Node> verbPathMap = new LinkedHashMap(7);
    List<Node> verbPath = new ArrayList(5);
    // verbPath runs from the verb up to the root; the map duplicates it for constant-time
    // membership checks and is also passed to beforePredicate.
    for (Node p = verbNode; p != null; p = p.getParent())
    {
      verbPathMap.put(p, p);
      verbPath.add(p);
    }
    Iterator<ArrayList<Node>> iter = phraseListMap.values().iterator();
    while (iter.hasNext())
    {
      List<Node> phraseList = (List)iter.next();
      for (Node phraseNode : phraseList)
      {
        // climb from the phrase up to the first ancestor shared with the verb
        List<Node> phrasePath = new ArrayList(5);
        Node node = phraseNode;
        while (node != null)
        {
          phrasePath.add(node);
          if (verbPathMap.get(node) != null) {
            break;
          }
          node = node.getParent();
        }
        StringBuffer buf = new StringBuffer();
        Node commonNode = null;
        Iterator<Node> pathIt = phrasePath.iterator();
        while (pathIt.hasNext())
        {
          node = pathIt.next();
          buf.append(node.getTag());
          if (pathIt.hasNext()) {
            buf.append('^');
          } else {
            commonNode = node;
          }
        }
        
        buf.append('_');
        
        boolean start = false;
        // Starts at the root-most entry, and entries above the common node are not added to the
        // path; the common node itself is skipped because it already ends the upward part.
        ListIterator<Node> it = verbPath.listIterator(verbPath.size());
        while (it.hasPrevious())
        {
          node = (Node)it.previous();
          if (node == commonNode) {
            start = true;
          } else if (start) {
            buf.append(node.getTag());
            if (it.hasPrevious()) {
              buf.append('_');
            }
          }
        }
        _lm.debug("Path to '" + verbNode.getToken() + "' for '" + SRLUtils.toPhrase(phraseNode) + "': " + 
          buf.toString());
        
        boolean beforePredicate = SRLUtils.beforePredicate(phraseNode, verbPathMap);
        
        String phraseStr = SRLUtils.toPhrase(phraseNode);
        if (beforePredicate) {
          _lm.debug("Phrase '" + phraseStr + "' is BEFORE predicate:" + verbNode.getToken());
        } else {
          _lm.debug("Phrase '" + phraseStr + "' is AFTER predicate:" + verbNode.getToken());
        }
        PhraseFeatures pf = (PhraseFeatures)pfMap.get(phraseNode);
        String path = buf.toString();
        // Only a final "_VB" plus at most one character is normalized, so "_VBD", "_VBZ" and "_VB"
        // all become "_VB1".
        path = path.replaceFirst("_VB.?$", "_VB1");
        pf.setPath(path);
        pf.setBeforePredicate(beforePredicate);
        
        // Distance is measured on sentenceStr, the pruned text when pruning is enabled.
        int dist = SRLUtils.findDistance2(sentenceStr, verbNode, phraseNode, beforePredicate);
        _lm.debug("distance:" + dist + " - " + verbNode.getToken() + " -- " + phraseStr);
        pf.setDistance(dist);
        String synFrame = SRLUtils.prepareSyntacticFrame(rootNode, verbNode, phraseNode);
        _lm.info("synFrame:" + synFrame + " - " + verbNode.getToken() + " -- " + phraseStr);
        pf.setSyntacticFrame(synFrame);
      }
      _lm.debug("<------->");
    }
  }
  
  /**
   * Walks the whole tree recursively. For each node whose tag maps to code 121, it finds the head
   * and, if that head is a verb, counts the token in verbMap. Tokens are not lowercased, so "Gave"
   * and "gave" are counted separately.
   */
  protected void findVerbs(Node parent, HeadWordDeterminer hwd, Map<String, Integer> verbMap)
  {
    if (TagSetUtils.getPTB2SynTagCode(parent.getTag()) == 121)
    {
      Node headNode = hwd.findHead(parent);
      if ((headNode != null) && (SRLUtils.isVerb(headNode.getTag())))
      {
        _lm.debug("VERB: " + headNode);
        Integer count = (Integer)verbMap.get(headNode.getToken());
        if (count == null) {
          verbMap.put(headNode.getToken(), new Integer(1));
        } else {
          verbMap.put(headNode.getToken(), new Integer(count.intValue() + 1));
        }
      }
    }
    for (Object element : parent.getChildren()) {
      Node child = (Node)element;
      findVerbs(child, hwd, verbMap);
    }
  }
  
  /**
   * Returns the first verb whose lemma is in the allowed map, with its morph record. Unlike
   * findConstituents4Sentence, it ignores any preset predicate and place index. If nothing
   * matches, the record's fields are left unset.
   */
  public static VerbRecord findVerbNode(Map<String, String> allowedPredicateMap, ILemmanizer lemmanizer, String sentence, List<Node> verbNodeList)
    throws MorphException
  {
    VerbRecord vr = new VerbRecord();
    for (Object element : verbNodeList)
    {
      Node vn = (Node)element;
      TermMorphRecord tmr = lemmanizer.getInfinitive(vn.getToken().toLowerCase());
      if (tmr == null)
      {
        _lm.debug("Cannot convert to lemma form:" + vn.getToken() + ". Skipping. Sentence:" + 
          sentence);
      }
      else if (allowedPredicateMap.get(tmr.getBaseWord()) != null)
      {
        vr.verbNode = vn;
        vr.tmr = tmr;
        break;
      }
    }
    return vr;
  }
}

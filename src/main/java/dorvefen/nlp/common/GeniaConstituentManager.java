package dorvefen.nlp.common;

import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.common.util.PropBankUtils;
import dorvefen.nlp.common.util.SRLUtils;
import dorvefen.nlp.common.util.SemanticUtils;
import dorvefen.nlp.common.util.TagSetUtils;
import dorvefen.nlp.morph.ILemmanizer;
import dorvefen.nlp.morph.MorphException;
import dorvefen.nlp.morph.TermMorphRecord;
import dorvefen.nlp.ner.INERepository;
import dorvefen.nlp.tools.AcronymExpansionTool;
import dorvefen.nlp.tools.UMLSTools;
import dorvefen.nlp.tools.sentence.MatchToken;
import dorvefen.nlp.tools.sentence.PTTokenInfo;
import dorvefen.nlp.tools.sentence.ParseTree2SentenceTokenAligner;
import dorvefen.nlp.tools.sentence.TokenInfo;
import dorvefen.nlp.types.IndexInterface;
import dorvefen.nlp.types.NamedEntity;
import dorvefen.nlp.types.PhraseFeatures;
import dorvefen.nlp.types.PhraseSemTypeInfo;
import dorvefen.nlp.types.Range;
import dorvefen.nlp.types.SentenceFeatures;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.LogMultiplexer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class GeniaConstituentManager 
{
	/**
	 * Use acronym definitions during extraction
	 */
	protected boolean useAcronyms = false;
	protected boolean useLemma = true;
	protected INERepository neRep;
	protected SemanticUtils semanticUtils = new SemanticUtils();
	
	//Acronym expansions are loaded up-front from a file
	protected AcronymExpansionTool acrExpTool = new AcronymExpansionTool();
	protected UMLSTools umlsTool;
	Map<String,String> allowedPredicateMap;
	ILemmanizer lemmanizer;

	public static final LogMultiplexer _lm = LogMultiplexer.getLogger("ConstituentManager"); 
	static
	{
		 _lm.setScreenLevel(LogMultiplexer.INFO);
		 _lm.setFileLevel(LogMultiplexer.DEBUG);
	}
	

	/**
	 * 
	 * @param useAcronyms
	 * @param acrExpansionFile
	 * @param pstiXmlFile
	 * @throws Exception
	 */
	public GeniaConstituentManager(boolean useAcronyms, 
			String acrExpansionFile,
			String pstiXmlFile) throws Exception
	{
		this.useAcronyms = useAcronyms;
		if (useAcronyms){
			_lm.info("loading acronym expansion file:" + acrExpansionFile);
			acrExpTool.loadExpansionInfo(acrExpansionFile);
		}//if
		
		this.umlsTool = new UMLSTools();
		// A path of one character or less is treated as no file, so no PSTI list is loaded and the
		// lookups in prepPhraseFeatures are skipped.
		if (pstiXmlFile != null && pstiXmlFile.length() > 1){
			pstiXmlFile = FileUtils.adjustPath(pstiXmlFile);
			_lm.info("loading UMLS psti file:" + pstiXmlFile);
			umlsTool.loadPSTIList(pstiXmlFile);
		}
	}
	
	/**
	 * Find all constituents of a parse tree
	 * @param fi
	 * @param allowedPredicateMap
	 * @return
	 */
	public List<SentenceFeatures> findConstituents(FileInfo fi, Map<String,String> allowedPredicateMap) throws Exception
	{
		this.allowedPredicateMap = allowedPredicateMap;
		//each sentence may have a different structure so it's best to store them separately
		List<SentenceFeatures> sfList = new ArrayList<SentenceFeatures>();
		HeadWordDeterminer hwd = new HeadWordDeterminer();
		hwd.initialize();
		
		int count = 0;
		try
		{
			// The lemmanizer is created per call and shut down in the finally block, so it is only
			// usable while this method runs.
			lemmanizer = SRLUtils.prepLemmanizer();
			for (DocumentInfo di : fi.getDiList())
			{
				for (SentenceInfo si : di.getSiList())
				{
					// Acronyms are looked up per document index of each sentence.
					List<Acronym> docAcrList = acrExpTool.getAcronymList(si.getDocIdx());
					count = findConstituents4Sentence(si,sfList,hwd,count,docAcrList);
				}
			}
			
			return sfList;
		}
		finally
		{
			if (lemmanizer != null) lemmanizer.shutdown();
		}
	}
	
	/**
	 * Find constituents and prepare all the necessary features for a sentence
	 * @param si
	 * @param sfList
	 * @param hwd
	 * @param count
	 * @return
	 * @throws Exception
	 */
	protected int findConstituents4Sentence(SentenceInfo si, List<SentenceFeatures> sfList, 
			HeadWordDeterminer hwd, int count,	List<Acronym> docAcrList) throws Exception
	{
		
		_lm.info("predicate:" +si.getPredicate());
		_lm.info(GenUtils.formatText(si.getText().getText(), 150));
		int parseTreeType = PropBankUtils.getParseTreeType(si);
		Assertion.assertTrue(parseTreeType != -1, "No parse Tree source info!:" + GenUtils.prepKey(si));
		// Special character conversion is a static setting of ParseTreeManager, so it must be set
		// per sentence before the tree is read and it affects every user of that class.
		if (parseTreeType == 1){
			ParseTreeManager.setUseSpecialCharConversion(true);
		}else{
			ParseTreeManager.setUseSpecialCharConversion(false);
		}

		
		Node rootNode = PropBankUtils.getPTRoot(si);
		String sentence = si.getText().getText();
		List<Node> verbNodeList = new ArrayList<Node>(2);
		SRLUtils.findVerbsPerfectParse(rootNode, verbNodeList);
		// Sentences without any verb add no SentenceFeatures and leave count unchanged.
		if (verbNodeList.isEmpty())
		{
			return count;
		}
		

		
		List<PTTokenInfo> pttList = ParseTree2SentenceTokenAligner.toTokens(rootNode, parseTreeType);
		Node verbNode = findPredicateNode(si,verbNodeList,pttList);
		if (verbNode == null)
		{
			throw new RuntimeException("Cannot find predicate node for sentence:" + sentence +  
					" predicate:" + si.getPredicate() + " placeIdx:" + si.getZeroBasedPlaceIdx() +
					" key:" + GenUtils.prepKey(si));
		}
		
		TermMorphRecord tmr = lemmanizer.getInfinitive(verbNode.getToken().toLowerCase());
		if (tmr == null)
			_lm.warn("**** no infinitive for " + verbNode.getToken());
		
		String subCategorization = SRLUtils.prepSubcategorization(verbNode);
		_lm.info("sub-categorization: " +  subCategorization);
		
		SentenceFeatures sf = new SentenceFeatures(
				si.getPt().getText(), 
				si.getSentIdx(),
				si.getDocIdx(),
				si.getZeroBasedPlaceIdx()
				);
		sf.setText(sentence);
		sf.setSubCategorization(subCategorization);
		sf.setPredicate(tmr != null ? tmr.getBaseWord() : verbNode.getToken().toLowerCase());
		// The sentence is added to sfList before its phrase features are filled in, so a later
		// exception leaves a partly built entry in the list.
		sfList.add(sf);
		prepPassiveFeature(verbNode, sf);
		Map<Node,PhraseFeatures> pfMap = new HashMap<Node,PhraseFeatures>(23);
		
		List<Node> phraseList = findConstituents(rootNode,verbNode);
		Assertion.assertTrue(!phraseList.isEmpty());
		prepPhraseFeatures(hwd,si,phraseList,sf,pfMap,pttList,docAcrList,parseTreeType);
		// Must run after prepPhraseFeatures, which fills pfMap and removes phrases without a head.
		preparePaths4Sentence(rootNode,phraseList,verbNode,pfMap,si,parseTreeType);
		_lm.info("=========================");
		_lm.info("");

		return count;
	}
	protected void dump(List<Node> phraseList)
	{
		for (Node cons : phraseList) System.out.println(cons);
	}
	/**
	 * Determine passive voice 
	 * @param verbNode
	 * @param sf
	 * @throws MorphException
	 */
	protected void prepPassiveFeature(Node verbNode, SentenceFeatures sf) throws MorphException 
	{
		boolean passiveVoice = false;
		Node auxNode = SRLUtils.hasVerbAux(verbNode);
		if (auxNode != null)
		{
			TermMorphRecord tmr = lemmanizer.getInfinitive(auxNode.getToken().toLowerCase());
			if (tmr == null)
				_lm.warn("**** no infinitive for " + auxNode.getToken());
			
			// Passive is tested only when the auxiliary lemmatises to "be"; otherwise the sentence
			// stays active.
			if (tmr != null && tmr.getBaseWord().equals("be"))
				passiveVoice = SRLUtils.isPassive(auxNode);
		}
		sf.setPassive(passiveVoice);
	}

	/**
	 * Find the verb node corresponding to the predicate for the current sentence.
	 * The matching is done by checking the range of the verb nodes.
	 * @param si
	 * @param verbNodeList
	 * @param pttList
	 * @return
	 * @throws Exception
	 */
	protected Node findPredicateNode(SentenceInfo si, List<Node> verbNodeList,List<PTTokenInfo> pttList) throws Exception
	{
		Node verbNode = null;
		Set<Node> vnSet = new HashSet<Node>(verbNodeList);
		for (PTTokenInfo ptt : pttList)
		{
			// If several verb nodes match the predicate range, the last one in token order wins.
			if (vnSet.contains(ptt.getNode()))
				if (ptt.getStart() == si.getStartIdx() && ptt.getEnd() == si.getEndIdx()) 
					verbNode = ptt.getNode();
		}

		// Throws when no verb node matched, so the null check by the caller is never reached
		// through this path.
		checkIfValidRange(verbNode,pttList,si);
		return verbNode;
	}
	/**
	 * Generates an exception if the node is not aligned to the predicate range
	 * given in the sentence info
	 * @param verbNode
	 * @param pttList
	 * @param si
	 */
	void checkIfValidRange(Node verbNode,List<PTTokenInfo> pttList, SentenceInfo si)
	{
		boolean ok = false;
		for (PTTokenInfo ptt : pttList){
			// Identity comparison is used; a null verbNode never equals a token's node here, so a
			// missing predicate always ends in an exception.
			if (ptt.getNode() == verbNode && ptt.getStart() == si.getStartIdx() && ptt.getEnd() == si.getEndIdx() ){
				ok = true;
				break;
			}
		}
		
		if (!ok)
			throw new RuntimeException("Invalid predicate range for sentence with key:" + 
					GenUtils.prepKey(si) + " predicate=" + si.getStartIdx() + ":" + si.getEndIdx());

	}
	
	/**
	 * Calculates all the necessary features including content word for each phrase
	 * 
	 * <b>Can delete wrong phrase nodes as well</b>
	 * 
	 * @param hwd
	 * @param si
	 * @param phraseList
	 * @param sf
	 * @param pfMap
	 * @throws Exception
	 */
	protected void prepPhraseFeatures(HeadWordDeterminer hwd, SentenceInfo si,	
			List<Node> phraseList, SentenceFeatures sf, 
			Map<Node,PhraseFeatures> pfMap,
			List<PTTokenInfo> pttList,
			List<Acronym> docAcrList,
			int parseTreeType) throws Exception
	{
		//find phrase match in sentence :step I : We try to align the terminal nodes with the original
		//                                        text
		String sentence = si.getText().getText();
		List<TokenInfo> tiList = ParseTree2SentenceTokenAligner.toTokens(sentence, parseTreeType);
		ParseTree2SentenceTokenAligner aligner = new ParseTree2SentenceTokenAligner(pttList, tiList);
		List<MatchToken> mtList = aligner.align();
		List<Node> badPhrases = new ArrayList<Node>(5);
		for (Node phraseRoot : phraseList)
		{	
			String phraseContent = SRLUtils.toPhrase(phraseRoot).trim();
			
			HeadInfo headInfo = findHead(phraseRoot,hwd,si, parseTreeType);
			// A phrase with no head gets no features and is removed from phraseList at the end.
			if (headInfo == null) 
			{
				badPhrases.add(phraseRoot);
				continue;
			}
			
			ContentWordInfo cwi = findContentWord(phraseRoot, headInfo,hwd,docAcrList);
			
			//Operation I : The position of the phrase in the sentence 
			//and mapped to a character range in the sentence
			Range phraseRange = aligner.findPhraseMatchInSentence(phraseRoot, mtList);
			Assertion.assertNotNull(phraseRange);
			PhraseFeatures pf = new PhraseFeatures();
			pf.setPhraseRange(phraseRange);

			//Operation II : The head of the phrase and its lemma are set
			pf.setHeadStr(headInfo.phraseLemma.toLowerCase());
			//Since we use the word we determine if it is an acronym and
			//expand it
			String theHeadWord = SRLUtils.extractHeadWord(headInfo.phraseLemma);
			theHeadWord = expandAcronym(theHeadWord, docAcrList);
			pf.setHead(SRLUtils.extractHeadWord(theHeadWord.toLowerCase()));
			pf.setHeadPOS(headInfo.headTag);
			
			//Operation III : The phrase type, phrase and content word are set
			pf.setPhraseType(phraseRoot.getTag());
			pf.setPhrase(phraseContent);
			pf.setContentWord(cwi.contentWord);
			pf.setContentWordPOS(cwi.contentTag);

			//Operation IV : We set animate features
			if(TagSetUtils.isNounOrNounPhrase(headInfo.headTag))
			{
				int type = semanticUtils.checkIfLiving(pf.getHead(),lemmanizer);
				pf.setHeadAnimate(PhraseFeatures.toPhraseConstant(type));
			}
			else
				pf.setHeadAnimate("U");
			if(TagSetUtils.isNounOrNounPhrase(cwi.contentTag))
			{
				int type = semanticUtils.checkIfLiving(pf.getContentWord(),lemmanizer);
				pf.setCwAnimate(PhraseFeatures.toPhraseConstant(type));
			}
			else
				pf.setCwAnimate("U");
			

			//check if any Named Entity
			if (this.neRep != null)
			{
				IndexInterface index = neRep.indexOf(sentence);
				if (index != null)
				{
					NamedEntity[] neArr = neRep.findContainedNamedEntities(phraseContent, index);
					if (neArr != null)
					{
						pf.addNamedEntityTypes(neArr);
					}//if
				}//if
			}//if
		
			//check if any UMLS psti entry
			if (umlsTool.hasPSTIs())
			{
				PhraseSemTypeInfo psti = umlsTool.findPSTI(sf.getDocIdx(), sf.getIdx(), sf.getPlaceIdx(), phraseContent);
				// Only up to 4 semantic types are taken from the entry.
				if (psti != null) pf.setStList(psti.getStList(4));
			}
			
			sf.addPhraseFeatures(pf);
			pfMap.put(phraseRoot, pf);
		}
		// Removal is deferred until after the loop so the list is not changed while being
		// iterated; later steps then see only phrases that have features.
		if (!badPhrases.isEmpty()) phraseList.removeAll(badPhrases);
	}
	
	/**
	 * Finds the head for this constituent entry
	 * @param phraseRoot
	 * @param hwd
	 * @param si
	 * @param parseTreeType
	 * @return
	 * @throws Exception
	 */
	protected HeadInfo findHead(Node phraseRoot, HeadWordDeterminer hwd, 
			SentenceInfo si, int parseTreeType) throws Exception
	{
		HeadInfo hi = new HeadInfo();
		String phraseContent = SRLUtils.toPhrase(phraseRoot).trim();
		Node phraseHead = hwd.findHead(phraseRoot);
		
		if (phraseHead == null)
		{
			_lm.warn("Cannot determine head for '" + phraseContent + "' " +
					"Returning the first non-punctuation token as the head. S :" + GenUtils.formatText(si.getText().getText(), 150) + " key:" + GenUtils.prepKey(si));
			phraseHead = getFirstNonPunctuationNode(phraseRoot);
			if (phraseHead == null)
			{
				_lm.warn("Cannot determine head for '" + phraseContent + "'. S :" + GenUtils.formatText(si.getText().getText(), 150) + " key:" + GenUtils.prepKey(si));
				return null;
			}
		}
		String phraseHeadStr = SRLUtils.toPhrase(phraseHead);
		String headTag = phraseHead.getTag();
		
		String phraseLemma = phraseHeadStr;
		
		// A multi-word head is an inner phrase, so the head finder is applied once more to reach a
		// single word before lemmatising; if that second search fails, the multi-word string is
		// kept unlemmatised.
		if (phraseHeadStr.indexOf(' ') != -1)
		{
			Node phraseHead2 = hwd.findHead(phraseHead);
			if (phraseHead2 != null)
			{
				phraseHead = phraseHead2;
				phraseHeadStr = SRLUtils.toPhrase(phraseHead).trim();
				phraseLemma=SRLUtils.findLemma(phraseHeadStr.toLowerCase(), phraseHead.getTag(), lemmanizer);
				headTag = phraseHead.getTag();
			}
		}else{
			phraseLemma=SRLUtils.findLemma(phraseHeadStr.toLowerCase(), phraseHead.getTag(), lemmanizer);
		}
		
		hi.phraseHead = phraseHead;
		hi.headTag = headTag;
		hi.phraseLemma = phraseLemma;
		
		return hi;
	}

	/**
	 * The first non-punctuation child of the node. Returns null if every child is a parenthesis or punctuation.
	 * @param parent
	 * @return
	 */
	private Node getFirstNonPunctuationNode(Node parent)
	{
		for (Node n : parent.getChildren())
		{
			if (!TagSetUtils.isRightParen(n.getTag())
					&& !TagSetUtils.isLeftParen(n.getTag())
					&& !TagSetUtils.isPunctuation(n.getTag()))
				return n;
		}

		return null;
	}


	/**
	 * 
	 * @param phraseRoot
	 * @param hi
	 * @param hwd
	 * @return
	 * @throws Exception
	 */
	protected ContentWordInfo findContentWord(Node phraseRoot, HeadInfo hi, 
			HeadWordDeterminer hwd, List<Acronym> docAcrList) throws Exception 
	{
		
		ContentWordInfo cwi = new ContentWordInfo();
		
		Node contentNode = SRLUtils.detectContentWordNode(phraseRoot, hi.phraseHead, hwd);
		if (contentNode == null)
		{
			contentNode = hi.phraseHead;
		}

		// Leaf nodes carry a token; inner nodes are turned into their phrase text.
		String contentWord = (contentNode.getToken() != null) ? contentNode.getToken():SRLUtils.toPhrase(contentNode);
		if (contentWord == null)
		{
			throw new RuntimeException("CW  null for phrase " + SRLUtils.toPhrase(phraseRoot) + "\n - " 
					+ contentNode.toString());
		}
		
		String contentTag = contentNode.getTag();
		String lemma = contentWord.toLowerCase();
		
		// we don't want to lemmatize the whole content word phrase 
		//for example: primary antibody etc
		if (contentWord.indexOf(' ') != -1)
		{
			contentNode = hwd.findHead(contentNode);
			if (contentNode != null)
			{
				contentTag = contentNode.getTag();
				contentWord = SRLUtils.toPhrase(contentNode).trim();
				contentWord = expandAcronym(contentWord,docAcrList);
				if (useLemma) lemma = SRLUtils.findLemma(contentWord.toLowerCase(),contentNode.getTag(), lemmanizer);
			}
		}else{
			contentWord = expandAcronym(contentWord,docAcrList);
			if (useLemma) lemma = SRLUtils.findLemma(contentWord.toLowerCase(),contentNode.getTag(), lemmanizer);
		}
		
		// With useLemma on, the stored content word is the lemma, so contentWord and contentLemma
		// end up equal.
		if (useLemma) contentWord = lemma;
		
		cwi.contentLemma = lemma;
		cwi.contentTag = contentTag;
		cwi.contentWord = contentWord;
		
		return cwi;
	}
	
	protected String expandAcronym(String word, List<Acronym> docAcrList) 
	{
		// Returned unchanged when acronyms are disabled, when the document has no acronyms, or
		// when no acronym equals the word exactly (case sensitive).
		if (!useAcronyms) return word;
		if (docAcrList == null || docAcrList.isEmpty()) return word;
		for (Acronym acr : docAcrList)
		{
			if (word.equals(acr.getAcronym()))
			{
				// Only the first expansion is used; a multi-word expansion is reduced to its last
				// token, e.g. "interleukin 2 receptor" gives "receptor".
				String expansion = acr.getExpansion(0).getExpansion();
				if (expansion.indexOf(' ') != -1)
				{
					String toks[] = expansion.split("\\s+");
					return toks[toks.length-1];
				}
				else
				{
					return expansion;
				}
			}
		}
		
		return word;
	}
	
	/**
	 * Prepare all the features for each phrase/phrase node
	 * @param rootNode
	 * @param phraseList
	 * @param verbNode
	 * @param pfMap
	 */
	protected void preparePaths4Sentence(Node rootNode, List<Node> phraseList, 
			Node verbNode, Map<Node,PhraseFeatures> pfMap, SentenceInfo si, int parseTreeType)
	{
		//Establish a path for the verb so that we can find a common node
		//here a linked hash map is being used to preserve the ordering of the nodes
		LinkedHashMap<Node,Node> verbPathMap = new LinkedHashMap<Node,Node>(7);
		List<Node> verbPath = new ArrayList<Node>(5);
		for (Node p=verbNode ; p != null ; p = p.getParent()) 
		{
			verbPathMap.put(p,p);
			verbPath.add(p);
		}
		
		for (Node phraseNode : phraseList)
		{
			
			// For tree type 1 a phrase dropped from pfMap is skipped here; for other types
			// pfMap.get below returns null for such a phrase and setPath fails.
			if (parseTreeType == 1 &&
					!pfMap.containsKey(phraseNode)){
				_lm.warn("skipping phrase without features:" + SRLUtils.toPhrase(phraseNode));
				continue;
			}
			
			List<Node> phrasePath = new ArrayList<Node>(5);
			Node node = null;
			//follow the path of the phrase to reach the verb node			
			for (node= phraseNode ; node != null ; node = node.getParent())
			{
				phrasePath.add(node);
				//check if the current node is in verb path map
				Node match = verbPathMap.get(node); 
				if ( match != null)
					break;
			}
			
			StringBuilder buf = new StringBuilder();
			Node commonNode = null;
			// Phrase-side tags are joined with '^'; the last node collected is the common ancestor
			// and closes this half of the path.
			for (Iterator<Node> iterator4 = phrasePath.iterator(); iterator4.hasNext();)
			{
				node = iterator4.next();
				buf.append(node.getTag());
				if (iterator4.hasNext())
				{
					buf.append('^');
				}
				else
				{
					//this is the common parent node
					commonNode = node;
				}
			}//for
			
			buf.append('_');
			
			boolean start = false;
			//starts at the last element of the verb path (the root)
			for (ListIterator<Node> it=verbPath.listIterator(verbPath.size());it.hasPrevious();)
			{
				//walk the verb path in reverse order while 
				//staying below the common parent node
				node = it.previous();
				// Tags are appended only for nodes below the common node, so the second half of
				// the path runs from the common node down to the verb.
				if (node == commonNode){ 
					start = true;
					continue;
				}
				
				if (start)
				{
					buf.append(node.getTag());				
					if (it.hasPrevious()) buf.append('_');
				}				
			}
			
			String path = buf.toString();
			//convert the last VB.* tag to VB1
			path = path.replaceFirst("_VB.?$", "_VB1");
			_lm.info("Path to '" + verbNode.getToken() + "' for '" + SRLUtils.toPhrase(phraseNode) + "': " + path);
			
			//Position of the constituent phrase relative to the verb: before or after
			boolean beforePredicate = SRLUtils.beforePredicate(phraseNode,verbPathMap);
			String phraseStr = SRLUtils.toPhrase(phraseNode);
			if (beforePredicate)
				_lm.info("Phrase '" + phraseStr + "' is BEFORE predicate:" + verbNode.getToken());
			else
				_lm.info("Phrase '" + phraseStr + "' is AFTER predicate:" + verbNode.getToken());
			
			PhraseFeatures pf = pfMap.get(phraseNode);
			pf.setPath(path);
			pf.setBeforePredicate(beforePredicate);
			String sentence = si.getText().getText();
			int dist = SRLUtils.findDistance2(sentence,verbNode, phraseNode, beforePredicate);
			_lm.info("distance:" + dist + " - " + verbNode.getToken() + " -- " + phraseStr);
			pf.setDistance(dist);
			
			String synFrame = SRLUtils.prepareSyntacticFrame(rootNode, verbNode, phraseNode);
			_lm.info("synFrame:" + synFrame + " - " + verbNode.getToken() + " -- " + phraseStr);
			pf.setSyntacticFrame(synFrame);
						
		}//for
	}//preparePaths4Sentence

	public INERepository getNeRep()
	{
		return neRep;
	}
	public void setNeRep(INERepository neRep)
	{
		this.neRep = neRep;
	}
	
	public static class HeadInfo
	{
		Node phraseHead;
		String headTag;
		String phraseLemma;

	}
	
	public static class ContentWordInfo
	{
		String contentWord;
		String contentTag;
		String contentLemma;

	}
	
	public static void stripNullInstantiationNodes(Node node)
	{
		// A node whose token is two single quotes is removed from its parent; the children are
		// copied before recursing because removal changes the child list.
		if (node.getToken() != null && node.getToken().equals("''"))
		{
			Node parent = node.getParent();
			parent.removeChild(node);
		}//if
		
		List<Node> children = new ArrayList<Node>(node.getChildren());
		for (Node c : children) stripNullInstantiationNodes(c);
	}
	
	/**
	 * Find the top level constituents of the predicate
	 * @param rootNode
	 * @param predicateNode
	 * @return
	 */
	public static List<Node> findConstituents(Node rootNode, Node predicateNode)
	{
		List<Node> phraseList = new ArrayList<Node>(10);

		Set<Node> seenSet = new HashSet<Node>();
		List<Node> leafNodes = rootNode.getAllLeafNodesBelow();
		for (Node leafNode : leafNodes)
		{
			if (leafNode != predicateNode){
				findConstituentsInBranch(leafNode.getParent(),phraseList,seenSet,predicateNode);
			}else{
				System.out.println(predicateNode);
			}
		}
		
		Set<Node> seenLeafNodes = new HashSet<Node>();
		for (Node pf : phraseList){
			List<Node> pfLeafs = pf.getAllLeafNodesBelow();
			for (Node pfl : pfLeafs){
				seenLeafNodes.add(pfl);
			}
		}
		
		for (Node leafNode : leafNodes){
			// A leaf is added when its POS code is 20 even if an earlier phrase already covers it,
			// so such leaves can appear both inside a phrase and on their own; any other leaf is
			// added only when no collected phrase covers it, which keeps every token except the
			// predicate represented.
			if (leafNode != predicateNode && (TagSetUtils.getPOSTagCode(leafNode.getTag())==20 || !seenLeafNodes.contains(leafNode))){
				phraseList.add(leafNode);
			}
		}
		
		return phraseList;
	}
	
	static void findConstituentsInBranch(Node node, List<Node> phraseList, Set<Node> seenSet, 
			Node predicateNode)
	{
		
		// Stops at a child of the root, so the root and its direct children are never collected as
		// constituents.
		if (node.getParent() != null && node.getParent().getParent() == null){
			return;
		}
		// An S node sitting two levels below the root is also not collected, and the climb stops
		// there.
		if (node.getParent() != null && node.getTag().equals("S") && node.getParent().getParent() != null && node.getParent().getParent().getParent() == null){
			//this occurs for the right nodes
			return;
		}
		
		// The climb continues upward only while nodes do not contain the predicate, so each
		// collected node is a maximal subtree beside the predicate's path; seenSet keeps a node
		// shared by several leaves from being added twice.
		if (!seenSet.contains(node) && SRLUtils.containsNode(node,predicateNode)==null){
			seenSet.add(node);
			phraseList.add(node);
			findConstituentsInBranch(node.getParent(),phraseList,seenSet,predicateNode);
		}
	}
}

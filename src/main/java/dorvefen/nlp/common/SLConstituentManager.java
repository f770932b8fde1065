/*
 * Turns the sentences of a file's documents into SentenceFeatures, one per sentence that yields a
 * usable predicate verb. For each sentence it rebuilds the parse tree, picks the predicate verb
 * node, and collects the phrase nodes around it; a set chunk manager can merge these phrases. It
 * then builds features for each phrase: head, content word, animacy, named entities and semantic
 * types, parent phrase, distance, syntactic frame and tree path. findConstituents(FileInfo, Map)
 * creates the head finder and lemmanizer that every helper reads from fields, and shuts the
 * lemmanizer down at the end, so the helpers only work during that call. The constructor flags and
 * the setters (usePB, useAcronyms, neRep, chunkMan) decide which matching and enrichment steps
 * run.
 */
package dorvefen.nlp.common;

import dorvefen.nlp.common.chunker.ChunkComponent;
import dorvefen.nlp.common.chunker.ChunkManager;
import dorvefen.nlp.common.chunker.PhraseChunk;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.common.util.SRLUtils;
import dorvefen.nlp.common.util.SemanticUtils;
import dorvefen.nlp.common.util.TagSetUtils;
import dorvefen.nlp.genia.ParseTreeLexer;
import dorvefen.nlp.morph.Lemmanizer;
import dorvefen.nlp.morph.MorphException;
import dorvefen.nlp.morph.TermMorphRecord;
import dorvefen.nlp.ner.INERepository;
import dorvefen.nlp.tools.AcronymExpansionTool;
import dorvefen.nlp.tools.UMLSTools;
import dorvefen.nlp.tools.sentence.PTTokenInfo;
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

public class SLConstituentManager {

	/**
	 * When true, the constructor loads the expansion file, and expandAcronym swaps a word that
	 * matches one of the document's acronyms for its expansion.
	 */
	protected boolean useAcronyms=false;
	
	/**
	 * When true, prepPhraseFeatures stores the lemma of the content word instead of its surface
	 * form.
	 */
	protected boolean useLemma=true;
	
	/**
	 * Optional; while null, prepPhraseFeatures skips the named entity lookup.
	 */
	protected INERepository neRep;
	
	protected SemanticUtils semanticUtils;
	
	protected AcronymExpansionTool acrExpTool;
	
	protected UMLSTools umlsTool;
	
	/**
	 * Recreated by each findConstituents(FileInfo, Map) call and used by all the head lookups in
	 * the helpers.
	 */
	protected HeadWordDeterminer hwd;
	
	/**
	 * Set only while findConstituents(FileInfo, Map) runs and shut down at its end, so any helper
	 * called outside that call sees a stale or null lemmanizer.
	 */
	protected Lemmanizer lemmanizer;
	
	/**
	 * Selects the PB path: null-node stripping, perfect-parse verb search, predicate lookup by
	 * token span, and text-based phrase matching; consolidate requires it.
	 */
	protected boolean usePB=false;
	
	/**
	 * When non-null, findVerbNode accepts only verbs whose base form maps to a non-null value
	 * here.
	 */
	protected Map<String,String> allowedPredicateMap;
	
	/**
	 * Optional; when set, findConstituents4Sentence merges phrase nodes that fall into the same
	 * chunk.
	 */
	protected ChunkManager chunkMan;
	
    public final static LogMultiplexer _lm = LogMultiplexer.getLogger("SLConstituentManager");
    static {
        // Screen output shows INFO and above, while the log file also keeps DEBUG messages.
        _lm.setScreenLevel(LogMultiplexer.INFO);
        _lm.setFileLevel(LogMultiplexer.DEBUG);
    }
	
	public SLConstituentManager(
			boolean useAcronyms,
			String acrExpansionFile,
			String pstiXmlFile,
			boolean usePB
	) throws Exception {
		this.usePB=usePB;
		this.semanticUtils=new SemanticUtils();
		this.acrExpTool=new AcronymExpansionTool();
		this.useAcronyms=useAcronyms;
		// The tool is created even when acronyms are off, because findConstituents asks it for
		// every document's acronym list.
		if (useAcronyms){
			_lm.info("loading acronym expansion file:"+acrExpansionFile);
			acrExpTool.loadExpansionInfo(acrExpansionFile);
		}
		
		this.umlsTool=new UMLSTools();
		// A null, empty or one-character path skips PSTI loading; prepPhraseFeatures checks
		// umlsTool.hasPSTIs() before any lookup.
		if (pstiXmlFile!=null && pstiXmlFile.length()>1){
			pstiXmlFile=FileUtils.adjustPath(pstiXmlFile);
			_lm.info("loading UMLS psti file:"+pstiXmlFile);
			umlsTool.loadPSTIList(pstiXmlFile);
		}
		
	}
	
	/**
	 * 
	 * @param fi
	 * @param allowedPredicateMap
	 * @return
	 * @throws Exception
	 */
	public List<SentenceFeatures> findConstituents(	
			FileInfo fi,
			Map<String,String> allowedPredicateMap
	) throws Exception {
		
		// Kept in a field because findVerbNode reads it instead of taking it as an argument.
		this.allowedPredicateMap=allowedPredicateMap;
		
		this.hwd=new HeadWordDeterminer();
		hwd.initialize();
		
		// Reset first so that the finally block only shuts down a lemmanizer created in this call,
		// even if prepLemmanizer throws.
		this.lemmanizer=null;
		int count=0;
		try {
			lemmanizer=SRLUtils.prepLemmanizer(); 
			List<SentenceFeatures> sfList=new ArrayList<SentenceFeatures>();
			for (DocumentInfo di:fi.getDiList()){
				// One acronym list per document, shared by all its sentences for expandAcronym.
				List<Acronym> docAcrList=acrExpTool.getAcronymList(di.getDocIdx());

				for (SentenceInfo si:di.getSiList()){
					// Each sentence appends at most one SentenceFeatures to sfList; count is
					// passed back unchanged.
					count=findConstituents4Sentence(si,sfList,count,docAcrList);
				}
			}
			return sfList;
		} finally {
			if (lemmanizer!=null) {
				lemmanizer.shutdown();
			}
		}
	}

	/**
	 * 
	 * @param si
	 * @param sfList
	 * @param count
	 * @param docAcrList
	 * @return
	 * @throws Exception
	 */
	protected int findConstituents4Sentence(
			SentenceInfo si,
			List<SentenceFeatures> sfList,
			int count,
			List<Acronym> docAcrList
	) throws Exception {

		String sentence=si.getText().getText();
		_lm.info("predicate:"+si.getPredicate());
		_lm.info(GenUtils.formatText(sentence,150));
		// The stored bracketed parse text is turned into a node tree; every later step works on
		// this tree.
		Node rootNode=ParseTreeManager.asParseTree(si.getPt().getText());
		if (usePB) {
			// Done before the verb search and tokenization below, so both see the stripped tree.
			GeniaConstituentManager.stripNullInstantiationNodes(rootNode);
		}
		
		List<Node> verbNodeList=new ArrayList<Node>(2);
		if (usePB){
			SRLUtils.findVerbsPerfectParse(rootNode,verbNodeList);
		} else {
			SRLUtils.findVerbs(rootNode, verbNodeList);
		}
		// A sentence without verbs adds nothing to sfList.
		if (verbNodeList.isEmpty()){
			return count;
		}
		
		// Find predicateNode for the current key
		Node verbNode;
		// Leaf tokens with start/end offsets, used to locate the predicate and to match each
		// phrase to a range.
		List<PTTokenInfo> pttList=toTokens(rootNode);
		if (usePB) {
			verbNode=findPredicateNode(si,verbNodeList,pttList);
			if (verbNode==null){
				throw new RuntimeException("Cannot find predicate node for sentence:"+sentence+
						" predicate:"+si.getPredicate()+
						" placeIdx:"+si.getZeroBasedPlaceIdx()+
						" key:"+GenUtils.prepKey(si));
			}
		} else {
			verbNode=findVerbNode(si,verbNodeList);
		    if (verbNode==null) {
				return count;
			} 
		}
		TermMorphRecord tmr=lemmanizer.getInfinitive(verbNode.getToken().toLowerCase());
		
		// Prepare sub-categorization
		String subCategorization=SRLUtils.prepSubcategorization(verbNode);
		_lm.info("sub-categorization: "+subCategorization);
		
		SentenceFeatures sf=new SentenceFeatures(
				si.getPt().getText(),
				si.getSentIdx(),
				si.getDocIdx(),
				si.getZeroBasedPlaceIdx()
		);
		sf.setText(sentence);
		sf.setSubCategorization(subCategorization);
		sf.setPredicate(tmr!=null?tmr.getBaseWord():verbNode.getToken().toLowerCase());
		prepPassiveFeature(verbNode, sf);
		
		List<TokenInfo> tiList;
		// A tokenizer failure is logged with a docIdx:sentIdx:placeIdx key and rethrown as a
		// checked Exception.
		try {
		    tiList = SRLUtils.toTokens(sentence);
        } catch(Throwable t) {
            System.err.println("(" + sf.getDocIdx() + ":" + sf.getIdx() + ":" + sf.getPlaceIdx() +
                    ") " + si.getText().getText());
            throw new Exception(t);
        }
		
		// pfMap (node to features) feeds preparePaths4Sentence, and pf2NodeMap (features to node)
		// feeds the common-parent checks in prepareNeighboringPhraseFeatures.
		Map<Node,PhraseFeatures> pfMap=new HashMap<Node,PhraseFeatures>(23);
		List<Node> noPhraseNodes;
		if (usePB){
			noPhraseNodes=SRLUtils.findNonoverlappingPhrasesPB2(rootNode,verbNode);
		} else {
			noPhraseNodes=SRLUtils.findNonoverlappingPhrases(rootNode,verbNode);
		}
		// Consolidate with chunks
		if (chunkMan!=null) {
			// Consolidation may replace several phrase nodes with their common parent, and it
			// throws when chunks exist for a sentence in non-PB mode.
			noPhraseNodes=consolidate(noPhraseNodes,sf,pttList);
		}
		Map<PhraseFeatures,Node> pf2NodeMap=new HashMap<PhraseFeatures,Node>();
		for (Node phraseNode:noPhraseNodes){
			PhraseFeatures pf=prepPhraseFeatures(phraseNode,sf,pttList,tiList,docAcrList);
			// prepPhraseFeatures returns null only when no head is found; that is fatal for the
			// whole run here.
			if (pf==null) {
				throw new RuntimeException("Cannot generate phrase features ("+
                        sf.getDocIdx()+":"+sf.getIdx()+":"+sf.getPlaceIdx()+") "+phraseNode);
			}
			// add parent info
			if (phraseNode!=verbNode){
				Node parentNode=phraseNode.getParent();
				prepParentPhraseFeatures(parentNode,pf,sf,pttList,tiList,verbNode);
			}
			pf2NodeMap.put(pf, phraseNode);
			sf.addPhraseFeatures(pf);
			pfMap.put(phraseNode, pf);
		}
		// Runs after the loop because it needs a PhraseFeatures in pfMap for every phrase node.
		preparePaths4Sentence(
				rootNode,
				noPhraseNodes,
				verbNode,
				sf,
				pfMap
		);
		
		// sf is added now; the overlap merge below changes its phrase list in place through
		// setPhraseList.
		sfList.add(sf);
		
		// update phrases when there are overlaps
		if (!sf.getPhraseList().isEmpty()){
			int len=sf.getPhraseList().size();
			List<PhraseFeatures> oldPfList=sf.getPhraseList();
			int len1=len;
			while (true){
				List<PhraseFeatures> pfList=mergeOverlaps(oldPfList);
				if (pfList.size()==len1) {
					if (pfList.size()!=len){
						sf.setPhraseList(pfList);
					}
					break;
				} else {
					len1=pfList.size();
					oldPfList=pfList;
				}
			}
		}

		// Runs after merging, so previous/next refer to the surviving phrases, all of which are
		// still keys of pf2NodeMap.
		prepareNeighboringPhraseFeatures(sf,pf2NodeMap);
		
		return count;
	}

	/**
	 * <p>Incorporate the chunk information to the no-overlap phrases. </p> 
	 * 
	 * @param noPhraseNodes
	 * @param sf
	 * @param pttList
	 * @return
	 */
	protected List<Node> consolidate(
			List<Node> noPhraseNodes, 
			SentenceFeatures sf,
			List<PTTokenInfo> pttList
	) throws Exception {
		// The sentence key requires a non-negative place index.
		Assertion.assertTrue(sf.getPlaceIdx()>=0);
		String sentenceKey=GenUtils.getSentenceKey(sf.getDocIdx(),sf.getIdx(),sf.getPlaceIdx(),sf.getPredicate());
		// Without chunks for this sentence, the phrase list comes back unchanged.
		List<PhraseChunk> pcList=chunkMan.get(sentenceKey);
		if (pcList==null) {
			return noPhraseNodes;
		}
		// Each ChunkNode list is going to be replaced  by its parent
		List<ChunkNodes> cnList=new ArrayList<ChunkNodes>(5);
		
		// Needed to collect ChunkComponentNodes under the same PhraseChunk
		ChunkNodes curCN=null;
		// Calculate overlap doing token matching
		for (Node phraseRoot:noPhraseNodes){
			try {
				if (usePB){
					Range phraseRange=SRLUtils.findPhraseMatchInSentence(phraseRoot, pttList,sf.getText());
					PhraseChunk thePC=null;
					ChunkComponent theCC=null;
					for (PhraseChunk pc:pcList){
						ChunkComponent cc=pc.findByRange(phraseRange);
						if (cc!=null){
							thePC=pc;
							theCC=cc;
							break;
						}
					}
					if (thePC!=null){
						if (curCN==null){
							curCN=new ChunkNodes(thePC);
							cnList.add(curCN);
						} else {
							if (curCN.pc!=thePC){
								curCN=new ChunkNodes(thePC);
								cnList.add(curCN);
							}
						}
						curCN.ccnList.add(new ChunkComponentNode(theCC,phraseRoot));
					}
				} else {
					throw new RuntimeException("Only ProbBank format is supported for consolidation!");
				}
			} catch (Throwable t){
				_lm.error("findPhraseMatchInSentence error!\n"+sf);
				throw new Exception(t);
			}
		}
	
		// Consolidate the noPhraseNodes list according the chunk information.
		// The phrase nodes of a ChunkNodes are replaced by their common parent.
		if (!cnList.isEmpty()){
			for (ChunkNodes cn:cnList){
				// A group with one phrase has nothing to merge.
				if (cn.ccnList.size()==1) continue; // we are only interested in merging phrases
				Node commonRoot=getCommonRoot(cn);
				// Some chunks may not belong to one parent
				if (commonRoot==null || !cn.allUnderCommonRoot(commonRoot)) continue;
				
				List<Node> newPhraseNodes=new ArrayList<Node>(noPhraseNodes.size());
				if (commonRoot!=null){
					boolean first=true;
					// The first phrase of the group is replaced by the common root, later group
					// members are dropped, and all other phrases keep their order. For example,
					// [A, B, C, D] with group {B, C} under X becomes [A, X, D].
					for (Node prNode:noPhraseNodes){
						if (cn.hasMatch(prNode)){
							if (first){
								newPhraseNodes.add(commonRoot);
							}
							first=false;
						} else {
							newPhraseNodes.add(prNode);
						}
					}
					// Later groups are applied to the already merged list.
					noPhraseNodes=newPhraseNodes;
				}
			}
		}
		
		return noPhraseNodes;
	}
	
	/**
	 * Phrase nodes, in sentence order, whose ranges matched components of one PhraseChunk.
	 */
	public static class ChunkNodes {
		List<ChunkComponentNode> ccnList=new ArrayList<ChunkComponentNode>(2);
		PhraseChunk pc;
		
		public ChunkNodes(PhraseChunk pc){
			this.pc=pc;
		}
		
		/**
		 * Matches by node identity, not by equality.
		 */
		public boolean hasMatch(Node phraseRoot){
			for (ChunkComponentNode ccn:ccnList){
				if (ccn.ccRoot==phraseRoot){
					return true;
				}
			}
			return false;
		}

		/**
		 * True when every leaf under commonRoot lies under some phrase of the group. Group leaves
		 * outside commonRoot are not checked.
		 */
		public boolean allUnderCommonRoot(Node commonRoot) {
			List<Node> commonParentLeafs=commonRoot.getAllLeafNodesBelow();
			Set<Node> cnLeafNodeSet=new HashSet<Node>(37);
			for (ChunkComponentNode ccn:ccnList){
				cnLeafNodeSet.addAll(ccn.ccRoot.getAllLeafNodesBelow());
			}
			for (Node cpLeaf:commonParentLeafs){
				if (!cnLeafNodeSet.contains(cpLeaf)) return false;
			}
			return true;
		}
	}
	
	public static class ChunkComponentNode {
		ChunkComponent cc;
		Node ccRoot;
		
		public ChunkComponentNode(ChunkComponent cc,Node ccRoot){
			this.cc=cc;
			this.ccRoot=ccRoot;
		}
	}
	
	/**
	 * 
	 * @param cn
	 * @return
	 */
	public Node getCommonRoot(ChunkNodes cn){
		// Needs at least two entries, which consolidate guarantees by skipping groups of one.
		// Folds findCommonParent over the phrase roots and gives null as soon as any pair has no
		// shared ancestor below the root.
		int len=cn.ccnList.size();
		
		Node n1=cn.ccnList.get(0).ccRoot;
		Node n2=cn.ccnList.get(1).ccRoot;
		Node commonParent=findCommonParent(n1,n2);
		if (commonParent==null) return null;
		if (len==2) return commonParent;
		
		for (int i=2;i<len;i++){
			Node node=cn.ccnList.get(i).ccRoot;
			commonParent=findCommonParent(commonParent,node);
			if (commonParent==null) return null;
		}
		return commonParent; 
	}
	
	/**
	 * @param n1
	 * @param n2
	 * @return
	 */
	public static Node findCommonParent(Node n1,Node n2){
		// Collects n1 and its ancestors, leaving out the tree root, then climbs from n2's parent
		// and returns the first shared node. For example, with S over NP over (DT, NN), DT and NN
		// give NP; two direct children of S give null because S is never collected. n2 itself is
		// never returned.
		Set<Node> pathSet=new HashSet<Node>(17);
		
		Node p=n1;
		while (p!=null && p.getParent()!=null){
			pathSet.add(p);
			p=p.getParent();
		}
		
		p=n2.getParent();
		while (p!=null){
			if (pathSet.contains(p)){
				return p;
			}
			p=p.getParent();
		}
		return null;
	}
	
	/**
	 * 
	 * @param verbNode
	 * @param sf
	 * @throws MorphException
	 */
	protected void prepPassiveFeature(Node verbNode,SentenceFeatures sf) throws MorphException {
		// The verb counts as passive only if it has an auxiliary whose infinitive is "be" and
		// SRLUtils.isPassive confirms it; everything else, including an unknown auxiliary, stays
		// active.
		boolean passiveVoice=false;
		Node auxNode=SRLUtils.hasVerbAux(verbNode);
		if (auxNode!=null){
			TermMorphRecord tmr=lemmanizer.getInfinitive(auxNode.getToken().toLowerCase());
			if (tmr==null){
				_lm.warn("**** no infinitive for "+auxNode.getToken());
			}
			if (tmr!=null && tmr.getBaseWord().equals("be")){
				passiveVoice=SRLUtils.isPassive(auxNode);
			}
		}
		sf.setPassive(passiveVoice);
	}
	
	/**
	 * Checks whether the PhraseFeatures have a common constituency parent
	 * 
	 * @param pf1
	 * @param pf2
	 * @param pf2NodeMap
	 * @return
	 */
	private boolean hasCommonNPOrPPConsParent(PhraseFeatures pf1,PhraseFeatures pf2,Map<PhraseFeatures,Node> pf2NodeMap) {
		// Collects every ancestor of the first phrase's parent chain, root included, then climbs
		// from the second phrase's parent. Any shared ancestor with either tag code counts, not
		// just the lowest one.
		Set<Node> pathSet=new HashSet<Node>(23);
		Node pf1Node=pf2NodeMap.get(pf1);
		Node pf2Node=pf2NodeMap.get(pf2);
		Node p=pf1Node.getParent();
		while (p!=null){
			pathSet.add(p);
			p=p.getParent();
		}
		p=pf2Node.getParent();
		while (p!=null){
			if (pathSet.contains(p)){
				String tag=p.getTag();
				if (TagSetUtils.getPTB2SynTagCode(tag)==113 ||
						TagSetUtils.getPTB2SynTagCode(tag)==115) {
					return true;
				}
			}
			p=p.getParent();
		}
		return false;
	}
	
	/**
	 * @param sf
	 * @param pf2NodeMap
	 */
	private void prepareNeighboringPhraseFeatures(SentenceFeatures sf,Map<PhraseFeatures,Node> pf2NodeMap) {
		// Fills previous/next phrase type, head and head POS from the list neighbours; the first
		// phrase gets the [[START]] markers, the last gets [[END]], and a single phrase gets both.
		List<PhraseFeatures> phraseList=sf.getPhraseList();
		int len=phraseList.size();
		for (int i=0;i<len;i++){
			PhraseFeatures pf=phraseList.get(i);
			if (i==0){
				// START
				pf.setPhrasePrev("[[START]]");
				pf.setHeadPrev("[[START]]");
				pf.setHeadPOSPrev("[[START]]");
				pf.setCommonParentPrev(false);
			} else {
				PhraseFeatures prevPF=phraseList.get(i-1);
				pf.setPhrasePrev(prevPF.getPhraseType());
				pf.setHeadPrev(prevPF.getHead());
				pf.setHeadPOSPrev(prevPF.getHeadPOS());
				boolean hasCommonParent=hasCommonNPOrPPConsParent(pf,prevPF,pf2NodeMap);
				pf.setCommonParentPrev(hasCommonParent);
			}
			if ((i+1)>=len){
				// END
				pf.setPhraseNext("[[END]]");
				pf.setHeadNext("[[END]]");
				pf.setHeadPOSNext("[[END]]");
				pf.setCommonParentNext(false);
			} else {
				PhraseFeatures nextPF=phraseList.get(i+1);
				pf.setPhraseNext(nextPF.getPhraseType());
				pf.setHeadNext(nextPF.getHead());
				pf.setHeadPOSNext(nextPF.getHeadPOS());
				boolean hasCommonParent=hasCommonNPOrPPConsParent(pf,nextPF,pf2NodeMap);
				pf.setCommonParentNext(hasCommonParent);
			}
		}
	}
	
	/**
	 * <p>
	 * Generate a list of PhraseFeatures with fewer overlaps. When a phrase 
	 * contains its neighbouring phrase, only the containing one is kept.
	 * </p>
	 * 
	 * @param oldPfList
	 * @return
	 */
	private List<PhraseFeatures> mergeOverlaps(List<PhraseFeatures> oldPfList) {
		// Single left-to-right pass over adjacent pairs: when one range contains the other, only
		// the container is kept and both are consumed; a partial overlap keeps the current phrase
		// and advances by one. For example, [0,5], [2,4], [6,8] become [0,5], [6,8], while [0,4],
		// [3,6] stay as they are. Equal ranges keep the first.
		int len=oldPfList.size();
		List<PhraseFeatures> pfList=new ArrayList<PhraseFeatures>(len);
		int i=0;
		while (i<len){
			PhraseFeatures curPF=oldPfList.get(i);
			if ((i+1)<len){
				PhraseFeatures nextPF=oldPfList.get(i+1);
				if (SRLUtils.overlaps(curPF.getPhraseRange(),nextPF.getPhraseRange())){
					if (contains(curPF.getPhraseRange(),nextPF.getPhraseRange())){
						pfList.add(curPF);
						i=i+2;
					} else if (contains(nextPF.getPhraseRange(),curPF.getPhraseRange())){
						pfList.add(nextPF);
						i=i+2;
					} else {
						pfList.add(curPF);
						i=i+1;
					}
				} else {
					pfList.add(curPF);
					i=i+1;
				}
			} else {
				pfList.add(curPF);
				i=i+1;
			}
		}
		return pfList;
	}
	
    /**
     * Inclusive on both ends, so two equal ranges contain each other.
     */
    public boolean contains(Range containing, Range contained){
        return contained.getStartIdx()>=containing.getStartIdx() && 
        	containing.getEndIdx()>=contained.getEndIdx();
    }

	/**
	 * <p>Generate the parent features and parentPath for the given PhraseFeatures</p>.
	 * <p>A path descriptor is formed using the tags of the nodes between 
	 * the parent of the phrase and the predicate node.
	 * A trailing VB* tag is replaced with VB1; other tags such as MD are used as is.</p>
	 * @param parentRoot
	 * @param pf
	 * @param sf
	 * @param pttList
	 * @param tiList
	 * @param verbNode
	 * @throws Exception 
	 */
	protected void prepParentPhraseFeatures(
			Node parentRoot,
			PhraseFeatures pf,
			SentenceFeatures sf,
			List<PTTokenInfo> pttList,
			List<TokenInfo> tiList,
			Node verbNode
	) throws Exception {
		String phraseContent=SRLUtils.toPhrase(parentRoot).trim();
		
		// Unlike prepPhraseFeatures, a missing head here throws instead of returning null.
		Node phraseHead=hwd.findHead(parentRoot);
		if (phraseHead==null){
			throw new RuntimeException("Cannot determine head for '"+phraseContent+"'. Skipping sentence :"+sf.getText());
		}
		String phraseHeadStr=SRLUtils.toPhrase(phraseHead);
		String headTag=phraseHead.getTag();
		_lm.debug(phraseContent+" ("+phraseHeadStr+")");
		String phraseLemma=phraseHeadStr; 
		// A head that is still several words long is narrowed with a second head lookup. If that
		// lookup fails, the multi-word text is kept as the lemma, together with the first head's
		// tag.
		if (phraseHeadStr.indexOf(' ')!=-1){
			// more than one word, so determine the head
			Node phraseHead2=hwd.findHead(phraseHead);
			if (phraseHead2!=null){
				phraseHead=phraseHead2;
				phraseHeadStr=SRLUtils.toPhrase(phraseHead).trim();
				
				phraseLemma=SRLUtils.findLemma(phraseHeadStr.toLowerCase(),phraseHead.getTag(),lemmanizer);
				headTag=phraseHead.getTag();
			}
		} else {
			phraseLemma=SRLUtils.findLemma(phraseHeadStr.toLowerCase(),phraseHead.getTag(),lemmanizer);
		}
		
		Range phraseRange;
		try {
			if (usePB){
				phraseRange=SRLUtils.findPhraseMatchInSentence(parentRoot, pttList,sf.getText());
			} else {
				phraseRange=SRLUtils.findPhraseMatchInSentence(parentRoot, pttList,tiList);
			}
		} catch (Throwable t){
			_lm.error("findPhraseMatchInSentence error!\n"+sf);
			throw new Exception(t);
		}
		// A parent phrase that cannot be located in the sentence is fatal; the range itself is
		// only used as this check.
		if (phraseRange==null) {
			throw new RuntimeException("*** Cannot match phrase in sentence:"+parentRoot+"\nS:"+sf.getText());
		}
		
		String theHeadWord=SRLUtils.extractHeadWord(phraseLemma);
		pf.setParentHeadStr(SRLUtils.extractHeadWord(theHeadWord.toLowerCase()));
				
		pf.setParentHeadPOS(headTag);
		pf.setParentPhraseType(parentRoot.getTag());
		
		
	    // Verb path from the verb up to the root, in that order; the map gives fast membership
	    // tests for beforePredicate and preparePath4Phrase.
	    LinkedHashMap<Node,Node> verbPathMap=new LinkedHashMap<Node,Node>(7);
	    List<Node> verbPath=new ArrayList<Node>(5);
	    Node p=verbNode;
	    while (p!=null) {
	    	verbPathMap.put(p, p);
	    	verbPath.add(p);
	    	p=p.getParent();
	    }
	    
        boolean beforePredicate=SRLUtils.beforePredicate(parentRoot, verbPathMap);
        // Skip the distance measurement for predicate phrase
        int dist=0;
        if (verbNode!=parentRoot){
    		dist=SRLUtils.findDistance2(sf.getText(),verbNode,parentRoot,beforePredicate);
    	}
   		_lm.info("parent distance:"+dist+" - "+verbNode.getToken()+" -- "+phraseContent);
        pf.setParentDistance(dist);
       
    	// Prepare the path from the predicate verb to the phrase
        String path=preparePath4Phrase(verbPathMap,verbPath,parentRoot);
        // Normalize the trailing verb tag
		path=path.replaceFirst("_VB.?$","_VB1");
		_lm.info("Path to '"+verbNode.getToken()+"' for '"+SRLUtils.toPhrase(parentRoot)+"': "+path);
		pf.setParentPath(path);
	}
	
	/**
	 * <p>Prepare the PhraseFeatures for the current phrase. Phrase features include the head 
	 * word, the content word, their tags, animacy, named entity types and semantic types.</p>
	 * @param phraseRoot
	 * @param sf
	 * @param pttList
	 * @param tiList
	 * @param docAcrList
	 * @return
	 * @throws Exception 
	 */
	protected PhraseFeatures prepPhraseFeatures(
			Node phraseRoot,
			SentenceFeatures sf,
			List<PTTokenInfo> pttList,
			List<TokenInfo> tiList,
			List<Acronym> docAcrList
	) throws Exception {
		String phraseContent=SRLUtils.toPhrase(phraseRoot).trim();
		
		// The caller treats this null as a fatal error.
		Node phraseHead=hwd.findHead(phraseRoot);
		if (phraseHead==null){
			_lm.warn("Cannot determine head for '"+phraseContent+"'. Skipping sentence :"+sf.getText());
			return null;
		}
		String phraseHeadStr=SRLUtils.toPhrase(phraseHead);
		String headTag=phraseHead.getTag();
		_lm.debug(phraseContent+" ("+phraseHeadStr+")");
		// Same two-step head narrowing as in prepParentPhraseFeatures.
		String phraseLemma=phraseHeadStr;
		if (phraseHeadStr.indexOf(' ')!=-1){
			Node phraseHead2=hwd.findHead(phraseHead);
			if (phraseHead2!=null){
				phraseHead=phraseHead2;
				phraseHeadStr=SRLUtils.toPhrase(phraseHead).trim();
				phraseLemma=SRLUtils.findLemma(phraseHeadStr.toLowerCase(),phraseHead.getTag(),lemmanizer);
				headTag=phraseHead.getTag();
			}
		} else {
			phraseLemma=SRLUtils.findLemma(phraseHeadStr.toLowerCase(),phraseHead.getTag(),lemmanizer);
		}
		
		
        // Falls back to the head when no separate content word is found.
        Node contentNode=SRLUtils.detectContentWordNode(phraseRoot,phraseHead);
        if (contentNode==null){
        	contentNode=phraseHead;
        }
        // A leaf supplies its token; an inner node supplies its phrase text.
        String contentWord=contentNode.getToken()!=null?contentNode.getToken():SRLUtils.toPhrase(contentNode);
        if (contentWord==null) {
        	throw new RuntimeException("CW  null for phrase "+SRLUtils.toPhrase(phraseRoot)+"\n - "+contentNode.toString());
        }
        Assertion.assertNotNull(contentWord);
        String contentTag=contentNode.getTag();
        String lemma=contentWord.toLowerCase();
        // If the head lookup on a multi-word content phrase fails, contentWord stays multi-word,
        // lemma stays its lowercased text, and the tag stays that of the original node.
        if (contentWord.indexOf(' ')!=-1){
        	contentNode=hwd.findHead(contentNode); // content node may be a phrase
        	if (contentNode!=null){
        		contentTag=contentNode.getTag();
        		contentWord=SRLUtils.toPhrase(contentNode).trim();
        		contentWord=expandAcronym(contentWord,docAcrList);
        		if (useLemma){
        			lemma=SRLUtils.findLemma(contentWord.toLowerCase(),contentNode.getTag(),lemmanizer);
        		}
        	}
        } else {
        	contentWord=expandAcronym(contentWord,docAcrList);
        	
        	if (useLemma){
        		lemma=SRLUtils.findLemma(contentWord.toLowerCase(),contentNode.getTag(),lemmanizer);
        	}
        }
        // With lemmas on, contentWord ends up lowercased even when no lemma lookup ran.
        if (useLemma){
        	contentWord=lemma;
        }
        
		Range phraseRange;
		try {
			if (usePB){
				phraseRange=SRLUtils.findPhraseMatchInSentence(phraseRoot, pttList,sf.getText());
			} else {
				phraseRange=SRLUtils.findPhraseMatchInSentence(phraseRoot, pttList,tiList);
			}
		} catch (Throwable t){
			_lm.error("findPhraseMatchInSentence error!\n"+sf);
			throw new Exception(t);
		}
		if (phraseRange==null) {
			throw new RuntimeException("*** Cannot match phrase in sentence:"+phraseRoot+"\nS:"+sf.getText());
		}
		
        PhraseFeatures pf=new PhraseFeatures();
        pf.setPhraseRange(phraseRange);
		// headStr keeps the full lowercased lemma, while head is the extracted head word after
		// acronym expansion.
		pf.setHeadStr(phraseLemma.toLowerCase());
		String theHeadWord=SRLUtils.extractHeadWord(phraseLemma);
		theHeadWord=expandAcronym(theHeadWord,docAcrList);
		pf.setHead(SRLUtils.extractHeadWord(theHeadWord.toLowerCase()));
		pf.setHeadPOS(headTag);
		pf.setPhraseType(phraseRoot.getTag());
		pf.setPhrase(phraseContent);
		pf.setContentWord(contentWord);
		pf.setContentWordPOS(contentTag);
		// Animacy is only checked for noun tags; all other heads get "U".
		if (TagSetUtils.isNounOrNounPhrase(headTag)){
			int type=semanticUtils.checkIfLiving(pf.getHead(),lemmanizer);
			pf.setHeadAnimate(PhraseFeatures.toPhraseConstant(type));
		} else {
			pf.setHeadAnimate("U");
		}
        if (TagSetUtils.isNounOrNounPhrase(contentTag)){
			int type=semanticUtils.checkIfLiving(pf.getContentWord(),lemmanizer);
			pf.setCwAnimate(PhraseFeatures.toPhraseConstant(type));
        } else {
        	pf.setCwAnimate("U");
        }
        if (neRep!=null){
        	// Named entities are looked up through the index of the whole sentence text and kept
        	// only if contained in this phrase's text.
        	IndexInterface index=neRep.indexOf(sf.getText());
        	if (index!=null){
       			NamedEntity[] neArr=neRep.findContainedNamedEntities(phraseContent, index);
       			if (neArr!=null){
       				pf.addNamedEntityTypes(neArr);
       			}
        	}
        }
        if (umlsTool.hasPSTIs()){
            // Semantic types are keyed by docIdx, sentence index, place index and the exact phrase
            // text.
            PhraseSemTypeInfo psti=umlsTool.findPSTI(sf.getDocIdx(),sf.getIdx(),sf.getPlaceIdx(),phraseContent);
            if (psti!=null){
             	pf.setStList(psti.getStList(4));
            }
        }
        
		return pf;
	}

	protected String preparePath4Phrase(
			LinkedHashMap<Node,Node> verbPathMap,
			List<Node> verbPath,
			Node phraseRoot
	) {
	    // Climbs from the phrase upward and stops at the first node on the verb path, which is
	    // included and becomes the common node. If the phrase is the verb itself, the path is just
	    // the verb.
	    List<Node> phrasePath=new ArrayList<Node>(5);
	    Node node=phraseRoot;
	    while (node!=null) {
	    	phrasePath.add(node);
	    	if (verbPathMap.get(node)!=null){
	    		break;
	    	}
	    	node=node.getParent();
	    }
	    
	    // Prepare phraseRoot path up to predicate
	    StringBuilder buf=new StringBuilder();
	    Node commonNode=null;
	    for (Iterator<Node> iterator=phrasePath.iterator();iterator.hasNext();){
	    	node=iterator.next();
	    	buf.append(node.getTag());
	    	if (iterator.hasNext()){
	    		buf.append('^');
	    	} else {
	    		commonNode=node;
	    	}
	    }
	  	// Tags up to the common node are joined with '^', then '_' separates them from the
	  	// downward part.
	  	buf.append('_');
	    
	    // Prepare predicate root path
	    boolean start=false;
	    // The iterator starts at the last element of verbPath, the topmost ancestor. Only nodes
	    // below the common node, on the way down to the verb, are appended.
	    for (ListIterator<Node> it=verbPath.listIterator(verbPath.size());it.hasPrevious();) {
	    	// Only verb-path nodes below the common node are appended, top-down and joined with
	    	// '_'. For example, verb path VBD, VP, S and phrase NP under S give "NP^S_VP_VBD", and
	    	// the verb as its own phrase gives "VBD_".
	    	node=it.previous();
	    	if (node==commonNode) {
	    		start=true;
	    		continue;
	    	}
	    	if (start) {
	    		buf.append(node.getTag());
	    		if (it.hasPrevious()){
	    			buf.append('_');
	    		}
	    	}
	    }
	    
		return buf.toString();
	}
	
	protected void preparePaths4Sentence(
			Node rootNode,
			List<Node> noPhraseNodes,
			Node verbNode,
			SentenceFeatures sf,
			Map<Node,PhraseFeatures> pfMap
	) {
	    // Built once per sentence and shared by all of its phrases.
	    LinkedHashMap<Node,Node> verbPathMap=new LinkedHashMap<Node,Node>(7);
	    List<Node> verbPath=new ArrayList<Node>(5);
	    Node p=verbNode;
	    while (p!=null) {
	    	verbPathMap.put(p, p);
	    	verbPath.add(p);
	    	p=p.getParent();
	    }
	    
		
		for (Node phraseRoot:noPhraseNodes){
	        boolean beforePredicate=SRLUtils.beforePredicate(phraseRoot, verbPathMap);
	        String phraseStr=SRLUtils.toPhrase(phraseRoot);
	        if (beforePredicate){
	        	_lm.info("Phrase '"+phraseStr+"' is BEFORE predicate:"+verbNode.getToken());
	        } else {
	        	_lm.info("Phrase '"+phraseStr+"' is AFTER predicate:"+verbNode.getToken());
	        }
	        // Every node in noPhraseNodes got its features in findConstituents4Sentence, so this
	        // lookup finds one.
	        PhraseFeatures pf=pfMap.get(phraseRoot); 
	        pf.setBeforePredicate(beforePredicate);
	        
	        // Skip the distance measurement for predicate phrase
	        int dist=0;
	        if (verbNode!=phraseRoot){
	    		dist=SRLUtils.findDistance2(sf.getText(),verbNode,phraseRoot,beforePredicate);
	    	}
	   		_lm.info("distance:"+dist+" - "+verbNode.getToken()+" -- "+phraseStr);
	        pf.setDistance(dist);
	       
	        // Build syntactic frame
	        String synFrame=SRLUtils.prepareSyntacticFrame(rootNode,verbNode,phraseRoot);
	        _lm.info("synFrame:"+synFrame+" - "+verbNode.getToken()+" -- "+phraseStr);
	        pf.setSyntacticFrame(synFrame);
	    	
	    	// Prepare the path from the predicate verb to the phrase
	        String path=preparePath4Phrase(verbPathMap,verbPath,phraseRoot);
	        // Normalize the trailing verb tag
			path=path.replaceFirst("_VB.?$","_VB1");
			_lm.info("Path to '"+verbNode.getToken()+"' for '"+SRLUtils.toPhrase(phraseRoot)+"': "+path);
			pf.setPath(path);
		}
	}
	
	/**
	 * <p>Find the Node representing the verb for the predicate of the given sentence.</p>
	 * @param si
	 * @param verbNodeList
	 * @return
	 */
	protected Node findVerbNode(SentenceInfo si,List<Node> verbNodeList) throws MorphException{
		Node verbNode=null;
		String predicate=si.getPredicate();
		// In allowed-predicate mode, verbs are scanned in tree order, skipping those without an
		// infinitive or not allowed. With no sentence predicate, the first remaining verb wins.
		// Otherwise only verbs whose infinitive equals the predicate are counted, and the one at
		// placeIdx (negative treated as 0) wins. For example, predicate "bind", placeIdx 1 and
		// verbs binds, shows, bound choose bound.
		if (allowedPredicateMap!=null) {
			int verbIdx=0;
			for (Node vn:verbNodeList){
		        TermMorphRecord tmr=lemmanizer.getInfinitive(vn.getToken().toLowerCase());
		        if (tmr==null){
		        	_lm.debug("No lemma form:"+vn.getToken()+
		        			". Trying the next verb in the list. Sentence:"+si.getText().getText());
		        	continue;
		        }
				if (allowedPredicateMap.get(tmr.getBaseWord())==null){
					continue;
				}
				if (predicate==null) {
					verbNode=vn;
					break;
				}
				if (!tmr.getBaseWord().equals(predicate)) continue;
				// Check the placeIdx
				int placeIdx=si.getPlaceIdx()<0?0:si.getPlaceIdx();
				if (placeIdx==verbIdx){
					verbNode=vn;
					break;
				}
				verbIdx++;
			}
			if (verbNode==null) {
				_lm.debug("None of the verbs for this sentence is in allowed predicate list:"+
							si.getText().getText()+
							"\nverbs:"+SRLUtils.verbs2String(verbNodeList));
				return null;
			}
		} else {
			// Without a predicate map, the first verb is used, but only if it has an infinitive.
			verbNode=verbNodeList.get(0);
	        String verb=verbNode.getToken().toLowerCase();
	        TermMorphRecord tmr=lemmanizer.getInfinitive(verb);
	        if (tmr==null){
	        	_lm.debug("Cannot convert to lemma form:"+verb);
	        	return null;
	        }
		}
		return verbNode;
	}
    
    /**
     * Exact match against the document's acronyms, using the first expansion. A multi-word
     * expansion gives its last token, so "alpha beta gamma" gives "gamma".
     */
    protected String expandAcronym(String word,List<Acronym> docAcrList){
    	if (!useAcronyms) return word;
    	if (docAcrList==null || docAcrList.isEmpty()) return word;
		for (Acronym acr:docAcrList){
			if (word.equals(acr.getAcronym())){
				String expansion=acr.getExpansion(0).getExpansion();
				if (expansion.indexOf(' ')!=-1){
					// Use the last token of a multi-word expansion
					String[] toks=expansion.split("\\s+");
					return toks[toks.length-1];
				} else {
					return expansion;
				}
			}
		}
    	return word;
    }

	/**
	 * @return the useAcronyms
	 */
	public boolean isUseAcronyms() {
		return useAcronyms;
	}

	/**
	 * @return the useLemma
	 */
	public boolean isUseLemma() {
		return useLemma;
	}

	/**
	 * @return the neRep
	 */
	public INERepository getNeRep() {
		return neRep;
	}

	/**
	 * @param neRep the neRep to set
	 */
	public void setNeRep(INERepository neRep) {
		this.neRep = neRep;
	}
	
	/**
     * 
     * @param rootNode
     * @return
     */
    public static List<PTTokenInfo> toTokens(Node rootNode){
        // Reads the lexer until it returns null, giving the tree's tokens in its order.
        List<PTTokenInfo> tiList=new ArrayList<PTTokenInfo>();
        ParseTreeLexer sl=new ParseTreeLexer(rootNode);

        PTTokenInfo ti=null;
        while ((ti=sl.getNextTI())!=null){
            tiList.add(ti);
        }
        return tiList;
    }
    
    /**
     * 
     * @param si
     * @param verbNodeList
     * @param pttList
     * @return
     */
    protected Node findPredicateNode(
    		SentenceInfo si,
    		List<Node> verbNodeList,
    		List<PTTokenInfo> pttList
    ) throws Exception {
        Node verbNode = null;
        // Keeps the last verb node whose token span exactly equals the sentence's predicate start
        // and end.
        Set<Node> vnSet=new HashSet<Node>(verbNodeList);
        for (PTTokenInfo ptt:pttList){
            if (vnSet.contains(ptt.getNode())){
                if (ptt.getStart()==si.getStartIdx()){
                	if (ptt.getEnd()==si.getEndIdx()){
                		verbNode=ptt.getNode();
                	}
                }
            }
        }
        
        checkIfValidRange(verbNode,pttList,si);
        return verbNode;
    }
    
    void checkIfValidRange(Node verbNode,List<PTTokenInfo> pttList,SentenceInfo si){
    	// Throws unless some token of verbNode spans exactly the predicate's start and end; a null
    	// verbNode cannot pass.
    	boolean ok=false;
        for (PTTokenInfo ptt:pttList){
        	if (ptt.getNode()==verbNode && ptt.getStart()==si.getStartIdx() && ptt.getEnd()==si.getEndIdx()){
        		ok=true;
        		break;
        	}
        }
        if (!ok){
        	throw new RuntimeException("Invalid predicate range for sentence with key:"+GenUtils.prepKey(si)+
        			" predicate="+si.getStartIdx()+":"+ si.getEndIdx());
        }
    }
    
    /**
     * 
     * @param rootNode
     * @param predicateNode
     * @return
     */
    public static List<Node> findConstituents(Node rootNode,Node predicateNode){
    	// For each leaf except the predicate, findConstituentsInBranch walks up from the leaf's
    	// parent and collects ancestors that do not contain the predicate. Leaves not covered by
    	// any collected node, and leaves with POS code 20 even when covered, are then added on
    	// their own.
    	List<Node> phraseList=new ArrayList<Node>(10);
    	Set<Node> seenSet=new HashSet<Node>();
    	
    	List<Node> leafNodes=rootNode.getAllLeafNodesBelow();
    	for (Node leafNode:leafNodes){
    		if (leafNode==predicateNode){
    			System.out.println(predicateNode);
    			continue;
    		}
    		
    		Node node=leafNode.getParent();
    		findConstituentsInBranch(node,phraseList,seenSet,predicateNode); 
    		
    	} 
        Set<Node> seenLeafNodes=new HashSet<Node>();
        for (Node pf:phraseList) {
        	List<Node> pfLeafs=pf.getAllLeafNodesBelow();
        	for (Node pfl:pfLeafs) {
        		seenLeafNodes.add(pfl);
        	}
        }
        
    	for (Node leafNode:leafNodes){
    		if (leafNode==predicateNode) continue;
    		
    		if (TagSetUtils.getPOSTagCode(leafNode.getTag())==20 || 
    				!seenLeafNodes.contains(leafNode)) {
    			phraseList.add(leafNode);
    		}
    	}
    	return phraseList;
    }
    
    /**
     * 
     * @param node
     * @param phraseList
     * @param seenSet
     * @param predicateNode
     */
    static void findConstituentsInBranch(Node node,List<Node> phraseList,Set<Node> seenSet,Node predicateNode){
       	// Children of the root are never collected, and the climb stops there.
       	if (node.getParent()!=null && node.getParent().getParent()==null){
    		return;
    	}
        // Stops at an already collected node, since its ancestors were handled, or at the first
        // node that contains the predicate.
        if (!seenSet.contains(node) && SRLUtils.containsNode(node,predicateNode)==null) {
        	seenSet.add(node);
        	phraseList.add(node);
        	findConstituentsInBranch(node.getParent(),phraseList,seenSet,predicateNode);
        }
    }

	/**
	 * @return
	 */
	public ChunkManager getChunkMan() {
		return chunkMan;
	}

	/**
	 * @param chunkMan
	 */
	public void setChunkMan(ChunkManager chunkMan) {
		this.chunkMan = chunkMan;
	}
}

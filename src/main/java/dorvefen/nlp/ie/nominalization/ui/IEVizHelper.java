/*
 * Loads semantic-role frames from an index XML file and groups them by document index into
 * DocWrapper objects, together with nominalization frames handed in through setFrameWrappers.
 * prepDocWrappers draws its document indices from both lists, so they must be filled first.
 * estimateLongestNPwithPPs is a standalone helper that widens a slot's text to a larger phrase
 * from the sentence parse tree.
 */
package dorvefen.nlp.ie.nominalization.ui;

import dorvefen.nlp.common.Node;
import dorvefen.nlp.common.ParseTreeManager;
import dorvefen.nlp.common.ParseTreeManagerException;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.common.util.TagSetUtils;
import dorvefen.nlp.coreference.classifier.FeatureUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IEVizHelper {
	
	protected List<IEFrameWrapper> frameWrappers = new ArrayList<IEFrameWrapper>();
	protected List<SRLIEFrameWrapper> srlWrappers = new ArrayList<SRLIEFrameWrapper>();
	protected List<DocWrapper> docWrappers = new ArrayList<DocWrapper>();

	/**
	 * Replaces earlier SRL data; only sentences that have a label list get a wrapper, and that
	 * label list is copied into a new list.
	 */
	public void loadSRLIndexData(String srlIndexXmlFile) throws Exception {
		srlWrappers.clear();
		FileInfo theFI = new FileInfo(srlIndexXmlFile);		
		for (DocumentInfo di : theFI.getDiList()) {
			for (SentenceInfo si : di.getSiList()) {
				if (si.getLabelList() != null) {	
					SRLIEFrameWrapper sw = new SRLIEFrameWrapper(si.getSentIdx(), di.getDocIdx(), si.getText().getText(),
							si.getFrame(), new ArrayList<>(si.getLabelList()), si.getPt().getText());
					// Named entities are attached only when the sentence has them.
					if (si.hasNamedEntities()) {
						sw.put(si.getNeList());
					}
					srlWrappers.add(sw);
				}
			}
		}		
	}
	
	/**
	 * Linear scan; returns an empty list when the document has no SRL frames.
	 */
	public List<SRLIEFrameWrapper> getSRLFramesForAbstract(int docIdx) {
		List<SRLIEFrameWrapper> swList = new ArrayList<SRLIEFrameWrapper>(5);
		for (SRLIEFrameWrapper sw : srlWrappers) {
			if (sw.getDocIdx() == docIdx) {
				swList.add(sw);
			}
		}
		return swList;
	}
	
	public List<IEFrameWrapper> getNomIEFramesForAbstract(int docIdx) {
		List<IEFrameWrapper> fwList = new ArrayList<IEFrameWrapper>(5);
		for (IEFrameWrapper fw : frameWrappers) {
			if (fw.getDocIdx() == docIdx) {
				fwList.add(fw);
			}
		}
		return fwList;
	}
	
	/**
	 * Union of the document indices from both frame lists, with duplicates removed, sorted
	 * ascending.
	 */
	public List<Integer> getDocIndices() {
		Set<Integer> udiSet = new HashSet<Integer>();		
		for (IEFrameWrapper fw : frameWrappers) {
			udiSet.add(fw.getDocIdx());
		}		
		for (SRLIEFrameWrapper sw : srlWrappers) {
			udiSet.add(sw.getDocIdx());
		}
		ArrayList<Integer> list = new ArrayList<Integer>(udiSet);
		Collections.sort(list);
		return list;
	}
	
	/**
	 * Rebuilds from scratch: one DocWrapper per index, in ascending order, each holding that
	 * document's SRL and nominalization frames.
	 */
	public void prepDocWrappers() {		
		docWrappers.clear();
		List<Integer> docIndices = getDocIndices();
		for (Integer docIdx : docIndices) {
			List<IEFrameWrapper> nomFrames = getNomIEFramesForAbstract(docIdx);
			List<SRLIEFrameWrapper> srlFrames = getSRLFramesForAbstract(docIdx);
			DocWrapper dw = new DocWrapper(docIdx, srlFrames, nomFrames);
			docWrappers.add(dw);
		}
	}
	
	List<IEFrameWrapper> getFrameWrappers() {
		return frameWrappers;
	}

	List<SRLIEFrameWrapper> getSrlWrappers() {
		return srlWrappers;
	}

	List<DocWrapper> getDocWrappers() {
		return docWrappers;
	}

	void setFrameWrappers(List<IEFrameWrapper> frameWrappers) {
		this.frameWrappers = frameWrappers;
	}
	
	/**
	 * Parses the slot's tree and finds the node matching the slot text. It walks up to the nearest
	 * node with tag code 113, then to the highest run of ancestors with that code, and returns
	 * that node's text. Without a matching node or such an ancestor, the slot value is returned
	 * unchanged.
	 */
	public static String estimateLongestNPwithPPs(SlotInfoNode sin) throws ParseTreeManagerException {		
		Node rootNode = ParseTreeManager.asParseTree(sin.getParseTree());
		Node matchingNode = FeatureUtils.findMatchingNode(rootNode, 
				sin.getSi().getValue(), sin.getSentence());
		if (matchingNode == null) {
			return sin.getSi().getValue();
		}		
		Node n = matchingNode;
		while (n != null) {	// find the first NP
			if (TagSetUtils.getPTB2SynTagCode(n.getTag()) == 113) { 
				break;
			}
			n = n.getParent();
		}
		if (n == null) {
			return sin.getSi().getValue();
		}
		// climb while the parent is also an NP
		while (n.getParent() != null && TagSetUtils.getPTB2SynTagCode(n.getParent().getTag()) == 113) {
			n = n.getParent();
		}
		return ParseTreeManager.parseTree2Sentence(n);
	}
}

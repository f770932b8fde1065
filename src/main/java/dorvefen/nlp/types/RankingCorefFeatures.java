package dorvefen.nlp.types;

import java.util.ArrayList;
import java.util.List;

/**
 * Collection of coreference (anaphora) candidates for a given coref index
 * in a document.
 */
public class RankingCorefFeatures {
	private int docIdx;
	private int corefIdx;
	protected List<CorefFeatures> candidateList;
	protected String classLabel = null;

	public RankingCorefFeatures(int docIdx,int corefIdx) {
		this.docIdx = docIdx;
		this.corefIdx = corefIdx;
		candidateList = new ArrayList<CorefFeatures>(2);
	}

	/**
	 * Add a coreference (anaphora) candidate.
	 * @param ac
	 */
	public void add(CorefFeatures ac) {
		candidateList.add(ac);
	}
	
	public int getDocIdx() {
		return docIdx;
	}
	
	public int getCorefIdx() {
		return corefIdx;
	}
	
	/**
	 * The label is taken from the first candidate on first call and cached; with no candidates
	 * this throws, and candidates added later do not change it.
	 */
	public String getClassLabel() {
		if (classLabel == null) {
			CorefFeatures cf = candidateList.get(0);
			classLabel = cf.getLabel();
		}
		return classLabel;
	}
	
	public List<CorefFeatures> getCandidateList() {
		return candidateList;
	}
}

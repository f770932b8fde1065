/*
 * Bundles the prediction output for one sentence and predicate: the predicted arguments, a map
 * from names to ranges, and per-instance sentence results, plus document, sentence and place
 * indices that are set afterwards through setKeyInfo.
 */
package dorvefen.nlp.sp.common;

import dorvefen.nlp.types.Range;

import java.util.List;
import java.util.Map;

/**
 * Prediction results for a sentence and predicate.
 */
public class PBPredictionInfo {

	protected List<SemArgResult> sarList;
	protected Map<String, Range> rangeMap;
	protected String sentence;
	protected String predicate;
	protected int sentIdx;
	protected int docIdx;
	protected int placeIdx;
	protected List<PBSentenceResult> srList;
	
	/**
	 * The lists and map are kept by reference, so later changes made by the caller show through
	 * the getters.
	 */
	public PBPredictionInfo(List<SemArgResult> sarList, Map<String, Range> rangeMap,
			String sentence, String predicate, List<PBSentenceResult> srList) {
		this.sarList = sarList;
		this.rangeMap = rangeMap;
		this.sentence = sentence;
		this.predicate = predicate;
		this.srList = srList;
	}
	
	/**
	 * Until this is called, all three indices read as 0.
	 */
	public void setKeyInfo(int docIdx, int sentIdx, int placeIdx) {
		this.docIdx = docIdx;
		this.sentIdx = sentIdx;
		this.placeIdx = placeIdx;
	}

	public List<SemArgResult> getSarList() {
		return sarList;
	}

	public Map<String, Range> getRangeMap() {
		return rangeMap;
	}

	public String getSentence() {
		return sentence;
	}

	public String getPredicate() {
		return predicate;
	}
	
	public int getSentIdx() {
		return sentIdx;
	}

	public int getDocIdx() {
		return docIdx;
	}

	public int getPlaceIdx() {
		return placeIdx;
	}

	public List<PBSentenceResult> getSrList() {
		return srList;
	}	
}

/*
 * Bundles a predicted frame, its predicate and sentence with the role results, a map from names to
 * Ranges and a list of sentence results. The document, sentence and place indices are set
 * separately through setKeyInfo.
 */
package dorvefen.nlp.sp;

import dorvefen.nlp.types.Range;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PredictionInfo {
	protected List<RoleResult> rrList;
	protected Map<String, Range> rangeMap;
	protected String sentence;
	protected String predictedFrame;
	protected String predicate;
	protected List<SentenceResult> srList;

	/** sequence vars to allow maps keyed by sequence key to the remaining fields above.
	 */
	protected int sentIdx, docIdx, placeIdx;
	
	public PredictionInfo(List<RoleResult> rrList, Map<String, Range> rangeMap,
            String sentence, String predictedFrame, String predicate,
            List<SentenceResult> srList) {
		this.rrList = rrList;
		this.rangeMap = rangeMap;
		this.sentence = sentence;
		this.predictedFrame = predictedFrame;
		this.predicate = predicate;
		// srList is copied, so later changes to the caller's list do not show here, while rrList
		// and rangeMap are kept by reference. A null srList throws.
		this.srList = new ArrayList<SentenceResult>(srList);
	}

	/**
	 * Until this is called, all three indices are 0.
	 */
	public void setKeyInfo(int docIdx, int sentIdx, int placeIdx) {
		this.docIdx = docIdx;
		this.sentIdx = sentIdx;
		this.placeIdx = placeIdx;
	}

	public List<RoleResult> getRrList() {
		return rrList;
	}

	public Map<String, Range> getRangeMap() {
		return rangeMap;
	}

	public String getSentence() {
		return sentence;
	}

	public String getPredictedFrame() {
		return predictedFrame;
	}

	public String getPredicate() {
		return predicate;
	}

	public List<SentenceResult> getSrList() {
		return srList;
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
}

/*
 * Holds the ranking features for one coreference mention. A few values are kept once per mention:
 * pronoun, number, animacy and label. The per-candidate values are kept in parallel lists, where
 * position i describes candidate i. Callers append each candidate with add, which fills score,
 * Hobbs distance and same-sentence flag, and with addExt, which fills head, POS, number, animacy,
 * head-word similarity and occurrence count. Both must be called in the same candidate order for
 * the index getters to line up, and getNumCandidates counts only the add calls.
 */
package dorvefen.nlp.types;

import java.util.ArrayList;
import java.util.List;

public class RankerCorefFeatures  implements IRankerFeatureNames {
	private String text;
	private int corefSentIdx;
	private int corefIdx;
	private int docIdx;
	private List<Boolean> onSameSentenceList;
	private List<Float> candidateScores;
	private List<Integer> candidateHobbsDistances;
	private List<String> candidateHeads;
	private List<String> candidateHeadPOSList;
	private List<String> candidateNumbers;
	private List<String> candidateAnimacities;
	private List<String> hwSimilarList;
	private List<Integer> numOccursList;
	private String pronoun;
	private String corefNumber;
	private String corefAnim;
	private int maxACCount;
	private String label;
	/**
	 * Names the twelve features. The last three are the per-mention ones that isNonRepFeature
	 * picks out, and the other nine have one value per candidate.
	 */
	public static  String[] featureNames = {"candScore","hobbsDistance","onSameSentence",
							"candHead","candHeadPOS","candNumber","candAnim",
							"candHWSimilar","numOccurs",
							"pronoun","corefNumber","corefAnim"
						};
	
	/**
	 * Returns true for features held once per mention rather than per candidate, so a name such as
	 * "candScore" gives false; a null name throws NullPointerException.
	 */
	public static boolean isNonRepFeature(String featureName) {
		return featureName.equals("pronoun") || 
			featureName.equals("corefAnim") ||
			featureName.equals("corefNumber");
	}

	/**
	 * The sentence becomes the text, idx becomes the mention's sentence index and placeIdx becomes
	 * its corefIdx; all candidate lists start empty.
	 */
	public RankerCorefFeatures(String sentence,int idx,int docIdx,int placeIdx,int maxACCount) {
		this.text = sentence;
		this.corefSentIdx = idx;
		this.docIdx = docIdx;
		this.corefIdx  = placeIdx;
		this.maxACCount = maxACCount;
		candidateHobbsDistances = new ArrayList<Integer>(10);
		candidateScores = new ArrayList<Float>(10);
		onSameSentenceList = new ArrayList<Boolean> (10);
		candidateHeads = new ArrayList<String> (10);
		candidateHeadPOSList = new ArrayList<String> (10);
		candidateNumbers = new ArrayList<String> (10);
		candidateAnimacities = new ArrayList<String> (10);
		hwSimilarList = new ArrayList<String> (10);
		numOccursList = new ArrayList<Integer> (10);
	}
	
	/**
	 * Appends to the three lists that toString prints and getNumCandidates counts.
	 */
	public void add(float candidateScore,int hobbsDistance,boolean onSameSentence) {
		candidateScores.add(candidateScore);
		candidateHobbsDistances.add(hobbsDistance);
		onSameSentenceList.add(onSameSentence);
	}
	
	/**
	 * Appends to the six extension lists, which getNumCandidates does not count; if addExt was
	 * called fewer times than add, the getters for these lists throw IndexOutOfBoundsException for
	 * the later indexes.
	 */
	public void addExt(String head,String headPOS,String number,String anim,String hwSimilar,int numOccurs) {
		candidateHeads.add(head);
		candidateHeadPOSList.add(headPOS);
		candidateNumbers.add(number);
		candidateAnimacities.add(anim);
		hwSimilarList.add(hwSimilar);
		numOccursList.add(numOccurs);
	}
	
	public String getLabel() {
		return label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public String getText() {
		return text;
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	/**
	 * Returns the live list, so changes made by the caller show up in this object.
	 */
	public List<Integer> getCandidateHobbsDistances() {
		return candidateHobbsDistances;
	}
	
	public List<Float> getCandidateScores() {
		return candidateScores;
	}
	
	/**
	 * Like the other index getters, throws IndexOutOfBoundsException for an index outside 0 to
	 * size-1 of the list it reads.
	 */
	public Float getCandidateScore(int idx) {
		return candidateScores.get(idx);
	}
	
	public Integer getCandidateHobbsDistance(int idx) {
		return candidateHobbsDistances.get(idx);
	}

	public Boolean getOnSameSentence(int idx) {
		return onSameSentenceList.get(idx);
	}	
	
	public String getCandidateHead(int idx) {
		return candidateHeads.get(idx);
	}
	
	public String getCandidateHeadPOS(int idx) {
		return candidateHeadPOSList.get(idx);	
	}
	
	public String getCandidateNumber(int idx) {
		return candidateNumbers.get(idx);
	}
	public String getCandidateAnimacity(int idx) {
		return candidateAnimacities.get(idx);
	}
	public String getHWSimilar(int idx) {
		return hwSimilarList.get(idx);
	}
	public Integer getNumOccurs(int idx) {
		return numOccursList.get(idx);
	}
	
	/**
	 * Based on candidateScores alone, so it equals the number of add calls.
	 */
	public int getNumCandidates() {
		return candidateScores.size();
	}

	public int getCorefIdx() {
		return corefIdx;
	}

	public int getCorefSentIdx() {
		return corefSentIdx;
	}

	public int getDocIdx() {
		return docIdx;
	}

	public int getMaxACCount() {
		return maxACCount;
	}
	
	public String toString() {
		String EOL = "\n";
		StringBuilder sb = new StringBuilder(250);
		sb.append("RankerCorefFeatures::[");
		sb.append(",corefSentIdx=").append(corefSentIdx);
		sb.append(",docIdx=").append(docIdx);
		sb.append(",corefIdx=").append(corefIdx).append(EOL);
		sb.append(",text=").append(text).append(EOL);
		sb.append(",label=").append(label).append(EOL);
		// Prints one line per candidate from the add lists only, e.g.
		// "0,score=0.7,hobbsDist=2,onSameSentence=true".
		for(int i=0;i < candidateScores.size();i++) {
			sb.append(i).append(",score=").append(candidateScores.get(i));
			sb.append(",hobbsDist=").append(candidateHobbsDistances.get(i));
			sb.append(",onSameSentence=").append(onSameSentenceList.get(i));
			sb.append(EOL);
		}
		return sb.toString();
	}

	/**
	 * @return the pronoun
	 */
	public String getPronoun() {
		return pronoun;
	}

	/**
	 * @param pronoun the pronoun to set
	 */
	public void setPronoun(String pronoun) {
		// Stored lowercased, so "He" and "he" give the same feature value; a null argument throws
		// NullPointerException.
		this.pronoun = pronoun.toLowerCase();
	}

	/**
	 * @return the corefAnim
	 */
	public String getCorefAnim() {
		return corefAnim;
	}

	/**
	 * @param corefAnim the corefAnim to set
	 */
	public void setCorefAnim(String corefAnim) {
		this.corefAnim = corefAnim;
	}

	/**
	 * @param corefIdx the corefIdx to set
	 */
	public void setCorefIdx(int corefIdx) {
		this.corefIdx = corefIdx;
	}

	/**
	 * @return the corefNumber
	 */
	public String getCorefNumber() {
		return corefNumber;
	}

	/**
	 * @param corefNumber the corefNumber to set
	 */
	public void setCorefNumber(String corefNumber) {
		this.corefNumber = corefNumber;
	}
	
	

}

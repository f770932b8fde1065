package dorvefen.nlp.types;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The features of a phrase, used by the relation detectors. Note that a
 * PhraseFeatures object captures <b>individual</b> features of one phrase.
 */
public class PhraseFeatures implements Serializable, IFeatureNames {
	
	/**
	 * Denotes that the predicate is <b>before</b> the current phrase in the
	 * same sentence.
	 */
	private boolean beforePredicate;

	/**
	 * Syntactic relation from predicate to current phrase.
	 */
	private String path;

	/**
	 * Head of this phrase.
	 */
	private String head;

	/**
	 * The string of the head of this phrase.
	 */
	private String headStr;

	/**
	 * POS of the head.
	 */
	private String headPOS;

	/**
	 * Phrase type.
	 */
	private String phraseType;

	/**
	 * Yield of this phrase. See PhraseFeatures#phraseRange.
	 */
	private String phrase;

	/**
	 * The distance from predicate to phrase.
	 */
	private int distance;

	/**
	 * Syntactic frame of the path from predicate to current phrase.
	 */
	private String syntacticFrame;

	/**
	 * The content word (trimmed when set).
	 */
	private String contentWord;

	/**
	 * The content word part-of-speech.
	 */
	private String contentWordPOS;

	/**
	 * Whether the head is animate. The values are: "A", "N", "U". See
	 * PhraseFeatures#ANIMATE, PhraseFeatures#NON_ANIMATE and
	 * PhraseFeatures#UNKNOWN.
	 */
	private String headAnimate;

	/**
	 * Whether the content word is animate. The values are: "A", "N", "U". See
	 * PhraseFeatures#ANIMATE, PhraseFeatures#NON_ANIMATE and
	 * PhraseFeatures#UNKNOWN.
	 */
	private String cwAnimate;

	/**
	 * The comma-separated named entity types of this phrase, for example
	 * "time,place".
	 */
	private String namedEntityTypes;

	/**
	 * The range of the phrase.
	 */
	private Range phraseRange;

	/**
	 * The phrase that is <b>before</b> this phrase.
	 */
	private String phrasePrev;

	/**
	 * The head of the <b>previous</b> phrase.
	 */
	private String headPrev;

	/**
	 * The POS of the head of the previous phrase.
	 */
	private String headPOSPrev;

	/**
	 * The phrase that is <b>after</b> this phrase.
	 */
	private String phraseNext;

	/**
	 * The head of the <b>next</b> phrase.
	 */
	private String headNext;

	/**
	 * The POS of the head of the next phrase.
	 */
	private String headPOSNext;

	/**
	 * The phrase type of the parent of this phrase.
	 */
	private String parentPhraseType;

	/**
	 * The string of the head of the parent phrase.
	 */
	private String parentHeadStr;

	/**
	 * The POS of the head of the parent phrase.
	 */
	private String parentHeadPOS;

	/**
	 * The distance of the parent node.
	 */
	private int parentDistance;

	/**
	 * The path of the parent node.
	 */
	private String parentPath;

	/**
	 * Whether the previous phrase has the same parent.
	 */
	private boolean commonParentPrev;

	/**
	 * Whether the next phrase has the same parent.
	 */
	private boolean commonParentNext;

	/**
	 * List of UMLS Semantic Type nodes. Optional.
	 */
	private List<UMLSSemanticTypeInfo> stList;

	/**
	 * First of up to four UMLS semantic type features; see getUMLSSemType for the UNKNOWN and NONE
	 * fallbacks.
	 */
	public String getUMLSSemanticType1() {
		return getUMLSSemType(0);
	}

	public String getUMLSSemanticType2() {
		return getUMLSSemType(1);
	}

	public String getUMLSSemanticType3() {
		return getUMLSSemType(2);
	}

	public String getUMLSSemanticType4() {
		return getUMLSSemType(3);
	}

	/**
	 * Returns UNKNOWN when no semantic type list was ever set, and NONE when a list exists but has
	 * no entry at this index. Callers can thus tell "not looked up" from "looked up, fewer types".
	 */
	private String getUMLSSemType(int idx) {
		if (stList == null)
			return UNKNOWN;

		if (stList.size() <= idx)
			return NONE;

		UMLSSemanticTypeInfo st = stList.get(idx);
		return st.getSemType();
	}

	/** The ANIMATE constant: {@value}. */
	public static final String ANIMATE = "A";
	/** The NON_ANIMATE constant: {@value}. */
	public static final String NON_ANIMATE = "N";
	/** The UNKNOWN constant: {@value}. */
	public static final String UNKNOWN = "U";
	/** The NONE constant: {@value}. */
	public static final String NONE = "NON";

	/**
	 * Marker strings for the start and end of a sequence.
	 */
	public static final String START_INDC = "[[START]]";
	public static final String END_INDC = "[[END]]";

	private static final long serialVersionUID = -6179141955938648784L;

	/**
	 * Fixed set of named entity type names, filled once when the class loads.
	 */
	private static Set<String> namedEntityTypesSet = new HashSet<String>();
	static {
		String[] neTypes = { "time", "place", "percent", "person", "disease",
				"drug", "dosage", "org", "nation", "ca", "protein", "dna",
				"rna", "cell_type", "cell_line" };
		for (int i = 0; i < neTypes.length; i++)
			namedEntityTypesSet.add(neTypes[i]);
	}

	public boolean isBeforePredicate() {
		return beforePredicate;
	}

	public String getHead() {
		return head;
	}

	public String getHeadPOS() {
		return headPOS;
	}

	public String getContentWord() {
		return contentWord;
	}

	public void setContentWord(String contentWord) {
		// Throws NullPointerException on null; the stored value never carries surrounding
		// whitespace.
		this.contentWord = contentWord.trim();
	}

	public String getContentWordPOS() {
		return contentWordPOS;
	}

	public void setContentWordPOS(String contentWordPOS) {
		this.contentWordPOS = contentWordPOS;
	}

	public String getPath() {
		return path;
	}

	public String getPhrase() {
		return phrase;
	}

	public String getPhraseType() {
		return phraseType;
	}

	public void setBeforePredicate(boolean beforePredicate) {
		this.beforePredicate = beforePredicate;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public void setHeadPOS(String headPOS) {
		this.headPOS = headPOS;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setPhrase(String phrase) {
		this.phrase = phrase;
	}

	public void setPhraseType(String phraseType) {
		this.phraseType = phraseType;
	}

	public int getDistance() {
		return distance;
	}

	public String getSyntacticFrame() {
		return syntacticFrame;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public void setSyntacticFrame(String syntacticFrame) {
		this.syntacticFrame = syntacticFrame;
	}

	public String getHeadStr() {
		return headStr;
	}

	public void setHeadStr(String headStr) {
		this.headStr = headStr;
	}

	public String getNamedEntityTypes() {
		return namedEntityTypes;
	}

	public String[] getNEList() {
		// Throws NullPointerException if no type was ever added or set. An empty string yields a
		// one-element array holding "".
		return namedEntityTypes.split(",");
	}

	/**
	 * Appends with a comma, so adding "time" then "place" gives "time,place". Duplicates are not
	 * filtered.
	 */
	public void addNamedEntityType(String namedEntityType) {
		if (namedEntityTypes == null)
			namedEntityTypes = namedEntityType;
		else
			namedEntityTypes = namedEntityTypes + ',' + namedEntityType;
	}

	/**
	 * Replaces, rather than extends, any types already present. An empty array leaves an empty
	 * string, not null.
	 */
	public void addNamedEntityTypes(NamedEntity[] neArr) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < neArr.length; i++) {
			buf.append(neArr[i].getType());
			if (i+1<neArr.length)
				buf.append(',');
		}
		namedEntityTypes = buf.toString();
	}

	/**
	 * This is a substring test on the joined string, not a match against whole list items, so a
	 * name contained in a longer type name also returns true.
	 */
	public boolean isNamedEntityOfType(String featureName) {
		if (this.namedEntityTypes == null)
			return false;
		return namedEntityTypes.indexOf(featureName) != -1;
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder(300);
		buf.append("PhraseFeatures::[");
		buf.append("phrase=").append(phrase);
		buf.append(",head=").append(head);
		buf.append(",cw=").append(contentWord);
		// Throws NullPointerException if no phrase range has been set.
		buf.append(",range=(").append(phraseRange.getStartIdx());
		buf.append(',').append(phraseRange.getEndIdx()).append(")");
		
		buf.append(']');
		return buf.toString();
	}

	public String getHeadAnimate() {
		return headAnimate;
	}

	public String getCwAnimate() {
		return cwAnimate;
	}

	public void setHeadAnimate(String headAnimate) {
		this.headAnimate = headAnimate;
	}

	public void setCwAnimate(String cwAnimate) {
		this.cwAnimate = cwAnimate;
	}

	/**
	 * Maps 1 to ANIMATE and 2 to NON_ANIMATE; -1 and every other value map to UNKNOWN.
	 */
	public static String toPhraseConstant(int semUtilsType) {
		switch (semUtilsType) {
		case -1:
			return UNKNOWN;
		case 1:
			return ANIMATE;
		case 2:
			return NON_ANIMATE;
		default:
			return UNKNOWN;
		}
	}

	public Range getPhraseRange() {
		return phraseRange;
	}

	public void setPhraseRange(Range phraseRange) {
		this.phraseRange = phraseRange;
	}

	public void setNamedEntityTypes(String namedEntityTypes) {
		this.namedEntityTypes = namedEntityTypes;
	}

	public List<UMLSSemanticTypeInfo> getStList() {
		return stList;
	}

	public void setStList(List<UMLSSemanticTypeInfo> stList) {
		this.stList = stList;
	}

	public String getPhrasePrev() {
		return phrasePrev;
	}

	public void setPhrasePrev(String phrasePrev) {
		this.phrasePrev = phrasePrev;
	}

	public String getHeadPrev() {
		return headPrev;
	}

	public void setHeadPrev(String headPrev) {
		this.headPrev = headPrev;
	}

	public String getHeadPOSPrev() {
		return headPOSPrev;
	}

	public void setHeadPOSPrev(String headPOSPrev) {
		this.headPOSPrev = headPOSPrev;
	}

	public String getPhraseNext() {
		return phraseNext;
	}

	public void setPhraseNext(String phraseNext) {
		this.phraseNext = phraseNext;
	}

	public String getHeadNext() {
		return headNext;
	}

	public void setHeadNext(String headNext) {
		this.headNext = headNext;
	}

	public String getHeadPOSNext() {
		return headPOSNext;
	}

	public void setHeadPOSNext(String headPOSNext) {
		this.headPOSNext = headPOSNext;
	}

	public String getParentPhraseType() {
		return parentPhraseType;
	}

	public void setParentPhraseType(String parentPhraseType) {
		this.parentPhraseType = parentPhraseType;
	}

	public String getParentHeadStr() {
		return parentHeadStr;
	}

	public void setParentHeadStr(String parentHeadStr) {
		this.parentHeadStr = parentHeadStr;
	}

	public String getParentHeadPOS() {
		return parentHeadPOS;
	}

	public void setParentHeadPOS(String parentHeadPOS) {
		this.parentHeadPOS = parentHeadPOS;
	}

	public int getParentDistance() {
		return parentDistance;
	}

	public void setParentDistance(int parentDistance) {
		this.parentDistance = parentDistance;
	}

	public String getParentPath() {
		return parentPath;
	}

	public void setParentPath(String parentPath) {
		this.parentPath = parentPath;
	}

	public boolean isCommonParentPrev() {
		return commonParentPrev;
	}

	public void setCommonParentPrev(boolean commonParentPrev) {
		this.commonParentPrev = commonParentPrev;
	}

	public boolean isCommonParentNext() {
		return commonParentNext;
	}

	public void setCommonParentNext(boolean commonParentNext) {
		this.commonParentNext = commonParentNext;
	}

}

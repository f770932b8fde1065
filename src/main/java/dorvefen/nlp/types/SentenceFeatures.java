/*
 * Serializable holder for one sentence's features at a predicate place. It keeps the predicate,
 * the voice, the subcategorization, the parse-tree sentence, the text, and a list of
 * PhraseFeatures that is either added to one at a time or replaced whole. The copy constructor
 * duplicates the sentence-level values but not the phrases.
 */
package dorvefen.nlp.types;

import dorvefen.util.GenUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Feature holder for training and classification features. One instance for each  sentence. 
 */
public class SentenceFeatures implements Serializable {
	private String predicate;
	private int idx;
	private int docIdx;
	private int placeIdx;
	private boolean passive;
	private String subCategorization;
	private String ptSentence;
	private String text;
	private List<PhraseFeatures> phraseList;
	private int id;

	/**
	 * An explicit value keeps instances serialized earlier readable after compatible class
	 * changes.
	 */
	private static final long serialVersionUID = 4556718174350005002L;
	
	/**
	 * Creates sentence features with the pt sentence passed as parameter.  
	 * @param sentence
	 * @param idx
	 * @param docIdx
	 * @param placeIdx
	 */
	public SentenceFeatures(String sentence,  int idx, int docIdx, int placeIdx ) {
		// The sentence argument is stored as the pt sentence; the text field stays null until
		// setText is called.
		phraseList = new ArrayList<PhraseFeatures>(8);
		ptSentence = sentence;
		this.idx = idx;
		this.docIdx = docIdx;
		this.placeIdx = placeIdx;
	}
	
	public SentenceFeatures(SentenceFeatures other) {
		// The phrase list starts empty and id stays 0, so only the sentence-level values carry
		// over from other.
		phraseList = new ArrayList<PhraseFeatures>(8);
		this.ptSentence = other.ptSentence;
		this.text = other.text;
		this.idx = other.idx;
		this.docIdx = other.docIdx;
		this.placeIdx = other.placeIdx;
		this.passive = other.passive;
		this.subCategorization = other.subCategorization;
		this.predicate = other.predicate;
	}
	
	public boolean isPassive() {
		return passive;
	}
	
	public List<PhraseFeatures> getPhraseList() {
		return phraseList;
	}
	
	public String getPredicate() {
		return predicate;
	}

	public String getSubCategorization() {
		return subCategorization;
	}
	
	public String getPtSentence() {
		return ptSentence;
	}
	
	public void setPassive(boolean passive) {
		this.passive =passive;
	}

	public void setPredicate(String predicate) {
		this.predicate = predicate;
	}
	
	public void setSubCategorization(String subCategorization) {
		this.subCategorization = subCategorization;
	}
	
	public void addPhraseFeatures(PhraseFeatures pf) {
		phraseList.add(pf);
	}
	
	public void setPhraseList(List<PhraseFeatures> pfList) {
		// Stores the given list itself, so later changes made by the caller show up in this
		// object.
		this.phraseList = pfList;
	}
	public void setPtSentence(String sentence) {
		ptSentence = sentence;
	}

	public int getIdx() {
		return idx;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getDocIdx() {
		return docIdx;
	}

	public int getPlaceIdx() {
		return placeIdx;
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("SentenceFeatures::[");
		// Prints the position as docIdx:idx:placeIdx, e.g. "4:2:0".
		sb.append(docIdx).append(':').append(idx).append(':').append(placeIdx);
		sb.append("\n").append(GenUtils.formatText(text,100));
		sb.append("]");
		return sb.toString();
	}
}

/*
 * Holds one sentence entry identified by document, sentence and place indices plus a predicate,
 * with its instances kept in the order they were added.
 */
package dorvefen.nlp.sp.common;

import dorvefen.util.GenUtils;

import java.util.ArrayList;
import java.util.List;

public class SentenceRec {

	/**
	 * Not set by the constructor; it stays null until code in the package assigns it, as the XML
	 * handler does at the text end tag.
	 */
	String sentence;
	int docIdx;
	int sentIdx;
	int placeIdx;
	String predicate;
	
	List<InstanceRec> instances = new ArrayList<InstanceRec>(10);

	public SentenceRec(int docIdx, int sentIdx, int placeIdx, String predicate) {
		this.docIdx = docIdx;
		this.sentIdx = sentIdx;
		this.placeIdx = placeIdx;
		this.predicate = predicate;
	}
	
	public void addInstance(InstanceRec ir) {
		this.instances.add(ir);
	}
	
	/**
	 * Builds the key from all four identifying parts through GenUtils.getSentenceKey.
	 */
	public String getSentenceKey() {
		return GenUtils.getSentenceKey(this.docIdx, this.sentIdx, this.placeIdx, this.predicate);
	}
	
	/**
	 * The predicate is left out of this text, and each instance prints on its own line.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("SentenceRec::[");
		sb.append("docIdx:").append(this.docIdx);
		sb.append(",sentIdx:").append(this.sentIdx);
		sb.append(",placeIdx:").append(this.placeIdx);
		sb.append("\nsentence:").append(this.sentence);
		sb.append("\n");
		for (InstanceRec ir : this.instances) {
			sb.append(ir.toString()).append("\n");
		}
		sb.append(']');
		return sb.toString();
	}

	public String getSentence() {
		return sentence;
	}

	public int getDocIdx() {
		return docIdx;
	}

	public int getSentIdx() {
		return sentIdx;
	}

	public int getPlaceIdx() {
		return placeIdx;
	}

	public String getPredicate() {
		return predicate;
	}

	public List<InstanceRec> getInstances() {
		return instances;
	}	
}

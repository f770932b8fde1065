/*
 * Holds one instance from the parsed data: its id, class label, fe attribute, phrase text with
 * start and end offsets, and an optional list of features.
 */
package dorvefen.nlp.sp.common;

import java.util.ArrayList;
import java.util.List;

public class InstanceRec {

	int id;
	String classLabel;
	String fe;
	String phrase;
	int start;
	int end;
	
	/**
	 * Stays null until the first addFeature call, so getFeatures can return null; hasFeatures
	 * covers both the null and the empty case.
	 */
	List<FeatureRec> features;
	
	public InstanceRec(int id) {
		this.id = id;
	}
	
	public boolean hasFeatures() {
		return (this.features != null && !this.features.isEmpty());
	}
	
	public void addFeature(FeatureRec fr) {
		if (this.features == null) {
			this.features = new ArrayList<FeatureRec>(10);
		}
		this.features.add(fr);
	}
	
	/**
	 * Prints only the id and phrase.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("InstanceRec::[");
		sb.append("id:").append(this.id);
		sb.append(",phrase:").append(this.phrase);
		sb.append(']');
		return sb.toString();
	}

	public int getId() {
		return id;
	}

	public String getClassLabel() {
		return classLabel;
	}

	public String getFe() {
		return fe;
	}

	public String getPhrase() {
		return phrase;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public List<FeatureRec> getFeatures() {
		return features;
	}
}

/*
 * Holds one argument phrase found for a predicate in a sentence, with its score, classifier,
 * frame, semantic role and an optional label. A static block builds fnMap from featureNames and
 * pdMap from the JavaBeans properties of this class. With these maps, getProperty can fetch any
 * feature by its name through the matching getter. getKey gives a cached string identity built
 * from the position fields and the phrase.
 */
package dorvefen.nlp.types;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores the classification features (score, classifier, frame, semantic role) of an argument phrase
 * at a predicate place.
 */
public class SRLRerankerFeatures implements ISRLRerankerFeatureNames {
	private int docIdx;
	private int sentIdx;
	private int placeIdx;
	private String predicate;
	private String phrase;
	private int startIdx;
	private int endIdx;
	private float score;
	private String classifier;
	private String frame;
	private String semRole;
	private String label;
	/**
	 * Cache for getKey; it stays null until the first call.
	 */
	String key = null;
	
	public static  String[] featureNames = {"score","classifier","frame","semRole"};
	/**
	 * Maps each feature name to itself and is filled in the static block.
	 */
	public static Map<String,String> fnMap = new HashMap<String,String> (7);
	/**
	 * Maps each getter-backed property name found by introspection to its descriptor, e.g. "score"
	 * to the descriptor for getScore.
	 */
	public static Map<String,PropertyDescriptor> pdMap = new HashMap<String,PropertyDescriptor> (7);
	static {
		for(int i=0;i < featureNames.length;i++) {
			fnMap.put(featureNames[i],featureNames[i]);		
		}
		try {
			BeanInfo bi = Introspector.getBeanInfo(SRLRerankerFeatures.class);
			for(PropertyDescriptor pd: bi.getPropertyDescriptors()) {
				pdMap.put(pd.getName(),pd);
			}
		} catch(Exception x) {
			x.printStackTrace();
		}
	}

	public SRLRerankerFeatures(int  docIdx,int sentIdx,int placeIdx,String predicate,String phrase,int startIdx,int endIdx) {
		this.docIdx = docIdx;
		this.sentIdx = sentIdx;
		this.placeIdx = placeIdx;
		this.predicate = predicate;
		this.phrase = phrase;
		this.startIdx = startIdx;
		this.endIdx = endIdx;
	}
	
	/**
	 * Calls the property's getter by reflection, so primitive values come back boxed (score as a
	 * Float). An unknown name gives a null descriptor, and the resulting NullPointerException is
	 * caught here along with any invocation error. In either case the name and trace are printed
	 * and null is returned.
	 */
	public Object getProperty(String propertyName) {
		PropertyDescriptor pd = pdMap.get(propertyName);
		try {
			Object rv = pd.getReadMethod().invoke(this);
			return rv;
		} catch(Exception e) {
			System.out.println("Property:" + propertyName);
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Built once in the form docIdx:sentIdx:placeIdx:phrase, e.g. "3:1:2:the cat". The cache stays
	 * valid because none of these fields has a setter. startIdx and endIdx are not part of the
	 * key.
	 */
	public String getKey() {
		if (key != null) {
			return key;
		}
		StringBuilder sb = new StringBuilder(); 
		sb.append(docIdx).append(':');
		sb.append(sentIdx).append(':');
		sb.append(placeIdx).append(':');
		sb.append(this.phrase);
		key = sb.toString();
		return key; 
	}
	public float getScore() {
		return score;
	}
	public void setScore(float score) {
		this.score = score;
	}
	public String getClassifier() {
		return classifier;
	}
	public void setClassifier(String classifier) {
		this.classifier = classifier;
	}
	public String getFrame() {
		return frame;
	}
	public void setFrame(String frame) {
		this.frame = frame;
	}
	public String getSemRole() {
		return semRole;
	}
	public void setSemRole(String semRole) {
		this.semRole = semRole;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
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
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("SRLRerankerFeatures::[");
		sb.append("docIdx=").append(docIdx);
		sb.append(",sentIdx=").append(sentIdx);
		sb.append(",placeIdx=").append(placeIdx);
		sb.append(",phrase=").append(phrase).append("\n");
		sb.append("score=").append(score);
		sb.append(",classifier=").append(classifier);
		sb.append(",frame=").append(frame);
		sb.append(",semRole=").append(semRole);
		sb.append(",label=").append(label);
		sb.append(']');
		return sb.toString();
	}

	/**
	 * @return the phrase
	 */
	public String getPhrase() {
		return phrase;
	}

	public String getPredicate() {
		return predicate;
	}

	public int getStartIdx() {
		return startIdx;
	}

	public int getEndIdx() {
		return endIdx;
	}	

}

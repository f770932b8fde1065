/*
 * Holds an ordered list of feature names that decides which features are accepted and in what
 * order they are processed. The names come from a list or from a profile XML element holding a
 * description and one feature element per name, and toXml writes the same shape back. featureSet
 * answers eligibility checks, and feature2LocMap records each name's 0-based position.
 */
package dorvefen.nlp.common.classification.feature;

import dorvefen.util.GenUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

public class FeatureProfile {
	protected List<String> features; //order matters!
	protected Set<String> featureSet;
	/**
	 * For a duplicate name the last position wins, while the list keeps every occurrence.
	 */
	protected Map<String, Integer> feature2LocMap;
	protected String description;
	
	public FeatureProfile(){
		features = new ArrayList<String>();
		featureSet = new HashSet<String>();
		feature2LocMap = new HashMap<String, Integer>();
	}
	
	public FeatureProfile(List<String> features, String descr){
		this();
		// The caller's list becomes the field itself, so later changes to it show in getFeatures
		// but not in featureSet or feature2LocMap.
		this.features = features;
		this.description = descr;
		int locIdx = 0;
		for(String feature : features){
			this.feature2LocMap.put(feature, locIdx);
			this.featureSet.add(feature);
			locIdx++;
		}		
	}
	
	public FeatureProfile(String profileXmlFile) throws Exception{
		this();
		Element rootEl = GenUtils.loadXML(profileXmlFile);
		fromXml(rootEl, this);
	}
	
	public Element toXml(){
		Element el = new Element("profile");
		Element descrEl = new Element("description");
		if(description != null){
			descrEl.setText(description);
		}
		el.addContent(descrEl);
		
		for(String feature : this.features){
			Element fe = new Element("feature");
			fe.setAttribute("name", feature);
			el.addContent(fe);
		}
		return el;
	}

	public static FeatureProfile fromXml(Element el){
		FeatureProfile fp = new FeatureProfile();
		fromXml(el, fp);
		return fp;
	}
	
	@SuppressWarnings("unchecked")
	static void fromXml(Element el, FeatureProfile fp){
		// The text is trimmed, so an empty or whitespace-only description leaves description
		// unset; toXml writes an empty element for a null description, and that element reads back
		// the same way.
		String descr = el.getChildTextTrim("description");
		if(descr.length() > 0){
			fp.description = descr;
		}		
		List<Object> children = el.getChildren("feature");
		int locIdx = 0;
		for(Object o : children){
			Element ce = (Element)o;
			String fn = ce.getAttributeValue("name");
			fp.features.add(fn);
			fp.featureSet.add(fn);
			fp.feature2LocMap.put(fn, locIdx);
			locIdx++;
		}		
	}
	
	public List<String> getFeatures(){
		return features;
	}
	
	public boolean isEligible(String featureName){
		return this.featureSet.contains(featureName);
	}
	
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("FeatureProfile::[");
		for(String fn : features){
			sb.append("\n\t").append(fn);
		}
		sb.append(']');
		return sb.toString();
	}
	
}

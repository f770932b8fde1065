/*
 * Maps feature names to string values; adding an existing name replaces its value, and
 * getFeatureNames returns a new list in the map's unspecified key order.
 */
package dorvefen.nlp.types;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeatureSet {
	
	Map<String, String> featureMap = new HashMap<String, String>(17);
	
	public FeatureSet () { }
	
	public void add(String featureName, String value)
	{
		featureMap.put(featureName, value);
	}
	
	public String getValue(String featureName) {
		return featureMap.get(featureName);
	}
	
	public List<String> getFeatureNames() {
		return new ArrayList<String>(featureMap.keySet());
	}

}

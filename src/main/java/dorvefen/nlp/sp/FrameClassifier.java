/*
 * Collects the SVM outputs for one frame and groups them by sentence-instances key, so that the
 * score of a given instance can be looked up later. addIW files each wrapper under the key from
 * its getSii and creates the list the first time that key appears. getSVMOutput finds that list
 * and scans it for a matching instance index. dump writes everything to the shared logger. Because
 * the map is a HashMap keyed by SentenceInstancesInfo, lookups depend on that class's equals and
 * hashCode.
 */
package dorvefen.nlp.sp;

import dorvefen.nlp.common.classification.InstanceInfo;
import dorvefen.nlp.common.classification.SentenceInstancesInfo;
import dorvefen.util.LogMultiplexer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Encapsulates the collection of wsd classification results for a particular Frame.
 * Includes a map of SentenceInstancesInfo keys to lists of per instance information 
 * 
 *
 */
public class FrameClassifier implements Serializable {
	private static final long serialVersionUID = 5818330394778202103L;
	
	protected String frameKey;
	
	/** map of sii to list of per instance info */
	protected Map<SentenceInstancesInfo, List<InstanceInfoWrapper>> stIWListMap = 
	    new HashMap<SentenceInstancesInfo, List<InstanceInfoWrapper>>();
	
	/**
	 * Static, so all classifiers share this logger and it is not part of the serialized state.
	 */
	static final LogMultiplexer _lm = LogMultiplexer.getLogger("SVMSemanticRoleLabeler");
	
	public FrameClassifier(String frameKey) {
		this.frameKey = frameKey;
	}

	/**
	 * Throws if addIW never stored anything under this sentence key. Returns 0 when the key exists
	 * but no wrapper has the same instance index, so a missing instance looks the same as a real
	 * output of 0. If two wrappers share an index, the first one added wins.
	 */
	public float getSVMOutput(SentenceInstancesInfo sii, InstanceInfo ii) {
		List<InstanceInfoWrapper> iwList = stIWListMap.get(sii);
		if (iwList == null) {
			throw new RuntimeException("**** no iwList for sii:" + sii.getSentence());
		}
		for(InstanceInfoWrapper iw : iwList) {
			if (iw.getIi().getInstanceIdx() == ii.getInstanceIdx()) {
				return iw.getSvmOutput();
			}
		}
		return 0;
	}
	
    /**
     * caches an instance's SVM output under its sentence instances info.
     * @param iw
     */
	public void addIW(InstanceInfoWrapper iw) {
		// Nothing is checked for duplicates, so adding the same wrapper twice appends it twice.
		List<InstanceInfoWrapper> iwList = stIWListMap.get(iw.getSii());
		if (iwList == null) {
			iwList = new ArrayList<InstanceInfoWrapper>(1);
			stIWListMap.put(iw.getSii(), iwList);
		}
		iwList.add(iw);
	}
	
	public void dump() {
		_lm.info("WSD CLASSIFIER for Frame:" + frameKey);
		for(Map.Entry<SentenceInstancesInfo, List<InstanceInfoWrapper>> entry : stIWListMap.entrySet()) {
			SentenceInstancesInfo sii = entry.getKey();
			List<InstanceInfoWrapper> iwList = entry.getValue();
			_lm.info(sii.getSentence());
			for(InstanceInfoWrapper iw : iwList) {
				_lm.info(iw.getIi().getInstanceIdx() + " " + iw.getSvmOutput());
			}
		}
	}
	
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("FrameClassifier::[");
		buf.append("frameKey=").append(frameKey);
		buf.append(",instanceSize=").append(stIWListMap.size());
		return buf.toString();
	}

	public String getFrameKey() {
	    return frameKey;
	}

	/**
	 * Returns the live map, so changes made by the caller alter this classifier's state.
	 */
	public Map<SentenceInstancesInfo, List<InstanceInfoWrapper>> getStIWListMap() {
    	return stIWListMap;
    }
}

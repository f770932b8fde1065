/*
 * Collects classifier scores for one frame element, grouped by sentence. addIW files each
 * InstanceInfoWrapper under its SentenceInstancesInfo, getSVMOutput later finds a score by
 * matching instance index within that sentence's list, and dump logs everything held. The map is
 * the only state, and getStIWListMap returns it directly, so callers' changes show up here.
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

public class RoleClassifier implements Serializable {
	
	private static final long serialVersionUID = 8694299215308859203L;
	protected String feName;
	/**
	 * One list per sentence, created on the first addIW for it; wrappers stay in insertion order.
	 */
	protected Map<SentenceInstancesInfo, List<InstanceInfoWrapper>> stIWListMap = new HashMap<SentenceInstancesInfo, List<InstanceInfoWrapper>>();
	
	static final LogMultiplexer _lm = LogMultiplexer.getLogger("SVMSemanticRoleLabeler");
	
	public RoleClassifier(String name) {
		feName = name;
	}
	
	/**
	 * Expects sii to have had at least one wrapper added. Scans linearly: if two wrappers share an
	 * index the first added wins, and an index with no wrapper yields 0.0f.
	 */
	public float getSVMOutput(SentenceInstancesInfo sii, InstanceInfo ii) {
		List<InstanceInfoWrapper> iwList = stIWListMap.get(sii);
		for(InstanceInfoWrapper iw : iwList)  {
			if(iw.getIi().getInstanceIdx() == ii.getInstanceIdx()) {
				return iw.getSvmOutput();
			}
		}
		
		return 0.0f;
	}

	public void addIW(InstanceInfoWrapper iw) {
		List<InstanceInfoWrapper> iwList = stIWListMap.get(iw.getSii());
		if(iwList == null) {
			iwList = new ArrayList<InstanceInfoWrapper>(1);
			stIWListMap.put(iw.getSii(), iwList);
		}
		
		// There is no duplicate check, so adding the same instance again appends a second entry.
		iwList.add(iw);
	}

	public String getFeName() { return feName; }
	
	public Map<SentenceInstancesInfo, List<InstanceInfoWrapper>> getStIWListMap() { 
		return stIWListMap; 
	}
	
	public void dump() {
		_lm.info("ROLE CLASSIFIER for Frame Element:" + feName);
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
		StringBuffer buf = new StringBuffer();
		buf.append("RoleClassifier::[");
		buf.append("feName=").append(feName);
		// Counts sentences (map keys), not wrappers: three wrappers spread over two sentences give
		// 2.
		buf.append(",instanceSize=").append(stIWListMap.size());
		return buf.toString();
	}
}

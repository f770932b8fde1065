/*
 * Holds one argument name's SVM outputs for instances, grouped by the sentence they belong to, and
 * looks up an output by sentence and instance index.
 */
package dorvefen.nlp.sp;

import dorvefen.nlp.common.classification.InstanceInfo;
import dorvefen.nlp.common.classification.SentenceInstancesInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SemArgClassifier implements Serializable {
	private static final long serialVersionUID = 1;
	String argName;
	protected Map<SentenceInstancesInfo, List<InstanceInfoWrapper>> stIWListMap = new HashMap<>();

	public SemArgClassifier(String argName) {
		this.argName = argName;

	}

	/**
	 * Scans that sentence's list for the instance index and returns 0.0f when it is absent; a
	 * sentence that was never added gives a null list and a NullPointerException.
	 */
	public float getSVMOutput(SentenceInstancesInfo sii, InstanceInfo ii) {
		List<InstanceInfoWrapper> iwList = stIWListMap.get(sii);
		for (InstanceInfoWrapper iw : iwList) {
			if (iw.getIi().getInstanceIdx() == ii.getInstanceIdx()) {
				return iw.getSvmOutput();
			}
		}
		return 0.0f;
	}

	public void addIW(InstanceInfoWrapper iw) {
		// Sentences serve as HashMap keys, so grouping depends on SentenceInstancesInfo equality.
		List<InstanceInfoWrapper> iwList = stIWListMap.get(iw.getSii());
		if (iwList == null) {
			iwList = new ArrayList<>(1);
			stIWListMap.put(iw.getSii(), iwList);
		}
		iwList.add(iw);
	}

	public Map<SentenceInstancesInfo, List<InstanceInfoWrapper>> getStIWListMap() {
		return stIWListMap;
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("SemArgClassifier::[");
		buf.append("argName=").append(argName);
		// instanceSize counts sentences, not instances.
		buf.append(",instanceSize=").append(stIWListMap.size());

		return buf.toString();
	}

	public String getArgName() {
		return argName;
	}
}

package dorvefen.nlp.sp;

import dorvefen.nlp.common.classification.InstanceInfo;
import dorvefen.nlp.common.classification.SentenceInstancesInfo;

import java.io.Serializable;

/**
 * Class wraps an InstanceInfo class to cache additional information about an instance,
 * such as its SVM output and the predicate of its sentence instances info.
 * 
 * This is the basic class behind the FrameClassifier structure
 */
public class InstanceInfoWrapper implements Serializable{
	private static final long serialVersionUID = -7280184253041693232L;
	SentenceInstancesInfo sii;
	InstanceInfo ii;
	/**
	 * Stays 0 until setSvmOutput is called, so an unset output reads as 0.
	 */
	float svmOutput;
	String predicate;
	
	public InstanceInfoWrapper(InstanceInfo ii, SentenceInstancesInfo sii) {
		this.ii = ii;
		this.sii = sii;
		// The predicate is copied at construction, so later changes to the sii's predicate are not
		// reflected here.
		this.predicate = sii.getPredicate();
	}

	public InstanceInfo getIi() {
		return ii;
	}

	public SentenceInstancesInfo getSii() {
		return sii;
	}

	public float getSvmOutput() {
		return svmOutput;
	}
	
	public void setSvmOutput(float svmOutput) {
		this.svmOutput = svmOutput;
	}

	public String getPredicate() {
		return predicate;
	}

	@Override
    public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("InstanceInfoWrapper::[");
		sb.append("svm=").append(svmOutput).append(",");
		sb.append(ii.toString());
		sb.append("]");
		return sb.toString();
	}
}

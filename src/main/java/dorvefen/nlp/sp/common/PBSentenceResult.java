package dorvefen.nlp.sp.common;

import dorvefen.nlp.common.classification.InstanceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Predicted semantic argument roles for one sentence instance.
 */
public class PBSentenceResult {

	protected String sentence;
	protected InstanceInfo ii;
	protected List<SemArgResult> roles = new ArrayList<SemArgResult>(1);
	
	public PBSentenceResult(String sentence, InstanceInfo ii) {
		this.sentence = sentence;
		this.ii = ii;
	}
	
	public void addRole(SemArgResult sar) {
		this.roles.add(sar);
	}
	
	/**
	 * Returns the role with the highest SVM output above -1, or null if none.
	 */
	public SemArgResult getBestPredictedSemArgument() {
		// Scores at or below -1 never win, so an empty role list or all-low scores give null; on
		// ties the earliest role is kept.
		float max = -1f;
		SemArgResult bestSAR = null;
		for (SemArgResult sar : this.roles) {
			if (sar.getSvmOut() > max) {
				max = sar.getSvmOut();
				bestSAR = sar;
			}
		}
		return bestSAR;
	}	

	public String getSentence() {
		return sentence;
	}
	public InstanceInfo getIi() {
		return ii;
	}
	public List<SemArgResult> getRoles() {
		return roles;
	}	
}

/*
 * Accumulates counts for one entity type from wrapped NEs and derives precision, recall and F1 as
 * percentages. addNEInfo skips NEs of other types, counts gold NEs, and sorts type codes 1, 2 and
 * 3 into correct, false-positive and false-negative counts. calcStats must run after all adds for
 * the stat getters to reflect them. The string getters format the values with at most one decimal.
 */
package dorvefen.util.nif.ner;

import java.text.DecimalFormat;

/**
 * Contains various Precision/Recall/F1 stats for given NE label type
 *
 */
public class ClassificationResult {
	String entityType;
	int numNEs = 0;
	int numCorrect = 0;
	int numFP = 0;
	int numFN = 0;
	double precision = 0;
	double recall = 0;
	/**
	 * Shared by all instances; the pattern gives at most one fraction digit, so 66.666… becomes
	 * "66.7".
	 */
	static DecimalFormat myFormatter = new DecimalFormat("###.#");
	
	double F1;
	public ClassificationResult(String entityType) {
		this.entityType = entityType;
	}
	
	/**
	 * The golden count is independent of the type code, so one wrapper can raise both numNEs and
	 * one of the three counts; any other code changes only numNEs.
	 */
	public void addNEInfo(ClassificationResultManager.NEInfoWrapper nw) {
		if (!nw.nei.getType().equals(entityType)) {
			return;
		}
		
		if (nw.golden) {
			numNEs++;
		}
		
		if (nw.type == 1) {
			numCorrect++;
		}
		if (nw.type == 2) {
			numFP++;
		}
		if (nw.type == 3) {
			numFN++;
		}		
	}
	
	/**
	 * With 3 correct, 1 FP and 2 FN, precision is 75.0, recall 60.0 and F1 = 2·75·60/135 ≈ 66.7. A
	 * zero denominator leaves the previous value, initially 0. Requiring both values above zero
	 * keeps F1 from dividing by zero.
	 */
	public void calcStats() {
		if (numCorrect + numFP > 0) { 
			precision = (double) numCorrect / (double) (numCorrect + numFP) * 100.;
		}
		if (numCorrect + numFN > 0) {
			recall = (double) numCorrect / (double) (numCorrect + numFN) * 100.;
		}
		if (precision > 0 && recall > 0) {
			F1 = (2*precision*recall)/(precision+recall);			
		}
		else {
			F1 = 0;
		}
	}
	
	/**
	 * A later calcStats overwrites this value unless numCorrect + numFN is 0.
	 */
	public void setRecall(double recall) {
		this.recall = recall;
	}
	
	public String getEntityType() {
		return entityType;
	}

	public int getNumNEs() {
		return numNEs;
	}

	public int getNumCorrect() {
		return numCorrect;
	}

	public int getNumFP() {
		return numFP;
	}

	public int getNumFN() {
		return numFN;
	}

	public double getPrecision() {
		return precision;
	}

	public double getRecall() {
		return recall;
	}

	public double getF1() {
		return F1;
	}

	public String getF1Str() {	
		return myFormatter.format(F1);
	}
	
	public String getRecallStr() {
		return myFormatter.format(recall);
	}
		
	public String getPrecisionStr() {
		return myFormatter.format(precision);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ClassificationResult [entityType=");
		builder.append(entityType);
		builder.append(", F1=");
		builder.append(F1);
		builder.append(", precision=");
		builder.append(precision);
		builder.append(", recall=");
		builder.append(recall);
		builder.append(", numNEs=");
		builder.append(numNEs);
		builder.append(", numCorrect=");
		builder.append(numCorrect);
		builder.append(", numFP=");
		builder.append(numFP);
		builder.append(", numFN=");
		builder.append(numFN);
		builder.append("]");
		return builder.toString();
	}
	
	
}

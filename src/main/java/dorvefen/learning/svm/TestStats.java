package dorvefen.learning.svm;

/**
 * Results of a classification run on a labeled test set. Accuracy, precision and recall are
 * percentages, as svm_classify reports them.
 */
public class TestStats {
	double accuracy;
	double precision;
	double recall;
	/**
	 * The correct and incorrect counts have setters only; toString is where they are reported.
	 */
	int numCorrect;
	int numIncorrect;

	public TestStats() {
	}

	/**
	 * The harmonic mean of precision and recall, as a percentage; 0 when both are 0.
	 */
	public double getF1() {
		// Guards 0/0; e.g. precision 80 and recall 60 give 2*80*60/140, about 68.57.
		if (precision + recall == 0) {
			return 0;
		}
		return 2 * precision * recall / (precision + recall);
	}

	public double getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(double accuracy) {
		this.accuracy = accuracy;
	}

	public double getPrecision() {
		return precision;
	}

	public void setPrecision(double precision) {
		this.precision = precision;
	}

	public double getRecall() {
		return recall;
	}

	public void setRecall(double recall) {
		this.recall = recall;
	}

	public void setNumCorrect(int numCorrect) {
		this.numCorrect = numCorrect;
	}

	public void setNumIncorrect(int numIncorrect) {
		this.numIncorrect = numIncorrect;
	}

	public String toString() {
		StringBuilder buf = new StringBuilder(128);
		buf.append("TestStats::[");
		buf.append("accuracy=").append(accuracy);
		buf.append(",correct=").append(numCorrect);
		buf.append(",incorrect=").append(numIncorrect);
		buf.append(",precision=").append(precision);
		buf.append(",recall=").append(recall);
		buf.append(",F1=").append(getF1());
		buf.append(']');
		return buf.toString();
	}
}

/*
 * Pairs an instance index with its correct label; this class sets both only in its constructor.
 */
package dorvefen.nlp.sp;

public class MisclassifiedInfo {
	int instIdx;
	String correctLabel;
	
	public MisclassifiedInfo(int instIdx, String correctLabel) {
		this.instIdx = instIdx;
		this.correctLabel = correctLabel;
	}

	public int getInstIdx() {
    	return instIdx;
    }

	public String getCorrectLabel() {
    	return correctLabel;
    }

}

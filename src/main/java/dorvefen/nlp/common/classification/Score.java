/*
 * Holds one classifier score with an identifier, a data instance id and a class label, ordered by
 * score alone.
 */
package dorvefen.nlp.common.classification;

/**
 * This class holds each score computed during running a classifier on each data
 * instance.
 * 
 * 
 */
public class Score implements Comparable<Score> {

	private float score;
	private String indentifier;
	private int dataInstanceId;
	private int classLabel = 0;

	public Score(float score, String identifier, int dataInstanceId,
			int classLabel) {
		this.score = score;
		this.indentifier = identifier;
		this.dataInstanceId = dataInstanceId;
		this.classLabel = classLabel;
	}

	public float getScore() {
		return score;
	}

	public String getIndentifier() {
		return indentifier;
	}

	public int getDataInstanceId() {
		return dataInstanceId;
	}

	public int getClassLabel() {
		return classLabel;
	}

	/**
	 * Orders by the float score only: 0.7 against 0.4 gives 1, equal scores give 0 whatever the
	 * identifier or label, and a NaN on either side gives -1.
	 */
	public int compareTo(Score other) {
		if (other.score == score) {
			return 0;
		} else if (score > other.score) {
			return 1;
		}
		return -1;
	}
}

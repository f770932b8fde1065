package dorvefen.nlp.common.classification;

import dorvefen.nlp.common.classification.feature.HRDataInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class holds the list of scores computed during running a classifiers on
 * different hypothesis
 * 
 * 
 */
public class LearnerResult {

	/**
	 * Starts with room for one, since usually one score is added per hypothesis.
	 */
	private List<Score> scores;
	private HRDataInstance hrdi; // hypothesis reflected

	public LearnerResult(HRDataInstance hrdi) {
		this.hrdi = hrdi;
		scores = new ArrayList<Score>(1);
	}

	public void add(Score score) {
		scores.add(score);
	}

	/**
	 * Throws NoSuchElementException when no score has been added yet.
	 */
	public Score getLargestScore() {
		return Collections.max(scores);
	}

	public List<Score> getScores() {
		return scores;
	}

	public HRDataInstance getHrdi() {
		return hrdi;
	}
}

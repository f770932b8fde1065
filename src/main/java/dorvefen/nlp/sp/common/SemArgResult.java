/*
 * One predicted argument: the phrase and its range, the argument name, the SVM score, and a
 * gold-standard label that a caller may set later.
 */
package dorvefen.nlp.sp.common;

import dorvefen.nlp.types.Range;

/**
 * Result of a predicted SemArg.
 */
public class SemArgResult {

	protected String phrase;
	protected Range phraseRange;
	String argName;
	protected float svmOut;
	/**
	 * Starts at -1, equal to NA, so an unjudged result is told apart from CORRECT (1) and
	 * INCORRECT (0).
	 */
	protected int gsLabel = -1;
	
	public static final int NA = -1;
	public static final int CORRECT = 1;
	public static final int INCORRECT = 0;
	
	public SemArgResult(String phrase, Range phraseRange, String argName, float svmOut) {
		this.phrase = phrase;
		this.phraseRange = phraseRange;
		this.argName = argName;
		this.svmOut = svmOut;
	}

	public int getGsLabel() {
		return gsLabel;
	}

	public void setGsLabel(int gsLabel) {
		this.gsLabel = gsLabel;
	}

	public String getPhrase() {
		return phrase;
	}

	public Range getPhraseRange() {
		return phraseRange;
	}

	public String getArgName() {
		return argName;
	}

	public float getSvmOut() {
		return svmOut;
	}	
}

/*
 * Holds one candidate role assignment: a phrase and its range, the frame element it fills, the
 * frames it belongs to, its SVM score and an optional gold-standard label.
 */
package dorvefen.nlp.sp;

import dorvefen.nlp.types.Range;

public class RoleResult {
	protected String phrase;
	protected Range phraseRange;
	protected String frameElement;
	protected String[] frames;
	protected String framesStr;
	protected float svmOut;
	/**
	 * Stays NA (-1) until setGsLabel sets CORRECT (1) or INCORRECT (0).
	 */
	protected int gsLabel = NA;
	
	public static final int NA = -1;
	public static final int CORRECT = 1;
	public static final int INCORRECT = 0;
	
	public RoleResult(String phrase, Range phraseRange, String frameElement, String frames, 
		float svmOut) {
		this.phrase = phrase;
		this.phraseRange = phraseRange;
		this.frameElement = frameElement;
		this.framesStr = frames;	
		this.svmOut = svmOut;
		// Splits the comma-separated frame list once; "Motion,Travel" gives two entries, and
		// hasFrame then needs an exact match with one of them.
		this.frames = framesStr.split(",");
	}
	
	public String getFrameElement() { return frameElement; }
	public String getFrames() { return framesStr; }
	public Range getPhraseRange() { return phraseRange; }
	public String[] getAllFrames() { return frames; }
	public boolean hasFrame(String theFrame) {
		for(int i=0; i<frames.length; i++) {
			if(frames[i].equals(theFrame)) return true;
		}
		
		return false;
	}
	public String getPhrase() { 
		return phrase; 
	}
	public float getSvmOut() {
		return svmOut;
	}
	public int getGsLabel() {
		return gsLabel;
	}

	public void setGsLabel(int gsLabel) {
		this.gsLabel = gsLabel;
	}
	
}

package dorvefen.nlp.tools;

/**
 * This is an auxilliary class for holding information about a POS-tagged word.
 */
public class TaggedWordInfo {
	
	/**
	 * Holds one word, its POS tag code and its place in a collocation, one of the C_ constants.
	 */
	protected String word;
	protected int posTagCode;
	protected int collocationStatus;
	
	public static final int C_NONE  		= 0; // Not in a collocation
	public static final int C_START 		= 1; // Starts a collocation
	public static final int C_CONTINUE 	= 2; // Inside a collocation
	public static final int C_END 		= 3; // Last in a collocation.
	
	public TaggedWordInfo(String word, int posTagCode) {
		this.word = word;
		this.posTagCode = posTagCode;
		collocationStatus = C_NONE;		
	}

	public int getPosTagCode() {
		return posTagCode;
	}

	public String getWord() {
		return word;
	}
	
	public int getCollocationStatus() {
		return collocationStatus;
	}
	
	public void setCollocationStatus(int collocationStatus) {
		this.collocationStatus = collocationStatus;
	}
	
	/**
	 * Every nonzero C_ value means the word is in a collocation. Values outside 0 to 3 count as
	 * not in one.
	 */
	public boolean inCollocation() {
		return collocationStatus == C_START || collocationStatus == C_CONTINUE
			|| collocationStatus == C_END;
	}
	
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("TaggedWordInfo::[");
		buf.append("word=").append(word);
		// The tag code is turned back into its tag text for display; the collocation status is not
		// shown.
		buf.append(",tag=").append(POSTagSentenceIterator.getPOSTag(posTagCode));
		buf.append(']');
		return buf.toString();
	}
}

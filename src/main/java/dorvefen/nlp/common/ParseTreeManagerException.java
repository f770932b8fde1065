package dorvefen.nlp.common;

/**
 * Thrown when a bracketed parse tree cannot be read.
 */
public class ParseTreeManagerException extends Exception {
	/**
	 * A fixed serialVersionUID keeps serialized instances readable after this class is recompiled.
	 */
	private static final long serialVersionUID = 1L;

	public ParseTreeManagerException(String message) {
		super(message);
	}
}

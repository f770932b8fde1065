package dorvefen.nlp.pos;

/**
 * Thrown when a sentence cannot be POS tagged.
 */
public class POSTaggerException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * At the shown throw site, the message names both the word and the tag.
	 */
	public POSTaggerException(String message) {
		super(message);
	}
}

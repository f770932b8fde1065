package dorvefen.nlp.morph;

/**
 * Thrown when a morphology record cannot be coded or looked up.
 */
public class MorphException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Keeps only a message; use the other constructor when a lower failure should travel along as
     * the cause.
     */
    public MorphException(String message) {
        super(message);
    }

    public MorphException(String message, Throwable cause) {
        super(message, cause);
    }
}

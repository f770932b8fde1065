package dorvefen.nlp.types;

/**
 * Implemented by types that expose one object as their lookup key.
 */
public interface IndexInterface {
    /**
     * Retrieves the object representing key.
     *
     * @return a java.lang.Object that is key
     */
    public Object getKey();
}

package dorvefen.nlp.common;

/**
 * A generic predicate interface
 */
public interface IPredicate<T> {
    /**
     * Returns true when the given object meets this predicate's condition.
     */
    public boolean satisfied(T object);
}

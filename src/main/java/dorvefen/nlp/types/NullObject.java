package dorvefen.nlp.types;

/**
 * An object to be used in place of null in, for instance, maps given that these data structures usually forbid null values.
 * 
 */
public class NullObject {
    /**
     * Single shared instance; the constructor is private, so compare with == against nil.
     */
    public static final NullObject nil  = new NullObject();

    private NullObject() {
    }
}

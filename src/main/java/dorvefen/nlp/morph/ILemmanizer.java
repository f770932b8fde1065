package dorvefen.nlp.morph;

/**
 * An interface for all morphology 
 * processing components.
 *
 */
public interface ILemmanizer {

    String NOUN = "N";
    String VERB = "V";
    String ADJECTIVE = "A";
    String PRONOUN = "Pron";    
    
    /**
     * The method may return null when nothing is found.
     */
    TermMorphRecord getInfinitive(String verb) throws MorphException;

    TermMorphRecord getLemma(String term, String posType) throws MorphException;

    //Callback to shutdown the Engine and clear
    //all resources used by the morphology Engine.
    void shutdown();
}

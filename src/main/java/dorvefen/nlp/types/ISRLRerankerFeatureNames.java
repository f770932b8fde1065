package dorvefen.nlp.types;

/**
 * This class names constants used for labeling the features for reranking SRLs.  
 */
public interface ISRLRerankerFeatureNames 
{
	// the feature types
	public static final String SCORE = "score";  
	/**
	 * Feature type names for reranking; they are plain keys with no link to the coref or ranker
	 * names.
	 */
	public static final String CLASSIFIER = "classifier";
	public static final String FRAME = "frame";
	public static final String SEM_ROLE = "semRole";
	
	// feature identifiers - these are just what we use in the factories to instantiate any
	// of our sets
	public static final String BASELINE = "BASELINE";   // baseline feature set
	
}

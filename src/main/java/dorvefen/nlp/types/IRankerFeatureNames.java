package dorvefen.nlp.types;

/**
* This class names contants used for labeling the features.  The individual classes
*  implementing these labels may then label them differently.
*/
public interface IRankerFeatureNames
{
   // distance feature for the ranker and phrase tagger
   public static final String HOBBS_DISTANCE = "hobbsDistance";

   // these are features related to the candidate semantic role fillers for use in the ranker

	public static final String CAND_SCORE = "candScore"; // from phrase tagger
	/**
	 * The same string as ICorefFeatureNames.ON_SAME_SENTENCE and the CorefFeatures property, while
	 * most other candidate keys here use their own names.
	 */
	public static final String CAND_ON_SAME_SENTENCE = "onSameSentence";
	public static final String CAND_HEAD = "candHead";
	public static final String CAND_HEADPOS = "candHeadPOS";
	public static final String CAND_NUMBER = "candNumber"; 
	public static final String CAND_ANIM = "candAnim"; 
	public static final String CAND_HW_SIMILAR = "candHWSimilar";
	/**
	 * Differs in case from the coref key "NumOccurs", so the two do not match as map keys.
	 */
	public static final String CAND_NUM_OCCURS = "numOccurs"; 
   
   public static final String PRONOUN = "pronoun"; 
   public static final String COREF_NUMBER = "corefNumber"; 
   public static final String COREF_ANIM = "corefAnim"; 
   public static final String BASELINE = "BASELINE";
   // identifiers for the features used in the extension ranker
   public static final String EXT = "EXT";

}

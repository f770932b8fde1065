/*
 * Defines string keys for coreference features; CorefFeatures implements this interface and puts
 * many of these keys in its featureNames array, pairing each by index with a bean property name in
 * propertyNames to build fnMap.
 */
package dorvefen.nlp.types;

/**
* This class it used to keep track of the features used for extracting 
* semantic information from parse trees.
*/
public interface ICorefFeatureNames
{
   public static final String SUBCATEGORIZATION = "subcategorization";
   public static final String VOICE = "voice";
   public static final String PREDICATE = "predicate";
   public static final String CANDIDATE_HEAD = "candidateHead";
   /**
    * The value is spelled candidateHeadPos while the bean property is candidateHeadPOS, so only
    * fnMap links the two through their shared array position; passed straight to getProperty, this
    * key would not match a pdMap entry.
    */
   public static final String CANDIDATE_HEAD_POS = "candidateHeadPos";

   // attributes
   public static final String PRONOUN = "pronoun";
   public static final String HOBBS_DISTANCE = "hobbsDistance";
   /**
    * In the same way, NumOccurs reaches the numOccurrence property only through fnMap, since no
    * property carries this exact name.
    */
   public static final String NUM_OCCURS = "NumOccurs";
   public static final String COREF_NUMBER = "corefNumber";
   public static final String COREF_ANIMACITY = "corefAnimacity";
   public static final String CANDIDATE_NUMBER = "candidateNumber";
   public static final String CANDIDATE_ANIMACITY = "candidateAnimacity";
   
   public static final String COREF_HEAD = "corefHead";
   public static final String COREF_HEAD_POS = "corefHeadPOS";
   public static final String HW_SIMILAR = "hwSimilar";
   public static final String BEFORE_ANAPHOR = "beforeAnaphor";
   public static final String EDIT_DISTANCE = "editDistance";
   public static final String PATH = "path";
   public static final String ON_SAME_SENTENCE = "onSameSentence";
   
   /**
    * Each value here equals a boolean property name of CorefFeatures, so pdMap resolves it
    * directly; setBooleanProperty also accepts cell_type and cell_line and rewrites them to
    * cellType and cellLine first.
    */
   public static final String IS_TIME = "time";
   public static final String IS_PLACE = "place";
   public static final String IS_PERCENT = "percent";
   public static final String IS_PERSON = "person";
   public static final String IS_DISEASE = "disease";
   public static final String IS_DRUG = "drug";
   public static final String IS_DOSAGE = "dosage"; 
   public static final String IS_ORG = "org";
   public static final String IS_NATIONALITY = "nation"; 
   public static final String IS_ASSESSMENT = "assessment"; 
   public static final String IS_PROTEIN = "protein"; 
   public static final String IS_DNA = "dna"; 
   public static final String IS_RNA = "rna"; 
   public static final String IS_CELL_TYPE = "cellType"; 
   public static final String IS_CELL_LINE = "cellLine" ;
   
   /**
    * These share their strings with the IS_ constants above, so a lookup by either name reaches
    * the same flags in CorefFeatures.
    */
   public static final String IS_ANAPHOR_TIME = "time";
   public static final String IS_ANAPHOR_PLACE = "place";
   public static final String IS_ANAPHOR_PERCENT = "percent";
   public static final String IS_ANAPHOR_PERSON = "person";
   public static final String IS_ANAPHOR_DISEASE = "disease";
   public static final String IS_ANAPHOR_DRUG = "drug";
   public static final String IS_ANAPHOR_DOSAGE = "dosage"; 
   public static final String IS_ANAPHOR_ORG = "org";
   public static final String IS_ANAPHOR_NATIONALITY = "nation"; 
   public static final String IS_ANAPHOR_ASSESSMENT = "assessment"; 
   public static final String IS_ANAPHOR_PROTEIN = "protein"; 
   public static final String IS_ANAPHOR_DNA = "dna"; 
   public static final String IS_ANAPHOR_RNA = "rna"; 
   public static final String IS_ANAPHOR_CELL_TYPE = "cellType"; 
   public static final String IS_ANAPHOR_CELL_LINE = "cellLine" ;
   
   // minimal feature set that we are testing/training for
   public static final String BASELINE = "BASELINE";
   public static final String WITH_ED = "WITH_ED";
   public static final String WITH_PATH = "WITH_PATH";
   public static final String MINIMAL = "minimal";
   public static final String EXT = "EXT";
}

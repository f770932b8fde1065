package dorvefen.nlp.types;

/**
 * This class names constants used for labeling the features.  The individual classes
 *  implementing these labels may then label them differently.
 */
public interface IFeatureNames
{

	// basic features
	public static final String SUBCATEGORIZATION = "subcategorization";
	public static final String VOICE = "voice";
	public static final String HEAD = "head";
	public static final String PT = "pt";
	public static final String PATH = "path";
	public static final String PREDICATE = "predicate";
	public static final String HEAD_POS = "headPos";
	public static final String POSITION = "position";

	// for the ranker;  related to the actual frame up for tagging:
	public static final String SYNTACTIC_FRAME = "syntacticFrame";
	public static final String DISTANCE = "distance";
	public static final String CONTENT_WORD = "cw";
	public static final String CONTENT_WORD_POS = "cwPos";
	public static final String HEAD_ANIMATE = "headSem";
	public static final String CW_ANIMATE = "cwSem";

	// for the ranker;  related to phrases in a window preceding the current phrase
	public static final String HEAD_PREV = "head_p";
	public static final String PT_PREV = "pt_p";
	public static final String HEAD_POS_PREV = "headPos_p";

	// for the ranker;  related to phrases in a window following the current phrase
	public static final String HEAD_NEXT = "head_n";
	public static final String PT_NEXT = "pt_n";
	public static final String HEAD_POS_NEXT = "headPos_n";

	// for the ranker;  features related to the tree position of the current phrase
	public static final String PARENT_HEAD = "par_head";
	public static final String PARENT_HEAD_POS = "par_headPos";
	public static final String PARENT_PT = "par_pt";
	public static final String PARENT_PATH = "par_path";
	public static final String PARENT_DISTANCE = "par_dist";
	public static final String COMMON_PAR_PREV = "com_par_p";
	public static final String COMMON_PAR_NEXT = "com_par_n";

   // extension feature names
   public static final String IS_TIME = "time";
   public static final String IS_PLACE = "place";
   public static final String IS_PERCENT = "percent";
   public static final String IS_PERSON = "person";
   public static final String IS_DISEASE = "disease";
   public static final String IS_DRUG = "drug";
   public static final String IS_DOSAGE = "dosage"; 
   public static final String IS_ORG = "org";
   public static final String IS_NATIONALITY = "nation"; 
   /**
    * The named entity keys here differ from ICorefFeatureNames for assessment ("ca") and for cell
    * type and line (underscored). CorefFeatures.setBooleanProperty accepts only the two
    * underscored forms.
    */
   public static final String IS_ASSESSMENT = "ca"; 
   public static final String IS_PROTEIN = "protein"; 
   public static final String IS_DNA = "dna"; 
   public static final String IS_RNA = "rna"; 
   public static final String IS_CELL_TYPE = "cell_type"; 
   public static final String IS_CELL_LINE = "cell_line";
   
   /**
    * Four numbered UMLS semantic type slots; each is its own feature key.
    */
   public static final String UMLS_SEM_TYPE1 = "umlsSemType1" ;
   public static final String UMLS_SEM_TYPE2 = "umlsSemType2" ;
   public static final String UMLS_SEM_TYPE3 = "umlsSemType3" ;
   public static final String UMLS_SEM_TYPE4 = "umlsSemType4" ;
   
   // feature identifiers - these are just what we use in the factories to instantiate any
   // of our sets
   public static final String XUE_PALMER_IDENT = "XUE_PALMER_IDENT";
   public static final String EXTENDED_XUE_PALMER_IDENT = "EXTENDED_XUE_PALMER_IDENT";
   public static final String EXT_SEM_XUE_PALMER_IDENT = "EXT_SEM_XUE_PALMER_IDENT";
   
   public static final String BASELINE = "BASELINE";
   // extended features
   public static final String EXTENDED = "EXTENDED";
   // one of the exended types with the addition of named entity tags at head
   public static final String EXTENDED_SEM = "EXTENDED_SEM";
   // one of the exended types with the addition of UMLS tags at head
   public static final String EXTENDED_SEM_UMLS = "EXTENDED_SEM_UMLS";
   // extension of the extended types with the addition of window
   public static final String EXT_SEM_WINDOW_UMLS = "EXT_SEM_WINDOW_UMLS";
   public static final String CUSTOM = "CUSTOM";
   // Extended, SEM and Window (BASELINE, POSITION, PATH, SUBCATEGORIZATION, VOICE)
   public static final String EXT_SEM_WINDOW = "EXT_SEM_WINDOW";
   public static final String EXT_PARENT_WINDOW = "EXT_PARENT_WINDOW";
   public static final String EXT_PARENT_WINDOW_CP = "EXT_PARENT_WINDOW_CP";

   // feature sets for the ranker
   public static final String FULL = "FULL";

   // constants for the slot tagger
   public static final String NONE = "NONE";
   /**
    * "UNK" here is not the "U" that CorefFeatures uses for unknown animacy or number.
    */
   public static final String UNKNOWN = "UNK";
 
}

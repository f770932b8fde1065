package dorvefen.nlp.types;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class it used to keep track of the features used for extracting 
 * semantic information from parse trees.
 */
public class CorefFeatures implements Serializable, ICorefFeatureNames {

    private String predicate;
    
    /** the sentence index in parsedSentences, the sentence the coref is in */
    private int corefSentIdx;
    
    /** the idx in parsedSentences for the current predicate, if cross sentence coref, 
     * will have a different corefSentIdx, otherwise, will be the same*/
    private int candidateSentIdx;
    
    /** the idx in the document for the current predicate */
    private int docIdx;
    
    /** the index in the sentence of the coreferred antecedent head */
    private int corefIdx;
    
    /** the parse tree for the sentence */
    private String ptSentence;
    
    /** the sentence */
    private String text;
    
    /** the head of the candidate phrase */
    private String candidatePhrase;
    
    /** the pronoun */
    private String pronoun;
    
    /** subcategorization frame of coref */
    private String corefSubCategorization;
    private String candidateSubCategorization;
    
    /** boolean the candidate occurred before the pronoun */
    private boolean beforeAnaphor;
    
    private String corefHead;
    private String corefHeadPOS;
    private String candidateHead;
    private String headStr;           // head of the potential predicate
    private String candidateHeadPOS;  // head POS of the POTENTIAL PREDICATE
    
    private int hobbsDistance;
    private int numOccurrence;
    /** is this coreference plural of singular */
    private String corefNumber;
    private String candidateNumber;
    /** animacy of the coreference antecedent (A - animate, or N - non-animate, or U - unknown) */
    private String corefAnimacity;
    private String candidateAnimacity;
    
    /** space separated list of named entity types which the coref is can be a member of */
    private String corefNamedEntityTypes; // comma or white space separated string of NE types
    private String candidateNamedEntityTypes;

    private String label;
    
    /** hypertonym or hyponym dictionary similarity */
    private String hwSimilar;
    /**
     * -1 is the value until a distance is set.
     */
    private double editDistance = -1;
    private String path;
    private boolean onSameSentence;

    /** flag describing if the candidate phrase contains a named entity type */
    // the following attributes indicate the presence of a named entity of the indicated type in the candidate phrase
    private boolean time;
    private boolean place;
    private boolean percent;
    private boolean person;
    private boolean disease;
    private boolean drug;
    private boolean dosage;
    private boolean org;
    private boolean nation;     // nationality
    private boolean assessment; // ca
    private boolean protein;
    private boolean dna;
    private boolean rna;
    private boolean cellType;   // cell_type
    private boolean cellLine;   // cell_line

    // animacity codes
    public static final String ANIMATE = "A";
    public static final String NON_ANIMATE = "N";
    public static final String UNKNOWN = "U";
    
    // number codes
    public static final String SINGULAR = "S";
    public static final String PLURAL = "P";

    private static final long serialVersionUID = 8751125746496531535L;

    /**
     * A HashSet keeps no order, so the named entity flags in toString come out in hash order, not
     * declaration order.
     */
    private static Set<String> namedEntityTypesSet         = new HashSet<String>();
    
    /**
     * Keyed by bean property name, not by feature name; map a feature name through fnMap first.
     */
    public static Map<String, PropertyDescriptor> pdMap = new HashMap<String, PropertyDescriptor>();
    public static Map<String, String> fnMap = new HashMap<String, String>();
    
    /**
     * The two arrays are parallel: featureNames[i] maps to propertyNames[i] in fnMap, so entries
     * must be added, removed or reordered in both at once.
     */
    public static String[] featureNames = 
    {PRONOUN, CANDIDATE_HEAD, CANDIDATE_HEAD_POS, COREF_HEAD, COREF_HEAD_POS, HOBBS_DISTANCE, NUM_OCCURS, COREF_NUMBER, CANDIDATE_NUMBER, 
     COREF_ANIMACITY, CANDIDATE_ANIMACITY, HW_SIMILAR, BEFORE_ANAPHOR, EDIT_DISTANCE, PATH, ON_SAME_SENTENCE,
     IS_TIME, IS_PLACE, IS_PERCENT, IS_PERSON, IS_DISEASE, IS_DRUG, IS_DOSAGE,  IS_ORG, IS_NATIONALITY, IS_ASSESSMENT, 
     IS_PROTEIN, IS_DNA, IS_RNA, IS_CELL_TYPE, IS_CELL_LINE};

    /**
     * Each entry must match a bean property name derived from a getter or setter, since these
     * names are looked up in pdMap to reach the accessor.
     */
    public static String[] propertyNames = 
    { "pronoun", "candidateHead", "candidateHeadPOS", "corefHead", "corefHeadPOS", "hobbsDistance", "numOccurrence", "corefNumber", "candidateNumber", 
       "corefAnimacity", "candidateAnimacity", "hwSimilar", "beforeAnaphor", "editDistance", "path", "onSameSentence",
       "time", "place", "percent", "person", "disease", "drug", "dosage",  "org", "nation", "assessment",  "protein", 
       "dna", "rna", "cellType", "cellLine" };
    
    static {
    	// populate namedEntityTypesSet
    	String[] neTypes  = {"time", "place", "percent", "person", "disease", "drug", "dosage",  "org", 
                "nation", "assessment",  "protein", "dna", "rna", "cellType",  "cellLine"}; 
    	// The set is the list of boolean named entity flags that toString reports; each name must
    	// also be a bean property or getProperty will fail for it.
    	for (int i=0; i<neTypes.length; i++) {
    		namedEntityTypesSet.add(neTypes[i]);
    	}
    	
    	// Walks featureNames by index and reads propertyNames at the same index, so a shorter
    	// propertyNames array throws ArrayIndexOutOfBoundsException during class initialisation.
    	for (int i=0; i<featureNames.length; i++) {
    		fnMap.put(featureNames[i], propertyNames[i]);
    	}
    	
    	// The bean introspection fills pdMap once per class load; if it fails, the stack trace is
    	// printed, pdMap stays empty and every later property lookup fails.
    	BeanInfo bi;
    	try {
    		bi = Introspector.getBeanInfo(CorefFeatures.class);
    		// Property names come from accessor names, so "nation" is found through
    		// isNation/setNation and "cellType" through isCellType/setCellType.
    		for (PropertyDescriptor pd : bi.getPropertyDescriptors()) {
    			pdMap.put(pd.getName(), pd);
    		}
    		
    	} catch(Exception x) { x.printStackTrace(); }    	
    	
    }
    
    /**
     * The placeIdx argument becomes corefIdx; the feature fields start at their defaults, with
     * editDistance at -1.
     */
    public CorefFeatures(String sentence, int idx, int docIdx, int placeIdx, int candidateSentIdx) {
    	this.text = sentence;
    	this.corefSentIdx = idx;	
    	this.docIdx = docIdx;
    	this.corefIdx = placeIdx;
    	this.candidateSentIdx = candidateSentIdx;
    }

	public boolean isBeforeAnaphor() {
		return beforeAnaphor;
	}

	public void setBeforeAnaphor(boolean beforeAnaphor) {
		this.beforeAnaphor = beforeAnaphor;
	}
    
	/**
	 * Reads a bean property reflectively by its property name. An unknown name gives a null
	 * descriptor, and the resulting exception is caught, logged with the name, and null is
	 * returned.
	 */
	public Object getProperty(String propertyName) {
		PropertyDescriptor pd = pdMap.get(propertyName);
	    try {
	    	// Primitive properties come back boxed, for example an int as Integer and a boolean as
	    	// Boolean.
	    	Object rv = pd.getReadMethod().invoke(this);
	    	      return rv;
	    } catch (Exception e) { 
	    	   System.out.println("Property:" + propertyName); e.printStackTrace(); return null;
	    }
	}

	/**
	 * Sets a boolean property reflectively; the underscore forms "cell_type" and "cell_line" used
	 * in IFeatureNames are first mapped to the bean names.
	 */
	public void setBooleanProperty(String propertyName, boolean value) {
		// No other names are translated, so "ca" from IFeatureNames.IS_ASSESSMENT finds no
		// descriptor and the failure is only printed.
		if (propertyName.equals("cell_type")) 
			propertyName = "cellType";    
		else if (propertyName.equals("cell_line")) 
			propertyName = "cellLine";
		
		PropertyDescriptor pd = pdMap.get(propertyName);
		try {
			// Any failure, such as an unknown name or a property that is not boolean, is printed
			// and the call returns normally with nothing changed.
			pd.getWriteMethod().invoke(this, new Boolean(value));
		} catch (Exception e) {
			System.out.println("Property:" + propertyName); e.printStackTrace();
		}
	}

	/** @return the hwSimilar */
	public String getHwSimilar() {
		return hwSimilar;
	}

	/** @param hwSynonyms the hwSimilar to set */
	public void setHwSimilar(String hwSynonyms) {
		this.hwSimilar = hwSynonyms;
	}

	/**
	 * @return the candidateAnimacity
	 */
	public String getCandidateAnimacity() {
		return candidateAnimacity;
	}

	/**
	 * @param candidateAnimacity the candidateAnimacity to set
	 */
	public void setCandidateAnimacity(String candidateAnimacity) {
		this.candidateAnimacity = candidateAnimacity;
	}

	/**
	 * @param candidateAnimacity the candidateAnimacity to set
	 */
	public void setCandidateAnimacity(int candidateAnimacity) {
		// Integer codes are mapped through convertAnimacity2String, so 1 stores "A" and any
		// unlisted code stores "U".
		this.candidateAnimacity = convertAnimacity2String(candidateAnimacity);
	}
	
	/**
	 * @return the candidateHead
	 */
	public String getCandidateHead() {
		return candidateHead;
	}

	/**
	 * @param candidateHead the candidateHead to set
	 */
	public void setCandidateHead(String candidateHead) {
		this.candidateHead = candidateHead;
	}

	/**
	 * @return the candidateNamedEntityTypes
	 */
	public String getCandidateNamedEntityTypes() {
		return candidateNamedEntityTypes;
	}

	/**
	 * @param candidateNamedEntityTypes the candidateNamedEntityTypes to set
	 */
	public void setCandidateNamedEntityTypes(String candidateNamedEntityTypes) {
		this.candidateNamedEntityTypes = candidateNamedEntityTypes;
	}

	/**
	 * @return the candidateNumber
	 */
	public String getCandidateNumber() {
		return candidateNumber;
	}

	/**
	 * @param candidateNumber the candidateNumber to set
	 */
	public void setCandidateNumber(String candidateNumber) {
		this.candidateNumber = candidateNumber;
	}
	
	/**
	 * @param candidateNumber the candidateNumber to set
	 */
	public void setCandidateNumber(int candidateNumber) {
		// Integer codes are mapped through convertNumber2String, so 101 stores "S" and 100 stores
		// "P".
		this.candidateNumber = convertNumber2String(candidateNumber);
	}

	/**
	 * @return the candidatePhrase
	 */
	public String getCandidatePhrase() {
		return candidatePhrase;
	}

	/**
	 * @param candidatePhrase the candidatePhrase to set
	 */
	public void setCandidatePhrase(String candidatePhrase) {
		this.candidatePhrase = candidatePhrase;
	}

	/**
	 * @return the candidateSubCategorization
	 */
	public String getCandidateSubCategorization() {
		return candidateSubCategorization;
	}

	/**
	 * @param candidateSubCategorization the candidateSubCategorization to set
	 */
	public void setCandidateSubCategorization(String candidateSubCategorization) {
		this.candidateSubCategorization = candidateSubCategorization;
	}

	/**
	 * @return the corefAnimacity
	 */
	public String getCorefAnimacity() {
		return corefAnimacity;
	}

	/**
	 * @param corefAnimacity the corefAnimacity to set
	 */
	public void setCorefAnimacity(String corefAnimacity) {
		this.corefAnimacity = corefAnimacity;
	}

	/**
	 * @param corefAnimacity the corefAnimacity to set
	 */
	public void setCorefAnimacity(int corefAnimacity) {
		this.corefAnimacity = convertAnimacity2String(corefAnimacity);
	}

	/**
	 * @return the onSameSentence
	 */
	public boolean isOnSameSentence() {
		return onSameSentence;
	}

	/**
	 * @param onSameSentence the onSameSentence to set
	 */
	public void setOnSameSentence(boolean onSameSentence) {
		this.onSameSentence = onSameSentence;
	}

	/**
	 * @return the corefNamedEntityTypes
	 */
	public String getCorefNamedEntityTypes() {
		return corefNamedEntityTypes;
	}

	/**
	 * @param corefNamedEntityTypes the corefNamedEntityTypes to set
	 */
	public void setCorefNamedEntityTypes(String corefNamedEntityTypes) {
		this.corefNamedEntityTypes = corefNamedEntityTypes;
	}

	/**
	 * @return the corefNumber
	 */
	public String getCorefNumber() {
		return corefNumber;
	}

	/**
	 * @param corefNumber the corefNumber to set
	 */
	public void setCorefNumber(String corefNumber) {
		this.corefNumber = corefNumber;
	}

	/**
	 * @param corefNumber the corefNumber to set
	 */
	public void setCorefNumber(int corefNumber) {
		this.corefNumber = convertNumber2String(corefNumber);
	}

	/**
	 * @return the corefSubCategorization
	 */
	public String getCorefSubCategorization() {
		return corefSubCategorization;
	}

	/**
	 * @param corefSubCategorization the corefSubCategorization to set
	 */
	public void setCorefSubCategorization(String corefSubCategorization) {
		this.corefSubCategorization = corefSubCategorization;
	}

	/**
	 * @return the docIdx
	 */
	public int getDocIdx() {
		return docIdx;
	}

	/**
	 * @param docIdx the docIdx to set
	 */
	public void setDocIdx(int docIdx) {
		this.docIdx = docIdx;
	}

	/**
	 * @return the candidateHeadPOS
	 */
	public String getCandidateHeadPOS() {
		return candidateHeadPOS;
	}

	/**
	 * @param headPOS the candidateHeadPOS to set
	 */
	public void setCandidateHeadPOS(String headPOS) {
		this.candidateHeadPOS = headPOS;
	}

	/**
	 * @return the headStr
	 */
	public String getHeadStr() {
		return headStr;
	}

	/**
	 * @param headStr the headStr to set
	 */
	public void setHeadStr(String headStr) {
		this.headStr = headStr;
	}

	/**
	 * @return the hobbsDistance
	 */
	public int getHobbsDistance() {
		return hobbsDistance;
	}

	/**
	 * @param hobbsDistance the hobbsDistance to set
	 */
	public void setHobbsDistance(int hobbsDistance) {
		this.hobbsDistance = hobbsDistance;
	}

	/**
	 * @return the corefSentIdx
	 */
	public int getCorefSentIdx() {
		return corefSentIdx;
	}

	/**
	 * @param idx the corefSentIdx to set
	 */
	public void setCorefSentIdx(int idx) {
		this.corefSentIdx = idx;
	}

	/**
	 * @return the numOccurrence
	 */
	public int getNumOccurrence() {
		return numOccurrence;
	}

	/**
	 * @param numOccurrence the numOccurrence to set
	 */
	public void setNumOccurrence(int numOccurrence) {
		this.numOccurrence = numOccurrence;
	}

	/**
	 * @return the corefIdx
	 */
	public int getCorefIdx() {
		return corefIdx;
	}

	/**
	 * @param placeIdx the corefIdx to set
	 */
	public void setCorefIdx(int placeIdx) {
		this.corefIdx = placeIdx;
	}

	/**
	 * @return the predicate
	 */
	public String getPredicate() {
		return predicate;
	}

	/**
	 * @param predicate the predicate to set
	 */
	public void setPredicate(String predicate) {
		this.predicate = predicate;
	}

	/**
	 * @return the ptSentence
	 */
	public String getPtSentence() {
		return ptSentence;
	}

	/**
	 * @param ptSentence the ptSentence to set
	 */
	public void setPtSentence(String ptSentence) {
		this.ptSentence = ptSentence;
	}

	/**
	 * @return the sentence
	 */
	public String getText() {
		return text;
	}

	/**
	 * @param text the sentence to set
	 */
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * @return the pronoun
	 */
	public String getPronoun() {
		return pronoun;
	}

	/**
	 * @param pronoun the pronoun to set
	 */
	public void setPronoun(String pronoun) {
		this.pronoun = pronoun;
	}
	
	/**
	 * @return the candidateSentIdx
	 */
	public int getCandidateSentIdx() {
		return candidateSentIdx;
	}

	/**
	 * @param candidateSentIdx the candidateSentIdx to set
	 */
	public void setCandidateSentIdx(int candidateSentIdx) {
		this.candidateSentIdx = candidateSentIdx;
	}
	
	/** @return the corefHead */
	public String getCorefHead() {
		return corefHead;
	}

	/** @param corefHead the corefHead to set */
	public void setCorefHead(String corefHead) {
		this.corefHead = corefHead;
	}

	/** @return the corefHeadPOS */
	public String getCorefHeadPOS() {
		return corefHeadPOS;
	}

	/** @param corefHeadPOS the corefHeadPOS to set */
	public void setCorefHeadPOS(String corefHeadPOS) {
		this.corefHeadPOS = corefHeadPOS;
	}
	
	/** @return the editDistance */
	public double getEditDistance() {
		return editDistance;
	}

	/** @param editDistance the editDistance to set */
	public void setEditDistance(double editDistance) {
		this.editDistance = editDistance;
	}

	/** @return the path */
	public String getPath() {
		return path;
	}

	/** @param path the path to set */
	public void setPath(String path) {
		this.path = path;
	}

	// -1 unknown, 1 animate, 2 inanimate
	public static String convertAnimacity2String(int animacity) {
		String rv = null;
		switch (animacity) {
		case -1: rv = UNKNOWN; break;
		case 1: rv = ANIMATE; break;
		case 2: rv = NON_ANIMATE; break;
		default: rv = UNKNOWN;
		}
		return rv;
	}

	// -1 unknown, 100 plural, 101 singular
	public static String convertNumber2String(int number) {
		String rv = null;
		switch (number) {
		case -1: rv = UNKNOWN; break;
		case 100: rv = PLURAL; break;
		case 101: rv = SINGULAR; break;
		default: rv = UNKNOWN;
		}
		return rv;
	}
	
	/** @return the label */
	public String getLabel() {
		return label;
	}

	/** @param label the label to set */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * @return the assessment
	 */
	public boolean isAssessment() {
		return assessment;
	}

	/**
	 * @param assessment the assessment to set
	 */
	public void setAssessment(boolean assessment) {
		this.assessment = assessment;
	}

	/**
	 * @return the cellLine
	 */
	public boolean isCellLine() {
		return cellLine;
	}

	/**
	 * @param cellLine the cellLine to set
	 */
	public void setCellLine(boolean cellLine) {
		this.cellLine = cellLine;
	}

	/**
	 * @return the cellType
	 */
	public boolean isCellType() {
		return cellType;
	}

	/**
	 * @param cellType the cellType to set
	 */
	public void setCellType(boolean cellType) {
		this.cellType = cellType;
	}

	/**
	 * @return the disease
	 */
	public boolean isDisease() {
		return disease;
	}

	/**
	 * @param disease the disease to set
	 */
	public void setDisease(boolean disease) {
		this.disease = disease;
	}

	/**
	 * @return the dna
	 */
	public boolean isDna() {
		return dna;
	}

	/**
	 * @param dna the dna to set
	 */
	public void setDna(boolean dna) {
		this.dna = dna;
	}

	/**
	 * @return the dosage
	 */
	public boolean isDosage() {
		return dosage;
	}

	/**
	 * @param dosage the dosage to set
	 */
	public void setDosage(boolean dosage) {
		this.dosage = dosage;
	}

	/**
	 * @return the drug
	 */
	public boolean isDrug() {
		return drug;
	}

	/**
	 * @param drug the drug to set
	 */
	public void setDrug(boolean drug) {
		this.drug = drug;
	}

	/**
	 * @return the nationality
	 */
	public boolean isNation() {
		return nation;
	}

	/**
	 * @param nationality the nationality to set
	 */
	public void setNation(boolean nationality) {
		this.nation = nationality;
	}

	/**
	 * @return the org
	 */
	public boolean isOrg() {
		return org;
	}

	/**
	 * @param org the org to set
	 */
	public void setOrg(boolean org) {
		this.org = org;
	}

	/**
	 * @return the person
	 */
	public boolean isPerson() {
		return person;
	}

	/**
	 * @param person the person to set
	 */
	public void setPerson(boolean person) {
		this.person = person;
	}

	/**
	 * @return the percent
	 */
	public boolean isPercent() {
		return percent;
	}

	/**
	 * @param percent the percent to set
	 */
	public void setPercent(boolean percent) {
		this.percent = percent;
	}

	/**
	 * @return the place
	 */
	public boolean isPlace() {
		return place;
	}

	/**
	 * @param place the place to set
	 */
	public void setPlace(boolean place) {
		this.place = place;
	}

	/**
	 * @return the protein
	 */
	public boolean isProtein() {
		return protein;
	}

	/**
	 * @param protein the protein to set
	 */
	public void setProtein(boolean protein) {
		this.protein = protein;
	}

	/**
	 * @return the rna
	 */
	public boolean isRna() {
		return rna;
	}

	/**
	 * @param rna the rna to set
	 */
	public void setRna(boolean rna) {
		this.rna = rna;
	}

	/**
	 * @return the time
	 */
	public boolean isTime() {
		return time;
	}

	/**
	 * @param time the time to set
	 */
	public void setTime(boolean time) {
		this.time = time;
	}

	@Override
	public String toString()
	{
		// Each line of the output starts with a comma-prefixed field, because EOL is appended
		// after the previous value.
		String EOL = "\n";
		   
		StringBuilder sb = new StringBuilder(250);
		sb.append("CorefFeatures::[");
		sb.append(",corefSentIdx=").append(corefSentIdx);
		sb.append(",candidateSentIdx=").append(candidateSentIdx);
		sb.append(",docIdx=").append(docIdx);
		sb.append(",corefIdx=").append(corefIdx).append(EOL); 
		sb.append(",text=").append(text).append(EOL);
		sb.append(",pronoun=").append(pronoun).append(EOL);
		sb.append(",corefSubCategorization=").append(corefSubCategorization);
		sb.append(",candidateSubCategorization=").append(candidateSubCategorization).append(EOL);
		sb.append(",corefHead=").append(corefHead);
		sb.append(",corefHeadPOS=").append(corefHeadPOS).append(EOL);
		sb.append(",candidateHead=").append(candidateHead).append(EOL);
		sb.append(",candidateHeadPOS=").append(candidateHeadPOS).append(EOL);
		sb.append(",hobbsDistance=").append(hobbsDistance);
		sb.append(",numOccurrence=").append(numOccurrence).append(EOL);
		sb.append(",corefNumber=").append(corefNumber);
		sb.append(",candidateNumber=").append(candidateNumber).append(EOL);
		sb.append(",corefAnimacity=").append(corefAnimacity);
		sb.append(",candidateAnimacity=").append(candidateAnimacity).append(EOL);
		sb.append(",editDistance=").append(editDistance).append(EOL);
		sb.append(",label=").append(label);
		sb.append(",path=").append(path);
		sb.append(",onSameSentence=").append(onSameSentence).append(EOL);
		// first starts out false, so the branch that adds a line break before the named entities
		// is never taken; all true flags follow the last line.
		boolean first = false;
		for(String neType: CorefFeatures.namedEntityTypesSet) {
		    // Flags are read through reflection by their property names; a name with no descriptor
		    // gives null and is skipped.
		    Object value = getProperty(neType);
		    if (value instanceof Boolean) {
		    	if (((Boolean)value).equals(Boolean.TRUE)) {
		    		if (first) {sb.append(EOL); first = false;}
		    	    sb.append(",ne=").append(neType);
		    	}
		    	
		    }
		}
		sb.append("]");
		return sb.toString();
	}    

}

/*
 * Maps a feature-set name to the classifier feature names it allows, and sorts those names into
 * numeric, binary and enumerated groups. getInstance caches one repository per name string. The
 * constructor reads the text before the first colon as a predefined base set. The colon-separated
 * tokens after it are either named-entity types added to that base or, if any token is not one,
 * additions and "-" removals that turn the set into a CUSTOM one. The group getters dispatch on
 * the base name, and a CUSTOM set answers from three sets filled once in the constructor.
 */
package dorvefen.nlp.fn.xml;

import dorvefen.nlp.common.AbstractEligibleFeaturesRepository;
import dorvefen.nlp.common.IEligibleFeaturesRepository;
import dorvefen.nlp.types.IFeatureNames;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EligibleFeaturesRepository extends AbstractEligibleFeaturesRepository implements IFeatureNames, IEligibleFeaturesRepository {

	/**
	 * Predefined base sets; prepEligibleFeatureSet copies the one chosen by base name into
	 * eligibleFeatureSet.
	 */
	protected static String[] BASELINE_SET = {
		"subcategorization",
		"voice",
		"head",
		"pt",
		"path",
		"predicate",
		"headPos",
		"position"
	};

	protected static String[] EXTENDED_SET = {
		"subcategorization",
		"voice",
		"head",
		"pt",
		"path",
		"predicate",
		"headPos",
		"position",
		"syntacticFrame",
		"distance",
		"cw",
		"cwPos"
	};

	protected static String[] EXTENDED_SEM_SET = {
		"subcategorization",
		"voice",
		"head",
		"pt",
		"path",
		"predicate",
		"headPos",
		"position",
		"syntacticFrame",
		"distance",
		"cw",
		"cwPos",
		"headSem",
		"cwSem"
	};

	protected static String[] EXTENDED_SEM_SET_UMLS = {
		"subcategorization",
		"voice",
		"head",
		"pt",
		"path",
		"predicate",
		"headPos",
		"position",
		"syntacticFrame",
		"distance",
		"cw",
		"cwPos",
		"headSem",
		"cwSem",
		"umlsSemType1",
		"umlsSemType2",
		"umlsSemType3",
		"umlsSemType4"
	};

	//full set 
	protected static String[] FULL_SET = {
		"subcategorization",
		"voice",
		"head",
		"pt",
		"path",
		"predicate",
		"headPos",
		"position",
		"syntacticFrame",
		"distance",
		"cw",
		"cwPos",
		"headSem",
		"cwSem",
		"time",
		"place",
		"percent",
		"person",
		"disease",
		"drug",
		"dosage",
		"org",
		"nation",
		"ca",
		"protein",
		"dna",
		"rna",
		"cell_type",
		"cell_line"
	};

	protected static String[] XUE_PALMER_IDENT_SET = {
		"predicate",
		"head",
		"headPos",
		"pt",
		"path",
		"distance"
	};

	protected static String[] XUE_PALMER_EXTENDED_IDENT_SET = {
		"predicate",
		"head",
		"headPos",
		"pt",
		"path",
		"distance",
		"cw",
		"cwPos"
	};

	protected static String[] XUE_PALMER_EXT_SEM_IDENT_SET = {
		"predicate",
		"head",
		"headPos",
		"pt",
		"path",
		"distance",
		"cw",
		"cwPos",
		"headSem",
		"cwSem"
	};

	/**
	 * Type groups returned by the getters for predefined sets. The full binary, UMLS enumerated
	 * and numeric arrays also sort a CUSTOM set's names; between them they hold each of the 33
	 * names registered in initialize exactly once.
	 */
	protected static String[] extendedNumericFeatureNames = {
		"distance"
	};

	protected static String[] extendedBinaryFeatureNames = {
		"voice",
		"position"
	};

	protected static String[] fullBinaryFeatureNames = {
		"voice",
		"position",
		"time",
        "place",
        "percent",
        "person",
        "disease",
        "drug",
        "dosage",
        "org",
        "nation",
        "ca",
        "protein",
        "dna",
        "rna",
        "cell_type",
        "cell_line"
	};

	protected static String[] baselineBinaryFeatureNames = {
		"voice",
		"position"
	};

	protected static String[] extendedSemEnumFeatureNames = {
		"predicate",
		"head",
		"headPos",
		"pt",
		"path",
		"subcategorization",
		"syntacticFrame",
		"cw",
		"cwPos",
		"headSem",
		"cwSem"
	};

	protected static String[] extendedSemUMLSEnumFeatureNames = {
		"predicate",
		"head",
		"headPos",
		"pt",
		"path",
		"subcategorization",
		"syntacticFrame",
		"cw",
		"cwPos",
		"headSem",
		"cwSem",
		"umlsSemType1",
		"umlsSemType2",
		"umlsSemType3",
		"umlsSemType4"
	};

	protected static String[] extendedEnumeratedFeatureNames = {
		"predicate",
		"head",
		"headPos",
		"pt",
		"path",
		"subcategorization",
		"syntacticFrame",
		"cw",
		"cwPos"
	};

	protected static String[] baselineEnumeratedFeatureNames = {
		"predicate",
		"head",
		"headPos",
		"pt",
		"path",
		"subcategorization"
	};

	protected static String[] xuePalmerIdentFeatureNames = {
		"predicate",
		"head",
		"headPos",
		"pt",
		"path"
	};

	protected static String[] xuePalmerIdentExtFeatureNames = {
		"predicate",
		"head",
		"headPos",
		"pt",
		"path",
		"cw",
		"cwPos"
	};

	protected static String[] xuePalmerIdentExtSemFeatureNames = {
		"predicate",
		"head",
		"headPos",
		"pt",
		"path",
		"cw",
		"cwPos",
		"headSem",
		"cwSem"
	};

	/**
	 * Type groups of a CUSTOM set, filled only by prepCustomTypeFeatureSets and empty for
	 * predefined sets.
	 */
	protected Set<String> customSet = new HashSet<String>();
	protected Set<String> customBinaryFeaturesSet = new HashSet<String>();
	protected Set<String> customEnumFeaturesSet = new HashSet<String>();
	protected Set<String> customNumericFeaturesSet = new HashSet<String>();

	/**
	 * Keyed by the exact string passed to getInstance, so equivalent names written differently get
	 * separate instances.
	 */
	protected static Map<String, EligibleFeaturesRepository> instanceMap = Collections.synchronizedMap(new HashMap<String, EligibleFeaturesRepository>(7));
	
	protected EligibleFeaturesRepository(String setName) throws Exception {
		String baseSetName = setName;
		// Example: "EXTENDED:-cw:headSem" gives base "EXTENDED" and tokens [-cw, headSem];
		// "FULL:drug" gives base "FULL" and tokens [drug].
		int locIdx = setName.indexOf(':');
		String selectedNeTypes[] = null;
		if (locIdx != -1) {
			baseSetName = setName.substring(0, locIdx);
			String rest = setName.substring(locIdx+1);
			String[] tokens = rest.split(":");
			// One non-NE token is enough to take the custom path: the base names are loaded, each
			// "-x" token removes x, and any other token is added as is without checking it against
			// the known names. The first example ends as EXTENDED minus cw plus headSem. An
			// unknown base name adds nothing here, so the set holds only the added tokens and no
			// exception is thrown.
			if (!areAllNETypes(tokens)) {
				prepEligibleFeatureSet(baseSetName);
				for (String tok : tokens) {
					if (tok.startsWith("-")) {
						tok = tok.substring(1, tok.length());
						eligibleFeatureSet.remove(tok);
					}
					else {
						eligibleFeatureSet.add(tok);
					}
				}
				prepCustomTypeFeatureSets();
				// The stored name becomes CUSTOM so the getters use the custom sets; the
				// constructor returns here, before the unsupported-set check and initialize.
				this.setName = "CUSTOM";
				return;
			}
			selectedNeTypes = tokens;
		}
		prepEligibleFeatureSet(baseSetName);
		// An unknown base name leaves the set empty and is rejected here. NE tokens are added only
		// after this check, so "FOO:drug" still fails.
		if (eligibleFeatureSet.isEmpty()) {
			throw new Exception("Not a supported predefined feature set:" + setName);
		}
		if (selectedNeTypes != null) {
			for (int i = 0; i < selectedNeTypes.length; i++) {
				eligibleFeatureSet.add(selectedNeTypes[i]);
			}
		}
		// The full name, NE suffix included, is kept so getBaseSetName and getNETypesEncoded can
		// split it again later.
		this.setName = setName;
		initialize();
	}

	/**
	 * Adds the names of the predefined set whose name matches exactly, case-sensitively. Any other
	 * name changes nothing, and the main constructor detects that through the empty set.
	 */
	void prepEligibleFeatureSet(String baseSetName) throws Exception {
		if (baseSetName.equals("BASELINE")) {
			for (int i = 0; i < BASELINE_SET.length; i++) {
				eligibleFeatureSet.add(BASELINE_SET[i]);
			}
		}
		else if (baseSetName.equals("EXTENDED")) {
			for (int i = 0; i < EXTENDED_SET.length; i++) {
				eligibleFeatureSet.add(EXTENDED_SET[i]);
			}
		}
		else if (baseSetName.equals("EXTENDED_SEM")) {
			for (int i = 0; i < EXTENDED_SEM_SET.length; i++) {
				eligibleFeatureSet.add(EXTENDED_SEM_SET[i]);
			}
		}
		else if (baseSetName.equals("FULL")) {
			for (int i = 0; i < FULL_SET.length; i++) {
				eligibleFeatureSet.add(FULL_SET[i]);
			}
		}
		else if (baseSetName.equals("XUE_PALMER_IDENT")) {
			for (int i = 0; i < XUE_PALMER_IDENT_SET.length; i++) {
				eligibleFeatureSet.add(XUE_PALMER_IDENT_SET[i]);
			}
		}
		else if (baseSetName.equals("EXTENDED_XUE_PALMER_IDENT")) {
			for (int i = 0; i < XUE_PALMER_EXTENDED_IDENT_SET.length; i++) {
				eligibleFeatureSet.add(XUE_PALMER_EXTENDED_IDENT_SET[i]);
			}
		}
		else if (baseSetName.equals("EXT_SEM_XUE_PALMER_IDENT")) {
			for (int i = 0; i < XUE_PALMER_EXT_SEM_IDENT_SET.length; i++) {
				eligibleFeatureSet.add(XUE_PALMER_EXT_SEM_IDENT_SET[i]);
			}
		}
		else if (baseSetName.equals("EXTENDED_SEM_UMLS")) {
			for (int i = 0; i < EXTENDED_SEM_SET_UMLS.length; i++) {
				eligibleFeatureSet.add(EXTENDED_SEM_SET_UMLS[i]);
			}
		}
	} 

	/**
	 * Builds a repository from explicit names, each of which must be one of the names registered
	 * by initialize, so initialize runs first. Null or empty input throws
	 * IllegalArgumentException, and names added before an invalid one stay in the set when the
	 * exception is thrown.
	 */
	protected EligibleFeaturesRepository(String[] featureNames) throws Exception {
		if (featureNames == null || featureNames.length == 0) {
			throw new IllegalArgumentException();
		}
		initialize();
		for (int i = 0; i < featureNames.length; i++) {
			if (!featureNameSet.contains(featureNames[i])) {
				throw new Exception("Not a valid feature name: " + featureNames[i]);
			}
			eligibleFeatureSet.add(featureNames[i]);
		}
	}

	public boolean hasNETypes() {
		String[] namedEntityFeatures = getNamedEntityFeatures();
		for (int i = 0; i < namedEntityFeatures.length; i++) {
			if (eligibleFeatureSet.contains(namedEntityFeatures[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a lookup set from the NE names on each call; an empty token array returns true.
	 */
	boolean areAllNETypes(String[] tokens) {
		String[] neFeatureNames = getNamedEntityFeatures();
		Set<String> set = new HashSet<String>();
		for (String nefn : neFeatureNames) {
			set.add(nefn);
		}
		for (String tok : tokens) {
			if (!set.contains(tok)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sorts the eligible names into binary, enumerated and numeric groups by membership in the
	 * three lookup arrays. A token matching none of them, such as a misspelt name, lands in no
	 * group.
	 */
	void prepCustomTypeFeatureSets() {
		for (String fn : fullBinaryFeatureNames) {
			if (eligibleFeatureSet.contains(fn)) {
				customBinaryFeaturesSet.add(fn);
			}
		}
		for (String fn : extendedSemUMLSEnumFeatureNames) {
			if (eligibleFeatureSet.contains(fn)) {
				customEnumFeaturesSet.add(fn);
			}
		}
		for (String fn : extendedNumericFeatureNames) {
			if (eligibleFeatureSet.contains(fn)) {
				customNumericFeaturesSet.add(fn);
			}
		}
	}

	/**
	 * The method lock makes get-then-put one step, so concurrent requests for the same name share
	 * one instance. A constructor exception leaves nothing cached.
	 */
	public static synchronized EligibleFeaturesRepository getInstance(String setName) throws Exception {
		EligibleFeaturesRepository instance = instanceMap.get(setName);
		if (instance == null) {
			instance = new EligibleFeaturesRepository(setName);
			instanceMap.put(setName, instance);
		}
		return instance;
	}

	/**
	 * Registers the 33 known names in featureNameSet, which the array constructor checks against.
	 */
	protected void initialize() {
		String[] allFeatures = {
			"subcategorization",
			"voice",
			"head",
			"pt",
			"path",
			"predicate",
			"headPos",
			"position",
			"syntacticFrame",
			"distance",
			"cw",
			"cwPos",
			"headSem",
			"cwSem",
			"umlsSemType1",
			"umlsSemType2",
			"umlsSemType3",
			"umlsSemType4",
			"time",
			"place",
			"percent",
			"person",
			"disease",
			"drug",
			"dosage",
			"org",
			"nation",
			"ca",
			"protein",
			"dna",
			"rna",
			"cell_type",
			"cell_line"
		};
		for (int i = 0; i < allFeatures.length; i++) {
			featureNameSet.add(allFeatures[i]);
		}
	}

	/**
	 * Lists eligible names in a fixed order, whatever order they were added in: syntactic and
	 * semantic features first, then NE names in getNamedEntityFeatures order. Names outside both
	 * lists, such as unknown tokens added to a custom set, never appear.
	 */
	@Override
	public List<String> getEligibleFeaturesInClassifierOrder() {
		List<String> fnList = new ArrayList<String>(10);
		if (isFeatureEligible("predicate")) {
			fnList.add("predicate");
		}
		if (isFeatureEligible("head")) {
			fnList.add("head");
		}
		if (isFeatureEligible("headPos")) {
			fnList.add("headPos");
		}
		if (isFeatureEligible("pt")) {
			fnList.add("pt");
		}
		if (isFeatureEligible("path")) {
			fnList.add("path");
		}
		if (isFeatureEligible("subcategorization")) {
			fnList.add("subcategorization");
		}
		if (isFeatureEligible("voice")) {
			fnList.add("voice");
		}
		if (isFeatureEligible("position")) {
			fnList.add("position");
		}
		if (isFeatureEligible("syntacticFrame")) {
			fnList.add("syntacticFrame");
		}
		if (isFeatureEligible("distance")) {
			fnList.add("distance");
		}
		if (isFeatureEligible("cw")) {
			fnList.add("cw");
		}
		if (isFeatureEligible("cwPos")) {
			fnList.add("cwPos");
		}
		if (isFeatureEligible("headSem")) {
			fnList.add("headSem");
		}
		if (isFeatureEligible("cwSem")) {
			fnList.add("cwSem");
		} 
		if (isFeatureEligible("umlsSemType1")) {
			fnList.add("umlsSemType1");
		}
		if (isFeatureEligible("umlsSemType2")) {
			fnList.add("umlsSemType2");
		}
		if (isFeatureEligible("umlsSemType3")) {
			fnList.add("umlsSemType3");
		}
		if (isFeatureEligible("umlsSemType4")) {
			fnList.add("umlsSemType4");
		}
		String[] neFeatureNames = getNamedEntityFeatures();
		for (int i = 0; i < neFeatureNames.length; i++) {
			if (isFeatureEligible(neFeatureNames[i])) {
				fnList.add(neFeatureNames[i]);
			}
		}
		return fnList;
	}

	@Override
	public String[] getNamedEntityFeatures() {
		String[] neFeatureNames = {
			"time",
	        "place",
	        "percent",
	        "person",
	        "disease",
	        "drug",
	        "dosage",
	        "org",
	        "nation",
	        "ca",
	        "protein",
	        "dna",
	        "rna",
	        "cell_type",
	        "cell_line"
		};
		return neFeatureNames;
	}

	@Override
	public String[] getNumericFeatureNames() {
		// Every predefined set except BASELINE yields the static distance array itself, not a
		// copy. CUSTOM copies its set into a new array in the set's iteration order, and any other
		// base name throws.
		String baseSetName = getBaseSetName();  
		if (baseSetName.equals("BASELINE")) {
			return new String[0];
		}
		else if (baseSetName.equals("EXTENDED") || baseSetName.equals("EXTENDED_SEM") || baseSetName.equals("FULL") 
				|| baseSetName.equals("EXTENDED_XUE_PALMER_IDENT") || baseSetName.equals("XUE_PALMER_IDENT")
		        || baseSetName.equals("EXT_SEM_XUE_PALMER_IDENT") || baseSetName.equals("EXTENDED_SEM_UMLS")) { 
			return extendedNumericFeatureNames;
		}
		else if (baseSetName.equals("CUSTOM")) {
			String[] fnArr = new String[customNumericFeaturesSet.size()];
			fnArr = customNumericFeaturesSet.toArray(fnArr);
			return fnArr;
		}
		throw new RuntimeException("Unknown feature set:"+setName);
	}

	@Override
	public String[] getBinaryFeatureNames() {
		String baseSetName = getBaseSetName();  
		// Example: "EXTENDED:disease:drug" selects [voice, position] and then appends the NE
		// tokens, giving [voice, position, disease, drug]. For FULL the tokens are appended after
		// the full list, which already holds them.
		String[] selNETypes = getNETypesEncoded();
		String[] binaryFeatureNames = null;
		if (baseSetName.equals("BASELINE")) {
			binaryFeatureNames = baselineBinaryFeatureNames;
		}
		else if (baseSetName.equals("EXTENDED") || baseSetName.equals("EXTENDED_SEM") || baseSetName.equals("EXTENDED_SEM_UMLS")) { 
			binaryFeatureNames = extendedBinaryFeatureNames;
		}
		else if (baseSetName.equals("FULL")) {
			binaryFeatureNames = fullBinaryFeatureNames;
		}
		else if (baseSetName.equals("EXTENDED_XUE_PALMER_IDENT") || baseSetName.equals("XUE_PALMER_IDENT") || baseSetName.equals("EXT_SEM_XUE_PALMER_IDENT")) {
			binaryFeatureNames = new String[0];
		}
		else if (baseSetName.equals("CUSTOM")) {
			binaryFeatureNames = new String[customBinaryFeaturesSet.size()];
			binaryFeatureNames = customBinaryFeaturesSet.toArray(binaryFeatureNames);
			return binaryFeatureNames;
		}
		else {
			throw new RuntimeException("Unknown feature set:" + setName);
		}
		// A new array is built only when NE tokens exist, so the static arrays are never altered;
		// without tokens the static array itself is returned.
		if (selNETypes.length > 0) {
			List<String> list = new ArrayList<String>();
			for (int i = 0; i < binaryFeatureNames.length; i++) {
				list.add(binaryFeatureNames[i]);
			}
			for (int i = 0; i < selNETypes.length; i++) {
				list.add(selNETypes[i]);
			}
			binaryFeatureNames = new String[list.size()];
			binaryFeatureNames = list.toArray(binaryFeatureNames);
		}
		return binaryFeatureNames;
	}

	/**
	 * Text before the first colon, or the whole name; for "FULL:drug" this is "FULL".
	 */
	public String getBaseSetName() {
		String baseSetName = setName;
		int locIdx = setName.indexOf(':');
		if (locIdx != -1) {
			baseSetName = setName.substring(0, locIdx);
		}
		return baseSetName;
	}

	/**
	 * Tokens after the first colon as written at construction: "FULL:drug:disease" gives [drug,
	 * disease], and a name without a colon gives an empty array.
	 */
	public String[] getNETypesEncoded() {
		int locIdx = setName.indexOf(':');
		if (locIdx == -1) {
			return new String[0];
		}
		String rest = setName.substring(locIdx+1);
		return rest.split(":");
	}

	/**
	 * FULL shares the extended semantic list, so it has no UMLS types. CUSTOM copies its set, and
	 * unknown names throw.
	 */
	@Override
	public String[] getEnumeratedFeatureNames() {
		String baseSetName = getBaseSetName();  
		if (baseSetName.equals("BASELINE")) {
			return baselineEnumeratedFeatureNames;
		}
		if (baseSetName.equals("EXTENDED")) {
			return extendedEnumeratedFeatureNames;
		}
		else if (baseSetName.equals("EXTENDED_SEM") || baseSetName.equals("FULL")) {
			return extendedSemEnumFeatureNames;
		}
		else if (baseSetName.equals("EXTENDED_XUE_PALMER_IDENT")) {
			return xuePalmerIdentExtFeatureNames;
		}
		else if (baseSetName.equals("XUE_PALMER_IDENT")) {
			return xuePalmerIdentFeatureNames;
		}
		else if (baseSetName.equals("EXT_SEM_XUE_PALMER_IDENT")) {
			return xuePalmerIdentExtSemFeatureNames;
		}
		else if (baseSetName.equals("EXTENDED_SEM_UMLS")) {
			return extendedSemUMLSEnumFeatureNames;
		}
		else if (baseSetName.equals("CUSTOM")) {
			String[] fnArr = new String[customEnumFeaturesSet.size()];
			fnArr = customEnumFeaturesSet.toArray(fnArr);
			return fnArr;
		}
		throw new RuntimeException("Unknown feature set:" + setName);
	}
}

/*
 * Turns a coreference feature set name into the set of eligible classifier features, then sorts
 * those features into numeric, binary and enumerated groups. The constructor fills the inherited
 * eligibleFeatureSet from the name, and getInstance keeps one instance per name. Each group getter
 * filters a static name list through isFeatureEligible. The enumerated group is whatever eligible
 * features remain once the numeric and binary ones are removed.
 */
package dorvefen.nlp.coreference.classifier;

import dorvefen.nlp.common.AbstractEligibleFeaturesRepository;
import dorvefen.nlp.types.CorefFeatures;
import dorvefen.nlp.types.ICorefFeatureNames;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Eligible features of the coreference (anaphor/candidate) classifier for a named set of
 * {@link ICorefFeatureNames}: "minimal" (pronoun, candidate head and its POS, Hobbs distance),
 * BASELINE (all features except edit distance, path and the named entity flags), WITH_ED and
 * WITH_PATH (BASELINE plus edit distance or path) and EXT (every feature). Instances are cached
 * per set name.
 */
public class EligibleFeaturesRepository extends AbstractEligibleFeaturesRepository implements ICorefFeatureNames {

	protected static String[] MINIMAL_SET = {
		PRONOUN, CANDIDATE_HEAD, CANDIDATE_HEAD_POS, HOBBS_DISTANCE
	};

	protected static String[] BASELINE_SET = {
		PRONOUN, CANDIDATE_HEAD, CANDIDATE_HEAD_POS, COREF_HEAD, COREF_HEAD_POS, HOBBS_DISTANCE,
		NUM_OCCURS, COREF_NUMBER, CANDIDATE_NUMBER, COREF_ANIMACITY, CANDIDATE_ANIMACITY,
		HW_SIMILAR, BEFORE_ANAPHOR, ON_SAME_SENTENCE
	};

	protected static String[] neFeatureNames = {
		IS_TIME, IS_PLACE, IS_PERCENT, IS_PERSON, IS_DISEASE, IS_DRUG, IS_DOSAGE, IS_ORG,
		IS_NATIONALITY, IS_ASSESSMENT, IS_PROTEIN, IS_DNA, IS_RNA, IS_CELL_TYPE, IS_CELL_LINE
	};

	protected static String[] numericFeatureNames = {
		HOBBS_DISTANCE, NUM_OCCURS, EDIT_DISTANCE
	};

	/** the named entity flags are binary as well */
	protected static String[] binaryFeatureNames = {
		BEFORE_ANAPHOR, ON_SAME_SENTENCE
	};

	/**
	 * Only getInstance fills this map, and that method is synchronized, so concurrent getInstance
	 * calls build at most one instance per name.
	 */
	protected static Map<String, EligibleFeaturesRepository> instanceMap = 
		Collections.synchronizedMap(new HashMap<String, EligibleFeaturesRepository>(7));

	/**
	 * A name that matches none of the five sets throws. getInstance then caches nothing for it, so
	 * each later call with that name throws again.
	 */
	protected EligibleFeaturesRepository(String setName) {
		this.setName = setName;
		if (setName.equals(MINIMAL)) {
			add(MINIMAL_SET);
		} else if (setName.equals(BASELINE)) {
			add(BASELINE_SET);
		} else if (setName.equals(WITH_ED)) {
			add(BASELINE_SET);
			// The only difference from BASELINE is EDIT_DISTANCE, which then also shows up in
			// getNumericFeatureNames.
			eligibleFeatureSet.add(EDIT_DISTANCE);
		} else if (setName.equals(WITH_PATH)) {
			add(BASELINE_SET);
			eligibleFeatureSet.add(PATH);
		} else if (setName.equals(EXT)) {
			add(CorefFeatures.featureNames);
		} else {
			throw new IllegalArgumentException("Not a supported coreference feature set:" + setName);
		}
	}

	protected void add(String[] featureNames) {
		for (String fn : featureNames) {
			eligibleFeatureSet.add(fn);
		}
	}

	public static synchronized EligibleFeaturesRepository getInstance(String setName) {
		EligibleFeaturesRepository instance = instanceMap.get(setName);
		if (instance == null) {
			instance = new EligibleFeaturesRepository(setName);
			instanceMap.put(setName, instance);
		}
		return instance;
	}

	/**
	 * The order of CorefFeatures.featureNames.
	 */
	@Override
	public List<String> getEligibleFeaturesInClassifierOrder() {
		// Walking CorefFeatures.featureNames instead of the set gives a fixed order, and it drops
		// any eligible name that is not listed there.
		List<String> fnList = new ArrayList<String>(eligibleFeatureSet.size());
		for (String fn : CorefFeatures.featureNames) {
			if (isFeatureEligible(fn)) {
				fnList.add(fn);
			}
		}
		return fnList;
	}

	@Override
	public String[] getNamedEntityFeatures() {
		// Returns the static array itself, unfiltered, whatever the set name.
		return neFeatureNames;
	}

	@Override
	public String[] getNumericFeatureNames() {
		// Keeps the order of numericFeatureNames: MINIMAL yields only HOBBS_DISTANCE, BASELINE
		// yields HOBBS_DISTANCE and NUM_OCCURS, and WITH_ED yields all three.
		return eligibleOf(numericFeatureNames);
	}

	@Override
	public String[] getBinaryFeatureNames() {
		List<String> list = new ArrayList<String>();
		for (String fn : eligibleOf(binaryFeatureNames)) {
			list.add(fn);
		}
		// The eligible named entity flags come after the two binary features. For BASELINE no flag
		// is in the set, so only BEFORE_ANAPHOR and ON_SAME_SENTENCE come back.
		for (String fn : eligibleOf(neFeatureNames)) {
			list.add(fn);
		}
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Every eligible feature that is neither numeric nor binary.
	 */
	@Override
	public String[] getEnumeratedFeatureNames() {
		// Starting from the classifier order keeps that order in the result. List.remove ignores
		// names that are not in the list, so numeric names can be removed without checking
		// eligibility first.
		List<String> list = new ArrayList<String>(getEligibleFeaturesInClassifierOrder());
		for (String fn : numericFeatureNames) {
			list.remove(fn);
		}
		for (String fn : getBinaryFeatureNames()) {
			list.remove(fn);
		}
		return list.toArray(new String[list.size()]);
	}

	protected String[] eligibleOf(String[] featureNames) {
		List<String> list = new ArrayList<String>(featureNames.length);
		for (String fn : featureNames) {
			if (isFeatureEligible(fn)) {
				list.add(fn);
			}
		}
		return list.toArray(new String[list.size()]);
	}
}

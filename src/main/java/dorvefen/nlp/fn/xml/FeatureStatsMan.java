/*
 * Collects, for each feature that the eligible-features repository allows, the set of values seen
 * in training sentences. It then hands these statistics to the inherited prepareFeatureTypeMap,
 * which builds an ordered map of feature types. prepFeatureTypeMap picks one of the calcStats
 * variants. Each variant starts from a fresh map made by prepFSMap, feeds every matched sentence
 * through prepSentenceLevelStats and feeds its phrases through prepPhraseLevelStats. The variants
 * that take a sentence iterator walk sentence elements, look up precomputed SentenceFeatures by a
 * key built from the iterator, and skip sentences that have no entry.
 */
package dorvefen.nlp.fn.xml;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.EligibleFeaturesRepositoryFactory;
import dorvefen.nlp.common.IEligibleFeaturesRepository;
import dorvefen.nlp.common.classification.AbstractFeatureStatsMan;
import dorvefen.nlp.common.classification.FeatureStat;
import dorvefen.nlp.common.classification.FeatureType;
import dorvefen.nlp.common.util.SRLUtils;
import dorvefen.nlp.types.IFeatureNames;
import dorvefen.nlp.types.PhraseFeatures;
import dorvefen.nlp.types.SentenceFeatures;
import dorvefen.util.GenUtils;
import dorvefen.util.LogMultiplexer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * responsible for calculating the statistics (e.g. unique values) of features
 * required to build a feature type map (<tt>FeatureType</tt> instances)
 */

public class FeatureStatsMan extends AbstractFeatureStatsMan implements
		IFeatureNames {
	/**
	 * Decides which feature names get a statistics entry and which are counted; prepFSMap and both
	 * prep*LevelStats methods consult it, so they agree on which keys exist in the map.
	 */
	protected IEligibleFeaturesRepository repository;
	/**
	 * Shared frames repository, used to drop frame-element labels that are not eligible for their
	 * frame before they are counted.
	 */
	protected EligibleFramesRepository framesRep;
	protected CharSetEncoding csEncoding;
	public static final LogMultiplexer _lm = LogMultiplexer.getLogger("FeatureStatsMan");

	/**
	 * Delegates with no feature indices file; the repository is looked up by set name.
	 */
	public FeatureStatsMan(String setName, CharSetEncoding csEncoding)
			throws Exception {
		this(null, setName, csEncoding);
	}

	public FeatureStatsMan(String featureIndicesFile, String setName,
			CharSetEncoding csEncoding) throws Exception {
		super(featureIndicesFile, csEncoding);
		repository = EligibleFeaturesRepositoryFactory
				.getSRLFeaturesRepository(setName);
		framesRep = EligibleFramesRepository.getInstance();
		this.csEncoding = csEncoding;
	}

	/**
	 * Takes a ready repository instead of resolving one from a set name; otherwise the same as the
	 * set-name constructor.
	 */
	public FeatureStatsMan(String featureIndicesFile,
			IEligibleFeaturesRepository featuresRep, CharSetEncoding csEncoding)
			throws Exception {
		super(featureIndicesFile, csEncoding);
		repository = featuresRep;
		framesRep = EligibleFramesRepository.getInstance();
		this.csEncoding = csEncoding;
	}

	/**
	 * Returns the map built by the inherited no-argument prepFeatureTypeMap when
	 * useFeatureIndicesFile is set, and skips all counting. Otherwise the stats are gathered with
	 * the field repository, but the type map is built against the repository looked up from
	 * setName, so the two differ when setName names another set.
	 */
	public LinkedHashMap<String, FeatureType> prepFeatureTypeMap(
			List<SentenceFeatures> sfList, SentenceElementIterator stIter,
			Map<String, SentenceFeatures> sfIdMap, boolean forArgIdent,
			String setName, boolean usePB) throws Exception {
		if (useFeatureIndicesFile) {
			return prepFeatureTypeMap();
		}
		LinkedHashMap<String, FeatureType> ftMap = new LinkedHashMap<String, FeatureType>(
				11);
		Map<String, FeatureStat> fsMap;
		// With an iterator, the argument-identification flag picks the per-phrase counts; with no
		// iterator, every sentence in sfIdMap is counted.
		if (forArgIdent && stIter != null) {
			fsMap = calcStats4ArgIdent(stIter, sfIdMap);
		} else if (stIter != null) {
			fsMap = calcStats(stIter, sfIdMap, usePB);
		} else {
			fsMap = calcStats(sfIdMap);
		}
		IEligibleFeaturesRepository rep = EligibleFeaturesRepositoryFactory
				.getSRLFeaturesRepository(setName);
		prepareFeatureTypeMap(_lm, ftMap, fsMap,
				rep);
		return ftMap;
	}

	/**
	 * Counts every sentence in the list and all of its phrases, with no XML filtering and no dump
	 * of the result.
	 */
	public Map<String, FeatureStat> calcStats(List<SentenceFeatures> sfList) {
		Map<String, FeatureStat> fsMap = prepFSMap();
		for (SentenceFeatures sf : sfList) {
			prepSentenceLevelStats(fsMap, sf);
			for (PhraseFeatures pf : sf.getPhraseList()) {
				prepPhraseLevelStats(fsMap, pf);
			}
		}
		return fsMap;
	}

	/**
	 * Counts every phrase of each sentence the iterator reaches, not only labeled ones. nextStElem
	 * must be called first so that the iterator has advanced before prepKey reads it; the returned
	 * element itself is not needed.
	 */
	public Map<String, FeatureStat> calcStats4ArgIdent(
			SentenceElementIterator stIter, Map<String, SentenceFeatures> sfIdMap) {
		Map<String, FeatureStat> fsMap = prepFSMap();
		while (stIter.hasNext()) {
			stIter.nextStElem();
			String key = GenUtils.prepKey(stIter);			
			SentenceFeatures sf = (SentenceFeatures) sfIdMap.get(key);
			if (sf == null)
				continue;
			prepSentenceLevelStats(fsMap, sf);
			List<PhraseFeatures> pfList = sf.getPhraseList();
			for (PhraseFeatures pf : pfList) {
				prepPhraseLevelStats(fsMap, pf);
			}
		}
		return fsMap;
	}

	/**
	 * Counts all sentences in the map in its value iteration order, then dumps the statistics.
	 */
	public Map<String, FeatureStat> calcStats(
			Map<String, SentenceFeatures> sfIdMap) {
		Map<String, FeatureStat> fsMap = prepFSMap();
		for (Iterator<SentenceFeatures> it = sfIdMap.values().iterator(); it
				.hasNext();) {
			SentenceFeatures sf = it.next();
			prepSentenceLevelStats(fsMap, sf);
			List<PhraseFeatures> pfList = sf.getPhraseList();
			for (PhraseFeatures pf : pfList) {
				prepPhraseLevelStats(fsMap, pf);
			}
		}
		dumpFSMap(fsMap);
		return fsMap;
	}

	/**
	 * Only labeled constituents are counted here. usePB chooses between pasLabel elements matched
	 * by exact character span and label elements matched by constituent text.
	 */
	public Map<String, FeatureStat> calcStats(SentenceElementIterator stIter,
			Map<String, SentenceFeatures> sfIdMap, boolean usePB) {
		Map<String, FeatureStat> fsMap = prepFSMap();

		while (stIter.hasNext()) {
			Element stElem = stIter.nextStElem();
			
			String key = GenUtils.prepKey(stIter);
			SentenceFeatures sf = (SentenceFeatures) sfIdMap.get(key);
			if (sf == null)
				continue;
			// Label offsets index into this trimmed text child of the sentence element.
			String sentence = stElem.getChildTextTrim("text");
			if (usePB) {
				updateSentenceStatsPB(fsMap, stElem, sf, sentence);
			} else {
				updateSentenceStats(fsMap, stElem, sf, sentence);
			}
		}
		dumpFSMap(fsMap);
		return fsMap;
	}

	protected void updateSentenceStatsPB(Map<String, FeatureStat> fsMap,
			Element stElem, SentenceFeatures sf, String sentence) {
		// Sentence-level values are counted once per sentence, even when no label aligns with a
		// phrase.
		prepSentenceLevelStats(fsMap, sf);		
		List<?> labelElems = stElem.getChildren("pasLabel");
		List<PhraseFeatures> pfList = sf.getPhraseList();
		for (Iterator<?> it = labelElems.iterator(); it.hasNext();) {
			Element labelElem = (Element) it.next();
			// A missing start or end attribute makes parseInt throw NumberFormatException, which
			// ends the whole pass.
			int startIdx = Integer.parseInt(labelElem
					.getAttributeValue("start"));
			int endIdx = Integer.parseInt(labelElem.getAttributeValue("end"));
			// End is exclusive: start 4 and end 9 give the five characters at positions 4 to 8,
			// and offsets outside the text throw.
			String constituent = sentence.substring(startIdx, endIdx);
			// Only a phrase whose span equals start and end exactly is counted; an unaligned label
			// is reported on standard output with the document and sentence indices.
			PhraseFeatures pf = SRLUtils.findPhraseFeaturesExact(startIdx,
					endIdx, pfList);
			if (pf != null) {
				prepPhraseLevelStats(fsMap, pf);
			} else {
				System.out.println("No alignment for constituent '"
						+ constituent + "' of sentence: " + sentence + " "
						+ sf.getDocIdx() + ":" + sf.getIdx());
			}
		}
	}

	protected void updateSentenceStats(Map<String, FeatureStat> fsMap,
			Element stElem, SentenceFeatures sf, String sentence) {
		prepSentenceLevelStats(fsMap, sf);
		
		List<?> labelElems = stElem.getChildren("label");
		List<PhraseFeatures> pfList = sf.getPhraseList();
		// All labels of a sentence share the sentence's frame for the eligibility check.
		String frameName = stElem.getAttributeValue("frame");

		for (Iterator<?> it = labelElems.iterator(); it.hasNext();) {

			Element labelElem = (Element) it.next();
			String feName = labelElem.getAttributeValue("fe");
			String feType = labelElem.getAttributeValue("feType");
			// Labels whose frame element is ineligible are skipped before their offsets are
			// parsed, so they never reach the substring call.
			if (!framesRep.isFrameElementEligible(frameName, feName, feType)) {
				continue;
			}
			int startIdx = Integer.parseInt(labelElem
					.getAttributeValue("start"));
			int endIdx = Integer.parseInt(labelElem.getAttributeValue("end"));
			String constituent = sentence.substring(startIdx, endIdx);
			// Phrases are located by the constituent's text instead of its offsets; a label with
			// no matching phrase is dropped without a message, unlike the exact-span path.
			PhraseFeatures pf = SRLUtils.findPhraseFeaturesWithPartialMatch(
					constituent, pfList);
			if (pf != null) {
				prepPhraseLevelStats(fsMap, pf);
			}
		}

	}

	/**
	 * Creates an empty FeatureStat for each eligible fixed feature and each eligible named-entity
	 * feature. The counting methods call add on the looked-up entry without a null check, so they
	 * rely on exactly these entries existing for the same repository.
	 */
	protected Map<String, FeatureStat> prepFSMap() {
		Map<String, FeatureStat> fsMap = new HashMap<String, FeatureStat>();
		if (repository.isFeatureEligible("subcategorization")) {
			fsMap.put("subcategorization", new FeatureStat());
		}
		if (repository.isFeatureEligible("voice")) {
			fsMap.put("voice", new FeatureStat());
		}
		if (repository.isFeatureEligible("head")) {
			fsMap.put("head", new FeatureStat());
		}
		if (repository.isFeatureEligible("pt")) {
			fsMap.put("pt", new FeatureStat());
		}
		if (repository.isFeatureEligible("path")) {
			fsMap.put("path", new FeatureStat());
		}
		if (repository.isFeatureEligible("predicate")) {
			fsMap.put("predicate", new FeatureStat());
		}
		if (repository.isFeatureEligible("headPos")) {
			fsMap.put("headPos", new FeatureStat());
		}
		if (repository.isFeatureEligible("position")) {
			fsMap.put("position", new FeatureStat());
		}
		if (repository.isFeatureEligible("syntacticFrame")) {
			fsMap.put("syntacticFrame", new FeatureStat());
		}
		if (repository.isFeatureEligible("distance")) {
			fsMap.put("distance", new FeatureStat());
		}
		if (repository.isFeatureEligible("cw")) {
			fsMap.put("cw", new FeatureStat());
		}
		if (repository.isFeatureEligible("cwPos")) {
			fsMap.put("cwPos", new FeatureStat());
		}
		if (repository.isFeatureEligible("headSem")) {
			fsMap.put("headSem", new FeatureStat());
		}
		if (repository.isFeatureEligible("cwSem")) {
			fsMap.put("cwSem", new FeatureStat());
		}
		if (repository.isFeatureEligible("umlsSemType1")) {
			fsMap.put("umlsSemType1", new FeatureStat());
		}
		if (repository.isFeatureEligible("umlsSemType2")) {
			fsMap.put("umlsSemType2", new FeatureStat());
		}
		if (repository.isFeatureEligible("umlsSemType3")) {
			fsMap.put("umlsSemType3", new FeatureStat());
		}
		if (repository.isFeatureEligible("umlsSemType4")) {
			fsMap.put("umlsSemType4", new FeatureStat());
		}

		// Named-entity feature names come from the repository, so their number is open-ended; each
		// eligible one gets its own entry under its own name.
		String[] neFeatureNames = repository.getNamedEntityFeatures();
		for (int i = 0; i < neFeatureNames.length; i++) {
			if (repository.isFeatureEligible(neFeatureNames[i])) {
				fsMap.put(neFeatureNames[i], new FeatureStat());
			}
		}
		return fsMap;
	}

	/**
	 * Adds one value per sentence for subcategorization, voice and predicate. Voice is stored as
	 * PAS for a passive sentence and ACT otherwise.
	 */
	protected void prepSentenceLevelStats(Map<String, FeatureStat> fsMap,
			SentenceFeatures sf) {
		FeatureStat fs = null;
		if (repository.isFeatureEligible("subcategorization")) {
			fs = (FeatureStat) fsMap.get("subcategorization");
			fs.add(sf.getSubCategorization());
		}
		if (repository.isFeatureEligible("voice")) {
			fs = (FeatureStat) fsMap.get("voice");
			fs.add(sf.isPassive() ? "PAS" : "ACT");
		}
		if (repository.isFeatureEligible("predicate")) {
			fs = (FeatureStat) fsMap.get("predicate");
			fs.add(sf.getPredicate());
		}
	}

	/**
	 * Adds one value per phrase for every eligible phrase feature. Booleans become short codes, so
	 * a phrase before the predicate adds B and one after it adds A. Numbers become strings, so a
	 * distance of 3 adds the string 3.
	 */
	protected void prepPhraseLevelStats(Map<String, FeatureStat> fsMap,
			PhraseFeatures pf) {
		FeatureStat fs = null;
		if (repository.isFeatureEligible("head")) {
			fs = (FeatureStat) fsMap.get("head");
			fs.add(pf.getHead());
		}
		if (repository.isFeatureEligible("pt")) {
			fs = (FeatureStat) fsMap.get("pt");
			fs.add(pf.getPhraseType());
		}
		if (repository.isFeatureEligible("path")) {
			fs = (FeatureStat) fsMap.get("path");
			fs.add(pf.getPath());
		}
		if (repository.isFeatureEligible("headPos")) {
			fs = (FeatureStat) fsMap.get("headPos");
			fs.add(pf.getHeadPOS());
		}
		if (repository.isFeatureEligible("position")) {
			fs = (FeatureStat) fsMap.get("position");
			fs.add(pf.isBeforePredicate() ? "B" : "A");
		}
		if (repository.isFeatureEligible("distance")) {
			fs = (FeatureStat) fsMap.get("distance");
			fs.add(String.valueOf(pf.getDistance()));
		}
		if (repository.isFeatureEligible("syntacticFrame")) {
			fs = (FeatureStat) fsMap.get("syntacticFrame");
			fs.add(pf.getSyntacticFrame());
		}
		if (repository.isFeatureEligible("cw")) {
			fs = (FeatureStat) fsMap.get("cw");
			if (pf.getContentWord().equals("studies")) {
				_lm.info("content word:" + pf.getContentWord());
			}
			boolean newOne = fs.add(pf.getContentWord());
			if (pf.getContentWord().equals("studies")) {
				_lm.info("added as new :" + newOne);
			}

		}
		if (repository.isFeatureEligible("cwPos")) {
			fs = (FeatureStat) fsMap.get("cwPos");
			fs.add(pf.getContentWordPOS());
		}
		if (repository.isFeatureEligible("headSem")) {
			fs = (FeatureStat) fsMap.get("headSem");
			fs.add(pf.getHeadAnimate());
		}
		if (repository.isFeatureEligible("cwSem")) {
			fs = (FeatureStat) fsMap.get("cwSem");
			fs.add(pf.getCwAnimate());
		}
		if (repository.isFeatureEligible("umlsSemType1")) {
			fs = (FeatureStat) fsMap.get("umlsSemType1");
			fs.add(pf.getUMLSSemanticType1());
		}
		if (repository.isFeatureEligible("umlsSemType2")) {
			fs = (FeatureStat) fsMap.get("umlsSemType2");
			fs.add(pf.getUMLSSemanticType2());
		}
		if (repository.isFeatureEligible("umlsSemType3")) {
			fs = (FeatureStat) fsMap.get("umlsSemType3");
			fs.add(pf.getUMLSSemanticType3());
		}
		if (repository.isFeatureEligible("umlsSemType4")) {
			fs = (FeatureStat) fsMap.get("umlsSemType4");
			fs.add(pf.getUMLSSemanticType4());
		}

		// Each eligible named-entity feature records Y or N for every phrase, so a phrase that is
		// not of that entity type still adds N.
		String[] neFeatureNames = repository.getNamedEntityFeatures();
		for (int i = 0; i < neFeatureNames.length; i++) {
			if (repository.isFeatureEligible(neFeatureNames[i])) {
				fs = (FeatureStat) fsMap.get(neFeatureNames[i]);
				fs.add(pf.isNamedEntityOfType(neFeatureNames[i]) ? "Y" : "N");
			}
		}
	}

}

/*
 * Turns parsed sentence and phrase features into labelled classifier instances, writes them out as
 * SVM-format lines, and reloads the sentence-to-instance mapping from XML. Instance building goes
 * from prepDataInstance or prepDataInstanceXuePalmer through addFeatures to addFeature, which
 * turns each named value into a Feature using the FeatureType table in ftMap. Every method is
 * static, and none keeps state between calls, so callers may use them in any order. The XML
 * helpers return or fill collections that the caller owns.
 */
package dorvefen.nlp.util;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.IEligibleFeaturesRepository;
import dorvefen.nlp.common.classification.DataInstance;
import dorvefen.nlp.common.classification.Feature;
import dorvefen.nlp.common.classification.FeatureType;
import dorvefen.nlp.common.classification.InstanceInfo;
import dorvefen.nlp.common.classification.SentenceInstancesInfo;
import dorvefen.nlp.fn.xml.EligibleFeaturesRepository;
import dorvefen.nlp.sp.InstanceInfoWrapper;
import dorvefen.nlp.types.IFeatureNames;
import dorvefen.nlp.types.PhraseFeatures;
import dorvefen.nlp.types.SentenceFeatures;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.LogMultiplexer;

import gnu.trove.TIntObjectHashMap;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Static helper holder; it inherits the feature-name constants of IFeatureNames but keeps no
 * fields of its own.
 */
public class SRLDataPrepUtils implements IFeatureNames {
	
	/**
	 * Protected so that callers do not create instances directly while subclasses still can.
	 */
	protected SRLDataPrepUtils() {
	}
	
	/**
	 * Keys each sentence as docIdx_idx_placeIdx[_predicate], so docIdx 3, idx 7, placeIdx 0 and
	 * predicate "give" give "3_7_0_give". Two sentences with the same key keep only the later one,
	 * so the map can be smaller than sfList.
	 */
	public static Map<String,SentenceFeatures> createSentenceFeatureIDMap(List<SentenceFeatures> sfList, LogMultiplexer lm) {
		Map<String,SentenceFeatures> sfIdMap = new HashMap<String,SentenceFeatures>();
		for (Object element : sfList) {
			SentenceFeatures sf = (SentenceFeatures)element;
			StringBuilder buf = new StringBuilder();
			buf.append(sf.getDocIdx()).append('_').append(sf.getIdx());
			buf.append('_').append(sf.getPlaceIdx());
			// The predicate part is left off when it is null, so "3_7_0" stands for a sentence
			// with no predicate.
			if(sf.getPredicate() != null)
				buf.append('_').append(sf.getPredicate());
			sfIdMap.put(buf.toString(), sf);
		}
		// The logger is optional; passing null skips the size report.
		if(lm != null)
			lm.info("createSentenceFeatureIDMap: sfIdMap.size =" + sfIdMap.size());
		return sfIdMap;
	}
	

	/**
	 * The instance id is the decimal text of instanceIdx, and which features it gets depends
	 * entirely on what featuresRep marks as eligible.
	 */
	public static DataInstance prepDataInstance(int labelIdx, String classLabel, SentenceFeatures sf, 
			LinkedHashMap<String,FeatureType> ftMap, PhraseFeatures pf, int instanceIdx, EligibleFeaturesRepository featuresRep) {
		DataInstance dataInstance;
		dataInstance = new DataInstance(labelIdx, classLabel, 10, String.valueOf(instanceIdx));
		addFeatures(sf, ftMap, pf, dataInstance, featuresRep);
		return dataInstance;
	}
	
	/**
	 * Always adds the same six core features, then adds extra ones only for the two exact set
	 * names below. Any other name, including a misspelt one, silently yields just the six.
	 */
	public static DataInstance prepDataInstanceXuePalmer(int labelIdx, String classLabel, SentenceFeatures sf, 
			LinkedHashMap<String,FeatureType> ftMap, PhraseFeatures pf, int instanceIdx, String featureSetName) {
		DataInstance dataInstance;
		dataInstance = new DataInstance(labelIdx, classLabel, 10, String.valueOf(instanceIdx));
		addFeature(ftMap, "predicate", sf.getPredicate(), dataInstance);
	    addFeature(ftMap, "head", pf.getHead(), dataInstance);
	    addFeature(ftMap, "headPos", pf.getHeadPOS(), dataInstance);
	    addFeature(ftMap, "pt", pf.getPhraseType(), dataInstance);
	    addFeature(ftMap, "path", pf.getPath(), dataInstance);
	    addFeature(ftMap, "distance", String.valueOf(pf.getDistance()), dataInstance);
	    // Both extended sets add the content word and its POS; the semantic set below also adds
	    // the two animacy features.
	    if(featureSetName.equals("EXTENDED_XUE_PALMER_IDENT")) {
		    addFeature(ftMap, "cw", pf.getContentWord(), dataInstance);
		    addFeature(ftMap, "cwPos", pf.getContentWordPOS(), dataInstance);
	    }
	    if(featureSetName.equals("EXT_SEM_XUE_PALMER_IDENT")) {
		    addFeature(ftMap, "cw", pf.getContentWord(), dataInstance);
		    addFeature(ftMap, "cwPos", pf.getContentWordPOS(), dataInstance);
		    addFeature(ftMap, "headSem", pf.getHeadAnimate(), dataInstance);
		    addFeature(ftMap, "cwSem", pf.getCwAnimate(), dataInstance);
	    }
		return dataInstance;
	}

	
	/**
	 * Numeric types keep the raw text with index -1. Nominal types map the value to its position
	 * index in the type, falling back to the "<other>" entry. When neither is known it throws a
	 * RuntimeException naming the value and the feature.
	 */
	public static void addFeature(Map<String,FeatureType> ftMap, String featureName, String featureValue, DataInstance dataInstance) {
		Feature f = null;
		FeatureType ft = ftMap.get(featureName);
		if(ft == null)
			System.out.println("unrecognized feature:" + featureName);
		if(ft.isNumeric())
			f = new Feature(-1, featureValue, ft);
		else {
			int posIdx = ft.getPosIdx(featureValue);
			// Only indices above zero count as known. For example, if "walk" has no entry but
			// "<other>" sits at index 5, the feature gets index 5 while still holding the text
			// "walk".
			if(posIdx <= 0) {
				// try <other>
				posIdx = ft.getPosIdx("<other>");
				if(posIdx <= 0)
					throw new RuntimeException("Unknown value: " + featureValue + " for '" + featureName + "'");
			}
			if(posIdx <= 0)
				throw new RuntimeException("Unknown value: " + featureValue + " for '" + featureName + "'");
			f = new Feature(posIdx, featureValue, ft);
		}
        // Features are appended in call order, so the order of calls decides the order of features
        // inside the instance.
        dataInstance.addFeature(f);		
	}
	
    // add all eligible features to the data instance
    public static void addFeatures(SentenceFeatures sf, LinkedHashMap<String, FeatureType> ftMap, 
    		PhraseFeatures pf, DataInstance dataInstance, IEligibleFeaturesRepository featuresRep) {
   	 
    	// Each check stands alone, and the fixed order of these checks sets the feature order. A
    	// feature that is eligible but missing from ftMap fails inside addFeature.
    	if(featuresRep.isFeatureEligible("predicate")) {
    		addFeature(ftMap, "predicate", sf.getPredicate(), dataInstance);
    	}
    	if(featuresRep.isFeatureEligible("head")) {    	
    		addFeature(ftMap, "head", pf.getHead(), dataInstance);
    	}
    	if(featuresRep.isFeatureEligible("headPos")) {    	
    		addFeature(ftMap, "headPos", pf.getHeadPOS(), dataInstance);
    	}
    	if(featuresRep.isFeatureEligible("pt")) {    	
    		addFeature(ftMap, "pt", pf.getPhraseType(), dataInstance);
    	}
    	if(featuresRep.isFeatureEligible("path")) {    	
    		addFeature(ftMap, "path", pf.getPath(), dataInstance);
    	}
    	if(featuresRep.isFeatureEligible("subcategorization")) {    	
    		addFeature(ftMap, "subcategorization", sf.getSubCategorization(), dataInstance);
    	}
    	if(featuresRep.isFeatureEligible("voice")) {    	
    		// Boolean properties are encoded as short strings ("PAS"/"ACT" here, "B"/"A" for
    		// position, "Y"/"N" for the common-parent flags), so nominal types in ftMap must list
    		// exactly these values.
    		addFeature(ftMap, "voice", sf.isPassive() ? "PAS" : "ACT", dataInstance);
    	}
    	if(featuresRep.isFeatureEligible("position")) {    	
    		addFeature(ftMap, "position", pf.isBeforePredicate() ? "B" : "A", dataInstance);
    	}
    	if(featuresRep.isFeatureEligible("syntacticFrame")) {    	
    		addFeature(ftMap, "syntacticFrame", pf.getSyntacticFrame(), dataInstance);
    	}
    	if(featuresRep.isFeatureEligible("distance")) {    	
    		// Distance is passed as decimal text. If its type is nominal, every distance seen must
    		// be a listed value or fall back to "<other>".
    		addFeature(ftMap, "distance", String.valueOf(pf.getDistance()), dataInstance);
    	}
    	if(featuresRep.isFeatureEligible("cw")) {    	
    		addFeature(ftMap, "cw", pf.getContentWord(), dataInstance);
    	}
    	if(featuresRep.isFeatureEligible("cwPos")) {    	
    		addFeature(ftMap, "cwPos", pf.getContentWordPOS(), dataInstance);
    	}
    	if(featuresRep.isFeatureEligible("headSem")) {    	
    		addFeature(ftMap, "headSem", pf.getHeadAnimate(), dataInstance);
    	}
    	if(featuresRep.isFeatureEligible("cwSem")) {    	
    		addFeature(ftMap, "cwSem", pf.getCwAnimate(), dataInstance);
    	}
    	if(featuresRep.isFeatureEligible("par_head")) {    	
    		addFeature(ftMap, "par_head", pf.getParentHeadStr(), dataInstance);
    	}
    	if(featuresRep.isFeatureEligible("par_headPos")) {    	
    		addFeature(ftMap, "par_headPos", pf.getParentHeadPOS(), dataInstance);
    	}
    	if(featuresRep.isFeatureEligible("par_pt")) {    	
    		addFeature(ftMap, "par_pt", pf.getParentPhraseType(), dataInstance);
    	}
    	if(featuresRep.isFeatureEligible("par_path")) {    	
    		addFeature(ftMap, "par_path", pf.getParentPath(), dataInstance);
    	}
    	if(featuresRep.isFeatureEligible("par_dist")) {    	
    		addFeature(ftMap, "par_dist", String.valueOf(pf.getParentDistance()), dataInstance);
    	}
    	if(featuresRep.isFeatureEligible("umlsSemType1")) {    	
    		addFeature(ftMap, "umlsSemType1", pf.getUMLSSemanticType1(), dataInstance);
    	}    	
    	if(featuresRep.isFeatureEligible("umlsSemType2")) {    	
    		addFeature(ftMap, "umlsSemType2", pf.getUMLSSemanticType2(), dataInstance);
    	}    	
    	if(featuresRep.isFeatureEligible("umlsSemType3")) {    	
    		addFeature(ftMap, "umlsSemType3", pf.getUMLSSemanticType3(), dataInstance);
    	}    	
    	if(featuresRep.isFeatureEligible("umlsSemType4")) {    	
    		addFeature(ftMap, "umlsSemType4", pf.getUMLSSemanticType4(), dataInstance);
    	}    	
    	if(featuresRep.isFeatureEligible("pt_p")) {    	
    		addFeature(ftMap, "pt_p", pf.getPhrasePrev(), dataInstance);
    	}    	
    	if(featuresRep.isFeatureEligible("head_p")) {    	
    		addFeature(ftMap, "head_p", pf.getHeadPrev(), dataInstance);
    	}    	
    	if(featuresRep.isFeatureEligible("headPos_p")) {    	
    		addFeature(ftMap, "headPos_p", pf.getHeadPOSPrev(), dataInstance);
    	}
    	if(featuresRep.isFeatureEligible("pt_n")) {    	
    		addFeature(ftMap, "pt_n", pf.getPhraseNext(), dataInstance);
    	}    	
    	if(featuresRep.isFeatureEligible("head_n")) {    	
    		addFeature(ftMap, "head_n", pf.getHeadNext(), dataInstance);
    	}    	
    	if(featuresRep.isFeatureEligible("headPos_n")) {    	
    		addFeature(ftMap, "headPos_n", pf.getHeadPOSNext(), dataInstance);
    	}
    	if(featuresRep.isFeatureEligible("com_par_p")) {    	
    		addFeature(ftMap, "com_par_p", pf.isCommonParentPrev() ? "Y" : "N", dataInstance);
    	}    	
    	if(featuresRep.isFeatureEligible("com_par_n")) {    	
    		addFeature(ftMap, "com_par_n", pf.isCommonParentNext() ? "Y" : "N", dataInstance);
    	}    	
    	// Named entities
    	String[] neFeatureNames = featuresRep.getNamedEntityFeatures();
    	// Named-entity features come after all the fixed ones, in the order the repository returns
    	// them. Each is a "Y"/"N" flag saying whether the phrase is an entity of that type.
    	for(int i=0; i<neFeatureNames.length; i++) 
    		if(featuresRep.isFeatureEligible(neFeatureNames[i]))
    			addFeature(ftMap, neFeatureNames[i], pf.isNamedEntityOfType(neFeatureNames[i]) ? "Y" : "N", dataInstance);
    	
    }

    /**
     * Prints each instance's SVM line to standard output in list order, for inspection.
     */
    public static void dumpInstances(List<DataInstance> instanceList) {
    	for (Object element : instanceList) {
			DataInstance di = (DataInstance)element;
			System.out.println(di.toSVM());
		}
    }
    
    /**
     * Adjusts the path first, then writes one SVM line per instance in list order, without
     * normalisation. The finally block closes the writer even when a write throws, and the
     * IOException still reaches the caller.
     */
    public static void saveSVMFile(String svmFile, List<DataInstance> instanceList, CharSetEncoding csEncoding) throws IOException {
        BufferedWriter out = null;
        boolean normalize=false;
        try {
            svmFile = FileUtils.adjustPath(svmFile);
        	out = FileUtils.getBufferedWriter(svmFile, csEncoding);
			for (DataInstance di : instanceList) {
			    out.write(di.toSVM(normalize));
			    out.newLine();
			}
        }
        finally {
            FileUtils.close(out);
        }
    }

    /**
     * Reads every "sentence" child of the root, in document order, into a new list. Load or parse
     * errors from the XML propagate as exceptions.
     */
    public static List<SentenceInstancesInfo> prepSentenceInstancesInfoList(String di2XMLMapFile) throws Exception {
    	List<SentenceInstancesInfo> list = new LinkedList<SentenceInstancesInfo>();
        Element rootElem = GenUtils.loadXML(di2XMLMapFile);
        List<?> stElems = rootElem.getChildren("sentence");
        Iterator<?> iter = stElems.iterator();
        while(iter.hasNext()) {
        	Element stElem = (Element)iter.next();
			SentenceInstancesInfo  sii = SentenceInstancesInfo.fromXML(stElem);
			list.add(sii);
        }
        return list;
    }
    
    /**
     * Fills the caller's map keyed by instance index, with each value pairing that instance with
     * its sentence. The map is not cleared first, and a repeated index replaces the earlier entry.
     */
    public static void prepSentenceInstancesInfoMap(String di2XMLMapFile, TIntObjectHashMap siiMap) throws Exception {
    	List<SentenceInstancesInfo> list = prepSentenceInstancesInfoList(di2XMLMapFile);
    	Iterator<SentenceInstancesInfo> iter = list.iterator();
    	while(iter.hasNext()) {
            SentenceInstancesInfo  sii = iter.next();
			for (Object element : sii.getInstList()) {
				InstanceInfo ii = (InstanceInfo)element;
                siiMap.put(ii.getInstanceIdx(), new InstanceInfoWrapper(ii, sii));
			}
    	}
    }
    
}

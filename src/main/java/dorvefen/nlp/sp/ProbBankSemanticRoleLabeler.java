/*
 * Labels semantic roles in two phases that must run in order, with srlPreproc before labelRoles.
 * First it fills siiMap, which maps each instance index to that instance and its sentence group.
 * It then runs one classifier per model file over the test file, and each classifier keeps a score
 * for every known instance. Labelling then walks each sentence group once and gathers every role
 * with a positive score. It keeps one best role per instance and one best instance per role, drops
 * overlapping lower-scored roles, and hands the result to an interceptor.
 */
package dorvefen.nlp.sp;

import dorvefen.learning.data.DataReader;
import dorvefen.learning.data.ExtFeatureVector;
import dorvefen.learning.svm.SVMProbOutInfo;
import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.classification.ClassifierParams;
import dorvefen.nlp.common.classification.IClassifier;
import dorvefen.nlp.common.classification.IClassifierFactory;
import dorvefen.nlp.common.classification.InstanceInfo;
import dorvefen.nlp.common.classification.SentenceInstancesInfo;
import dorvefen.nlp.common.util.SRLUtils;
import dorvefen.nlp.fn.xml.DataInstance2XMLMapper;
import dorvefen.nlp.sp.common.PBPredictionInfo;
import dorvefen.nlp.sp.common.PBSentenceResult;
import dorvefen.nlp.sp.common.SemArgResult;
import dorvefen.nlp.sp.common.Utilities;
import dorvefen.nlp.sp.interceptors.IPBSRLInterceptor;
import dorvefen.nlp.sp.interceptors.PBSRLReportInterceptor;
import dorvefen.nlp.types.Range;
import dorvefen.util.Assertion;
import dorvefen.util.GenUtils;
import dorvefen.util.LogMultiplexer;

import gnu.trove.TIntObjectHashMap;
import gnu.trove.TIntObjectIterator;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

public class ProbBankSemanticRoleLabeler implements ISemanticRoleLabeler, Serializable {
	
    protected String svmModelDir;
    protected String svmTestFile;
    protected String di2XMLMapFile;
    /**
     * When true, raw scores are turned into probabilities by the per-argument entries of
     * classifierID2SPOIMap, which must therefore be set before the classifiers are prepared.
     */
    protected boolean useProbOutputs = false;
    
    protected String classifierType;
    protected CharSetEncoding csEncoding;
    
    protected IClassifierFactory classifierFactory;

    /**
     * Maps an instance index to an InstanceInfoWrapper holding the instance and its sentence
     * group; a repeated index overwrites the earlier entry, and repeated preparation calls add to
     * the same map.
     */
    protected TIntObjectHashMap siiMap = new TIntObjectHashMap();
    
    /**
     * Argument name to classifier; a later model file that yields the same argument name replaces
     * the earlier classifier.
     */
    protected Map<String, SemArgClassifier> sacMap = new HashMap<String, SemArgClassifier>(17);
    protected Map<String, SVMProbOutInfo> classifierID2SPOIMap;
    
    /**
     * Applied only when probability outputs are on, and only to the best role of each instance.
     */
    public static final double THRESHOLD = 0.5;
    
    
    protected static final LogMultiplexer _lm = LogMultiplexer.getLogger("ProbBankSemanticRoleLabeler");

    private static final long serialVersionUID = 1L;

    
    static {
        // Per-sentence debug output reaches the log file but not the screen.
        _lm.setScreenLevel(LogMultiplexer.INFO);
        _lm.setFileLevel(LogMultiplexer.DEBUG);
    }
    

    /**
     * Only stores settings; nothing is loaded or classified until doSRL runs.
     */
    public ProbBankSemanticRoleLabeler(String svmModelDir, String svmTestFile, String di2XMLMapFile, String classifierType, IClassifierFactory cf, CharSetEncoding csEncoding) {
        this.svmModelDir = svmModelDir;
        this.svmTestFile = svmTestFile;
        this.di2XMLMapFile = di2XMLMapFile;
        this.classifierType = classifierType;
        this.classifierFactory = cf;
        this.csEncoding = csEncoding;
    }
    
    
    @Override
    public void doSRL(int action, String outFile, String goldStdFile) throws Exception {
        this.srlPreproc();
        // The output file and gold standard file are handed to a report interceptor, which
        // receives every prediction and finally writes its output.
        IPBSRLInterceptor interceptor = new PBSRLReportInterceptor(outFile, goldStdFile);
        this.labelRoles(interceptor);
    }

    /**
     * Same pipeline as above, but the caller supplies the interceptor that receives the
     * predictions.
     */
    public void doSRL(IPBSRLInterceptor interceptor) throws Exception {
        this.srlPreproc();
        this.labelRoles(interceptor);
    }

    /**
     * The map must be filled first, because classifier preparation looks up each classified id in
     * siiMap and discards ids it does not find.
     */
    protected void srlPreproc() throws Exception {
        this.prepSentenceInstancesInfoMap();
        this.prepClassifiers();
    }
    

    /**
     * Emits exactly one prediction per distinct sentence group, including groups with no positive
     * role, then calls createOutput once at the end.
     */
    public void labelRoles(IPBSRLInterceptor interceptor) throws Exception {
        
        // Many instance entries point at the same sentence group, so without this set a sentence
        // would be processed once per instance; membership depends on how SentenceInstancesInfo
        // defines equality.
        Set<SentenceInstancesInfo> seenSiiSets = new HashSet<SentenceInstancesInfo>();
        for (TIntObjectIterator iter = this.siiMap.iterator(); iter.hasNext(); ) {
            iter.advance();
            InstanceInfoWrapper iw = (InstanceInfoWrapper)iter.value();
            SentenceInstancesInfo sii = iw.getSii();
            if (seenSiiSets.contains(sii)) continue;
            seenSiiSets.add(sii);
            _lm.debug(sii.getSentence());
            
            String sentence = sii.getSentence();
            
            // Keyed as instance index, underscore, argument name (for example "42_ARG0"); it holds
            // every score, including non-positive ones, and is rebuilt for each sentence.
            Map<String, Float> svmOutMap = new HashMap<String, Float>();
            List<PBSentenceResult> srList = new ArrayList<PBSentenceResult>();
            for (Object element : sii.getInstList()) {
                
                InstanceInfo ii = (InstanceInfo)element;
                
                PBSentenceResult sr = new PBSentenceResult(sentence, ii);
                
                boolean hasPositiveOut = false;
                // sacMap is a HashMap, so the order in which roles are added to a result is
                // unspecified.
                for (SemArgClassifier sac : this.sacMap.values()) {
                    float svmOut = sac.getSVMOutput(sii, ii);
                    String key = String.valueOf(ii.getInstanceIdx()) + "_" + sac.getArgName();
                    svmOutMap.put(key, svmOut);
                    
                    // Only a strictly positive score counts; with probability outputs almost every
                    // score passes here, and THRESHOLD filters them later.
                    if (svmOut > 0f) {
                        hasPositiveOut = true;
                        SemArgResult sar = new SemArgResult(ii.getPhrase(), ii.getPhraseRange(), sac.getArgName(), svmOut);
                        sr.addRole(sar);
                    }
                }

                // Instances with no positive role are left out of srList entirely.
                if (hasPositiveOut) {
                    _lm.debug(sr.toString());
                    srList.add(sr);
				}
            }
            
            if (!srList.isEmpty()) {
                PBPredictionInfo pi = this.preparePrediction(srList, sii);
                interceptor.addPrediction(pi, svmOutMap);
            } else {
                // With no positive roles the prediction carries no argument list or range map,
                // only the sentence, the predicate and the empty result list, so the interceptor
                // still sees this sentence.
                String predicate = sii.getPredicate();
            	PBPredictionInfo pi = new PBPredictionInfo(null, null, sii.getSentence(), predicate, srList);
                pi.setKeyInfo(sii.getDocIdx(), sii.getSentIdx(), sii.getPlaceIdx());
            	interceptor.addPrediction(pi, svmOutMap);                 
            }
            
        }
        
        interceptor.createOutput();
    }

    /**
     * Requires a non-empty srList, since the first element supplies the sentence text; if the
     * threshold drops every instance, the prediction ends up with no arguments.
     */
    protected PBPredictionInfo preparePrediction(List<PBSentenceResult> srList, SentenceInstancesInfo sii) {
        
        LinkedHashMap<String, SemArgResult> argSARMap = new LinkedHashMap<String, SemArgResult>(7);
        
        for (PBSentenceResult sr : srList) {
            // Each instance contributes only the role that its PBSentenceResult reports as best.
            SemArgResult sar = sr.getBestPredictedSemArgument();
            
            if (this.useProbOutputs) {
            	// Example: with probabilities on, a best role scoring 0.4 is skipped, while one
            	// scoring 0.5 is kept.
            	if (sar.getSvmOut() < THRESHOLD) continue;
            }
            
            
            // Keeps the highest-scoring instance per argument name, and a tie keeps the first one
            // seen. Example: ARG0 at 1.2 on one instance and 0.8 on another keeps the 1.2 result.
            SemArgResult oldSAR = argSARMap.get(sar.getArgName());
            if (oldSAR == null) {
                argSARMap.put(sar.getArgName(), sar);
            } else {
                
                if (sar.getSvmOut() > oldSAR.getSvmOut()) {
                    argSARMap.put(sar.getArgName(), sar);
                }
                
            }
        }

        PBSentenceResult firstSR = srList.get(0);
        
        // Keyed by argument name, so there is at most one range per argument.
        Map<String, Range> rangeMap = new HashMap<String, Range>(7);
        for (SemArgResult sar : argSARMap.values()) {
            Range range = this.findPhraseRange(sar, firstSR.getSentence());
            Assertion.assertNotNull(range);
            rangeMap.put(sar.getArgName(), range);
        }
        
        // among arguments with overlapping ranges only the highest-scoring one is kept
        List<SemArgResult> sarList = new ArrayList<SemArgResult>(argSARMap.size());
        // Each argument is compared with every other argument, and it survives only if no
        // overlapping argument scores strictly higher. Example: ARG0 0.9 overlapping ARG1 1.4
        // drops ARG0. The check is not transitive: if A beats B, B overlaps C, C beats B, and A
        // does not overlap C, then A and C both stay.
        for (Map.Entry<String, Range> entry : rangeMap.entrySet()) {
            Range r1 = entry.getValue();
            if (r1 == null) {

                System.err.println("r1 was null in ProbBankSemanticRoleLabeler.preparePrediction() !");
                continue;
            }
            
            String arg1 = entry.getKey();
            boolean hasOverlap = false;
            SemArgResult theSAR = argSARMap.get(arg1);
            SemArgResult best = theSAR;
            for (Map.Entry<String, Range> e : rangeMap.entrySet()) {
                Range r2 = e.getValue();
                // Reference comparison skips the argument's own entry.
                if (r1 == r2) continue;
                if (r1 == null || r2 == null) continue;
                
                if (SRLUtils.overlaps(r1, r2)) {
                    hasOverlap = true;
                    String arg2 = e.getKey();
                    // findBetterOne returns the higher of the pair, so best ends as the top score
                    // among arg1 and every argument overlapping it.
                    SemArgResult s = this.findBetterOne(argSARMap, arg1, arg2);
                    // Strict comparison: two overlapping arguments with equal scores both stay,
                    // because neither replaces the other as best.
                    if (best.getSvmOut() < s.getSvmOut()) {
                        best = s;
                    }
                    
                }
            }
            
            if (!hasOverlap) {
                sarList.add(theSAR);
            } else {
                if (best == theSAR) {
                    sarList.add(theSAR);
                }
            }
        }
        
        // The list can only shrink relative to argSARMap, so a smaller size means overlaps removed
        // something.
        if (sarList.size() < argSARMap.size()) {
            _lm.warn("Overlapping Semantic Arguments: " + firstSR.getSentence());
        }
        
        // sarList follows rangeMap's HashMap iteration order, not the sentence order.
        PBPredictionInfo pi = new PBPredictionInfo(sarList, rangeMap, firstSR.getSentence(), sii.getPredicate(), srList);
        pi.setKeyInfo(sii.getDocIdx(), sii.getSentIdx(), sii.getPlaceIdx());
        
        return pi;
    }
    


    /**
     * On equal scores the second argument's result is returned.
     */
    private SemArgResult findBetterOne(Map<String, SemArgResult> argSARMap, String arg1, String arg2) {
        SemArgResult sar1 = argSARMap.get(arg1);
        SemArgResult sar2 = argSARMap.get(arg2);
        return sar1.getSvmOut() > sar2.getSvmOut() ? sar1 : sar2;
    }
    
    /**
     * The range comes straight from the result; the sentence text does not enter into it.
     */
    private Range findPhraseRange(SemArgResult sar, String sentence) {
        return sar.getPhraseRange();
    }

    
    /**
     * Loads every sentence group from di2XMLMapFile without filtering and indexes each of its
     * instances.
     */
    protected void prepSentenceInstancesInfoMap() throws Exception {
        List<SentenceInstancesInfo> list = this.prepSentenceInstancesInfoList();
        for (Iterator<SentenceInstancesInfo> iter = list.iterator(); iter.hasNext(); ) {
            SentenceInstancesInfo sii = iter.next();
            for (Object element : sii.getInstList()) {
                InstanceInfo ii = (InstanceInfo)element;
                this.siiMap.put(ii.getInstanceIdx(), new InstanceInfoWrapper(ii, sii));
            }
        }
    }
    
    
    /**
     * Same indexing, but only over instances that also appear in the given testing file.
     */
    public void prepSentenceInstancesInfoMap(String masterDi2XmlMapFile, String testingFile) throws Exception {
        
        List<SentenceInstancesInfo> list = this.prepSentenceInstancesInfoList(masterDi2XmlMapFile, testingFile);
        for (Iterator<SentenceInstancesInfo> iter = list.iterator(); iter.hasNext(); ) {
            SentenceInstancesInfo sii = iter.next();
            for (Object element : sii.getInstList()) {
                InstanceInfo ii = (InstanceInfo)element;
                this.siiMap.put(ii.getInstanceIdx(), new InstanceInfoWrapper(ii, sii));
            }
        }
    }

    
    /**
     * Builds fresh sentence groups that hold only the test-file instances. Each test instance id
     * is looked up in the master map, and the instances are grouped by the master group's key. Ids
     * missing from the master map are skipped.
     */
    public void prepSentenceInstancesInfoMap(TIntObjectHashMap masterSIIMap, String testingFile) throws Exception {
        
        DataReader dr = new DataReader(testingFile);
        List<ExtFeatureVector> instances = dr.loadInstances(false);
        
        Map<String, SentenceInstancesInfo> uniqSIIMap = new HashMap<String, SentenceInstancesInfo>();
        for (ExtFeatureVector instance : instances) {
            SentenceInstancesInfo sii = (SentenceInstancesInfo)masterSIIMap.get(instance.getId());
            if (sii != null) {
                String key = sii.getKey();
                SentenceInstancesInfo newSII = (SentenceInstancesInfo)uniqSIIMap.get(key);
                if (newSII == null) {
                    newSII = new SentenceInstancesInfo(sii.getSentence(), sii.getDocIdx(), sii.getSentIdx(), sii.getPlaceIdx(), sii.getPredicate(), null);
                    uniqSIIMap.put(key, newSII);
                }
                
                // The master group must itself contain the instance that its id mapped to.
                InstanceInfo ii = sii.findInstance(instance.getId());
                Assertion.assertNotNull(ii);
                newSII.addInstance(ii);
            }
        }
        
        List<SentenceInstancesInfo> list = new ArrayList<SentenceInstancesInfo>(uniqSIIMap.values());
        for (Iterator<SentenceInstancesInfo> iter = list.iterator(); iter.hasNext(); ) {
            SentenceInstancesInfo sii = iter.next();
            for (Object element : sii.getInstList()) {
                InstanceInfo ii = (InstanceInfo)element;
                this.siiMap.put(ii.getInstanceIdx(), new InstanceInfoWrapper(ii, sii));
            }
        }
    
    }

    
    /**
     * Loads the sentence map and keeps only the instances
     * present in the testing file.
     */
    protected List<SentenceInstancesInfo> prepSentenceInstancesInfoList(String masterDi2XmlMapFile, String testingFile) throws Exception {

        // The test file is read only to collect the set of instance ids it contains.
        DataReader dr = new DataReader(testingFile);
        List<ExtFeatureVector> instances = dr.loadInstances(false);
        
        TIntObjectHashMap map = new TIntObjectHashMap();
        for (ExtFeatureVector instance : instances) {
            map.put(instance.getId(), instance);
        }
        
        List<SentenceInstancesInfo> list = new LinkedList<SentenceInstancesInfo>();
        // This reads the masterDi2XmlMapFile parameter.
        Element rootElem = GenUtils.loadXML(masterDi2XmlMapFile, this.csEncoding);
        List stElems = rootElem.getChildren("sentence");
        for (Iterator iter = stElems.iterator(); iter.hasNext(); ) {
            Element stElem =  (Element)iter.next();
            SentenceInstancesInfo sii = SentenceInstancesInfo.fromXML(stElem);
            for (Iterator<InstanceInfo> instIter = sii.getInstList().iterator(); instIter.hasNext(); ) {
                InstanceInfo ii = instIter.next();
                // Instances absent from the test file are removed in place from the group read
                // from XML, and groups left empty are dropped.
                if (!map.containsKey(ii.getInstanceIdx())) {
                    instIter.remove();
                }
            }
            
            if (!sii.getInstList().isEmpty()) {
                list.add(sii);
            }
        }
        
        return list;
    }
    

    
    protected List<SentenceInstancesInfo> prepSentenceInstancesInfoList() throws Exception {
        return DataInstance2XMLMapper.loadStream(this.di2XMLMapFile, this.csEncoding);
    }
    
    
    /**
     * Derives the argument name by stripping ".mdl", then "train_", then one trailing
     * underscore-digit. Example: "train_ARG0_1.mdl" becomes "train_ARG0_1", then "ARG0_1", and
     * finally "ARG0".
     */
    protected void prepClassifier(File mdlFile) throws Exception {
        String argName = mdlFile.getName();
        argName = argName.replaceFirst("\\.mdl", "");
        argName = argName.replaceFirst("train_", "");
        argName = argName.replaceFirst("_\\d$", "");
        
        ClassifierParams params = new ClassifierParams();
        params.put(this.svmTestFile, mdlFile.getAbsolutePath(), this.svmTestFile);
        IClassifier classifier = this.classifierFactory.createClassifier(this.classifierType, params);
        
        _lm.info("Running classifier " + mdlFile.getName());
        // Returns a score for each instance id in the test file.
        Map<Integer, Float> id2PredMap = classifier.classify();
        
        SVMProbOutInfo spoi = null;
        if (this.useProbOutputs) {
        	spoi = this.classifierID2SPOIMap.get(argName);
            Assertion.assertNotNull(spoi);
        }
        
        // Registered before scores are added, and it replaces any classifier already stored under
        // the same name.
        SemArgClassifier sac = new SemArgClassifier(argName);
        this.sacMap.put(argName, sac);
        
        for (Object element : id2PredMap.keySet()) {
            
            Integer id = (Integer)element;
            // Ids without an entry in siiMap are ignored, so the instance map must be prepared
            // first.
            InstanceInfoWrapper iw = (InstanceInfoWrapper)this.siiMap.get(id.intValue());
            if (iw != null) {
                float svmOut = id2PredMap.get(id).floatValue();
                // A fresh wrapper per classifier lets each argument keep its own score for the
                // same instance, leaving the shared siiMap entry unchanged.
                InstanceInfoWrapper newIW = new InstanceInfoWrapper(iw.getIi(), iw.getSii());
                if (this.useProbOutputs) {
                	float condProp = spoi.calculateProbability(svmOut);
                	newIW.setSvmOutput(condProp);
                } else {
                	newIW.setSvmOutput(svmOut);
                }
                sac.addIW(newIW);
            }
        }
        
    }
    
    /**
     * Runs every model file in svmModelDir whose name matches "train_*.mdl" and survives
     * Utilities.stripActiveMdlFiles, each over the same test file.
     */
    protected void prepClassifiers() throws Exception {
        
        File[] mdlFiles = GenUtils.getFilesMatching(this.svmModelDir, "train_.+\\.mdl$");
        mdlFiles = Utilities.stripActiveMdlFiles(mdlFiles);
        
        for (int i = 0; i < mdlFiles.length; i++) {
            
            File mdlFile = mdlFiles[i];
            
            // Unlike prepClassifier, no trailing digit suffix is stripped: "train_ARG0_1.mdl"
            // yields "ARG0_1", and that name must then match the keys of classifierID2SPOIMap.
            String argName = mdlFile.getName();
            argName = argName.replaceFirst("\\.mdl", "");
            argName = argName.replaceFirst("train_", "");
            
            ClassifierParams params = new ClassifierParams();
            params.put(this.svmTestFile, mdlFile.getAbsolutePath(), this.svmTestFile);
            IClassifier classifier = this.classifierFactory.createClassifier(this.classifierType, params);
            
            _lm.info("Running classifier " + mdlFile.getName() + " (" + (i + 1) + " of " + mdlFiles.length + ")");
            Map<Integer, Float> id2PredMap = classifier.classify();
            
            SVMProbOutInfo spoi = null;
            // A missing probability entry for an argument fails the assertion.
            if (this.useProbOutputs) {
            	spoi = this.classifierID2SPOIMap.get(argName);
                Assertion.assertNotNull(spoi);
            }
            
            SemArgClassifier sac = new SemArgClassifier(argName);
            this.sacMap.put(argName, sac);
            
            for (Object element : id2PredMap.keySet()) {
                
                Integer id = (Integer)element;
                InstanceInfoWrapper iw = (InstanceInfoWrapper)this.siiMap.get(id.intValue());
                if (iw != null) {
                    float svmOut = id2PredMap.get(id).floatValue();
                    InstanceInfoWrapper newIW = new InstanceInfoWrapper(iw.getIi(), iw.getSii());
                    if (this.useProbOutputs) {
                    	float condProp = spoi.calculateProbability(svmOut);
                    	newIW.setSvmOutput(condProp);
                    } else {
                    	newIW.setSvmOutput(svmOut);
                    }
                    sac.addIW(newIW);
                }
            }
            
        }
    }

	/**
	 * Must be called before preprocessing when probability outputs are enabled; the classifiers
	 * look entries up by argument name.
	 */
	@Override
	public void setClassifierID2SPOIMap(Map<String, SVMProbOutInfo> classifierID2SPOIMap) {
		this.classifierID2SPOIMap = classifierID2SPOIMap;
	}

	/**
	 * Takes effect only if set before doSRL, since it changes both score conversion and
	 * thresholding.
	 */
	@Override
	public void setUseProbOutputs(boolean useProbOutputs) {
		this.useProbOutputs = useProbOutputs;
	}
    
    
}

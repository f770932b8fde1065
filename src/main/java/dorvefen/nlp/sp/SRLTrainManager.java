/*
 * Trains one-versus-all SVM classifiers for semantic role labeling and word sense disambiguation,
 * and prepares their training data, as steps of a configured workflow. Each step name maps to one
 * method that reads its settings from a ProcessConfigurator. The steps run in workflow order
 * through runPipeLine, or one at a time through execute. The prep steps write per-class training
 * files into an output directory. The train steps then scan that directory by file-name pattern
 * and write a model file beside each training file. All steps share the feature set name,
 * classifier factory, classifier type and character encoding fixed at construction.
 */
package dorvefen.nlp.sp;

import dorvefen.learning.svm.ProbSVMOutputManager;
import dorvefen.learning.svm.TestStats;
import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.classification.AbstractDI2XMLMapper;
import dorvefen.nlp.common.classification.ClassifierParams;
import dorvefen.nlp.common.classification.IClassifier;
import dorvefen.nlp.common.classification.IClassifierFactory;
import dorvefen.nlp.common.classification.ITrainer;
import dorvefen.nlp.common.classification.ParamInfo;
import dorvefen.nlp.common.classification.svm.SVMClassifierFactory;
import dorvefen.nlp.common.pipeline.AbstractProcess;
import dorvefen.nlp.common.pipeline.ProcessConfigurator;
import dorvefen.nlp.common.pipeline.ProcessException;
import dorvefen.nlp.common.pipeline.ProcessMetaDataManager;
import dorvefen.nlp.fn.xml.DataInstance2XMLMapper;
import dorvefen.nlp.fn.xml.EligibleFeaturesRepository;
import dorvefen.nlp.fn.xml.EligibleFramesRepository;
import dorvefen.nlp.fn.xml.FeatureStatsMan;
import dorvefen.nlp.fn.xml.SRLDataPrepMan;
import dorvefen.nlp.fn.xml.SVMDataPrepHelper;
import dorvefen.nlp.util.cli.ParamParser;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.LogMultiplexer;
import dorvefen.util.NumberUtils;

import com.buraksoft.mllib.data.DataReader;
import com.buraksoft.mllib.data.DataSplitter;
import com.buraksoft.mllib.data.DataWriter;
import com.buraksoft.mllib.supervised.numeric.svm.smo.SMO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.xml.stream.XMLStreamWriter;

/**
 * This class generates SVM train data, optimizes and trains SVM classifiers.
 * Supported processes
 * <ul>
 * <li>prep-svm-train-constituents
 * <li>prep-svm-ova-train-data
 * <li>train-svm-ova
 * <li>train-wsd-svm-ova
 * <li>prep-wsd-svm-ova-train-data
 * </ul>
 * <p>
 * When use-prob-outputs is set to true, probability outputs along with the
 * models are created.
 */
public class SRLTrainManager extends AbstractProcess {
    /**
     * Name of the feature set; the prep and probability-output steps pass it to their helpers.
     */
    protected String featureSetName;
    /**
     * Feature repository for this run; the configurator-based constructor may load "FULL" instead
     * of featureSetName.
     */
    protected EligibleFeaturesRepository featuresRep;
    /**
     * Classifier type string passed to every createTrainer and createClassifier call on cf.
     */
    protected String classifierType;
    /**
     * Factory that builds every trainer and classifier this class uses.
     */
    protected IClassifierFactory cf;
    protected CharSetEncoding csEncoding;
    final static LogMultiplexer _log = LogMultiplexer.getLogger("SRLTrainManager");

    public SRLTrainManager(ProcessMetaDataManager pmdMan, String classifierType, IClassifierFactory cf,
            CharSetEncoding csEncoding) throws Exception {
        // Delegates with the "BASELINE" feature set.
        this(pmdMan, "BASELINE", classifierType, cf, csEncoding);
    }

    public SRLTrainManager(ProcessMetaDataManager pmdMan, String featureSetName, String classifierType,
            IClassifierFactory cf, CharSetEncoding csEncoding) throws Exception {
        // Passes a null workflow file, so the workflow must be supplied later, for example through
        // init as in main.
        super(pmdMan, null);
        this.featureSetName = featureSetName;
        this.classifierType = classifierType;
        this.cf = cf;
        this.featuresRep = EligibleFeaturesRepository.getInstance(featureSetName);
        this.csEncoding = csEncoding;
        // Called only for its effect; the returned repository is not kept.
        EligibleFramesRepository.getInstance(SRLConstants.svmSRLInfoXMLFile);
    }

    public SRLTrainManager(ProcessMetaDataManager pmdMan, String featureSetName, String wfConfXMLFile,
            String classifierType, IClassifierFactory cf, CharSetEncoding csEncoding) throws Exception {
        super(pmdMan, wfConfXMLFile);
        this.featureSetName = featureSetName;
        this.classifierType = classifierType;
        this.cf = cf;
        // The configurator-based constructor reads use-NE from this configuration at construction
        // time, so it needs one.
        ProcessConfigurator pc = wfConf.getAProcConfig();
        Assertion.assertNotNull(pc);

        // With use-NE, the FULL feature set repository is loaded instead of the named one.
        this.csEncoding = csEncoding;
        if (pc.getBoolValue("use-NE")) {
            this.featuresRep = EligibleFeaturesRepository.getInstance("FULL");
        } else {
            this.featuresRep = EligibleFeaturesRepository.getInstance(featureSetName);
        }
        EligibleFramesRepository.getInstance(SRLConstants.svmSRLInfoXMLFile);
    }

    public void updateWF(String xmlContent) throws Exception {
        wfConf.updateWF(xmlContent);
    }

    /**
     * Reads the allowed predicates, one per non-empty line, and hands them with the configured
     * files and flags to SRLDataPrepMan. use-pb selects the prepSVMTrainingData4Genia variant
     * instead of prepSVMTrainingData.
     */
    public void prepSVMTrainingConstituents(ProcessConfigurator pc) throws Exception {
        String allowedPredicatesFile = pc.getValue("allowed-predicates-file");
        // The predicate list is always read as LATIN1, whatever csEncoding is.
        String[] predicates = FileUtils.readLines(allowedPredicatesFile, true /* omitEmptyLines */,
                CharSetEncoding.LATIN1);
        Map<String, String> allowedPredicateMap = new HashMap<String, String>();
        for (int i = 0; i < predicates.length; i++) {
            // Each predicate maps to itself, so the map works as a set and duplicate lines
            // collapse to one entry.
            allowedPredicateMap.put(predicates[i], predicates[i]);
        }

        String xmlIndexFile = pc.getValue("xml-index-file");
        String serFile = pc.getValue("ser-file");
        SRLDataPrepMan sdpMan = new SRLDataPrepMan(csEncoding);
        boolean usePruning = pc.getBoolValue("use-pruning");
        boolean useNE = pc.getBoolValue("use-NE");
        boolean useAcronyms = pc.getBoolValue("use-acronyms");
        String acrExpansionFile = pc.getValue("acr-expansion-file");
        String pstiXmlFile = pc.getValue("psti-xml-file");
        boolean usePB = pc.getBoolValue("use-pb");
        if (!useNE) {
            // Named entities are turned on either by the use-NE flag or by a feature set that has
            // NE types.
            useNE = EligibleFeaturesRepository.getInstance(this.featureSetName).hasNETypes();
        }
        if (useNE) {
            _log.info("using named entities in SVM data set creation.");
        }

        if (usePB) {
            sdpMan.prepSVMTrainingData4Genia(allowedPredicateMap, xmlIndexFile, serFile, usePruning, useNE,
                    useAcronyms, acrExpansionFile, pstiXmlFile);
        } else {
            sdpMan.prepSVMTrainingData(allowedPredicateMap, xmlIndexFile, serFile, usePruning, useNE,
                    useAcronyms, acrExpansionFile, pstiXmlFile);
        }

    }

    /**
     * Writes per-class "train" files into out-dir through SVMDataPrepHelper. It also records how
     * data instances map to XML, and finally saves that map to di2xml-map-file.
     */
    public void prepSVMOVATrainData(ProcessConfigurator pc) throws Exception {
        String labeledSentencesFile = pc.getValue("labeled-sentences-file");
        String serFile = pc.getValue("ser-file");
        String outDir = pc.getValue("out-dir");
        String pfeiListXMLFile = pc.getValue("pfei-list-xml-file");
        boolean usePB = pc.getBoolValue("use-pb");

        SVMDataPrepHelper helper = new SVMDataPrepHelper(this.featureSetName, this.csEncoding);
        FeatureStatsMan fsMan = new FeatureStatsMan(this.featureSetName, this.csEncoding);
        // Feature indices are not loaded from a file here; the file path set next is passed to the
        // feature stats manager.
        fsMan.setUseFeatureIndicesFile(false);

        String featureIndicesFile = pc.getValue("feature-indices-file");
        featureIndicesFile = FileUtils.adjustPath(featureIndicesFile);
        fsMan.setFeatureIndicesFile(featureIndicesFile);
        helper.setFsMan(fsMan);

        String di2XMLMapFile = pc.getValue("di2xml-map-file");
        // The writer streams into the same file that saveXML is given at the end, with the
        // document opened automatically (autoOpenDoc).
        XMLStreamWriter writer = AbstractDI2XMLMapper.createXmlStreamWriter(di2XMLMapFile, this.csEncoding);
        DataInstance2XMLMapper xmlMapper = new DataInstance2XMLMapper(this.featureSetName, writer,
                true /* autoOpenDoc */);
        helper.setXmlMapper(xmlMapper);
        _log.warn("started  SVMDataPrepHelper prepSVMOVATrainData");
        helper.prepSVMTrainingData4OVA(labeledSentencesFile, serFile, outDir, "train", pfeiListXMLFile, 1,
                usePB);
        _log.warn("finished  SVMDataPrepHelper prepSVMOVATrainData");
        // Must run after prepSVMTrainingData4OVA so that the mapper has seen every instance.
        xmlMapper.saveXML(di2XMLMapFile, this.csEncoding);
    }

    /**
     * WSD counterpart of prepSVMOVATrainData. Files get the "wsd_train" prefix, and the mapper is
     * built without a stream writer; it is saved only through saveXML.
     */
    public void prepSVMOVA_WSDTrainData(ProcessConfigurator pc) throws Exception {
        String labeledSentencesFile = pc.getValue("labeled-sentences-file");
        String serFile = pc.getValue("ser-file");
        String outDir = pc.getValue("out-dir");
        SVMDataPrepHelper helper = new SVMDataPrepHelper(this.featureSetName, this.csEncoding);
        FeatureStatsMan fsMan = new FeatureStatsMan(this.featureSetName, this.csEncoding);
        fsMan.setUseFeatureIndicesFile(false);
        helper.setFsMan(fsMan);

        String di2XMLMapFile = pc.getValue("di2xml-map-file");
        DataInstance2XMLMapper xmlMapper = new DataInstance2XMLMapper(featureSetName);
        helper.setXmlMapper(xmlMapper);
        _log.warn("started  SVMDataPrepHelper prepSVMTrainingData4WSD_OVA");
        helper.prepSVMTrainingData4WSD_OVA(labeledSentencesFile, serFile, outDir, "wsd_train", 1);
        _log.warn("finished  SVMDataPrepHelper prepSVMTrainingData4WSD_OVA");
        xmlMapper.saveXML(di2XMLMapFile, this.csEncoding);
    }

    /**
     * Gives the ratio of negative to positive examples in a training file. Each line must start
     * with the label followed by a space; any label above zero counts as positive. For example, 30
     * lines labelled -1 and 10 labelled +1 give 30 / 10 = 3.0.
     */
    public static double estimateCostFactor(File trFile) throws IOException {
        int posCount = 0, negCount = 0;
        double costFactor = 1;

        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(trFile));
            String line = null;
            while ((line = in.readLine()) != null) {
                // A line with no space gives idx = -1, and substring then throws.
                int idx = line.indexOf(' ');
                int label = NumberUtils.getInt(line.substring(0, idx));
                if (label > 0) {
                    posCount++;
                } else {
                    negCount++;
                }
            }
        } finally {
            FileUtils.close(in);
        }

        double ratio = ((double) negCount / (double) posCount);
        costFactor = ratio;
        System.out.println("ratio:" + ratio);

        return costFactor;
    }

    /**
     * Trains one model per non-empty training file in out-dir whose name matches prefix, anything,
     * "." and suffix. The model is written beside the training file with a .mdl extension. C
     * starts at 1 and the cost factor starts at 1 or the estimated class ratio. Optimization with
     * do-opt and opt-grid takes precedence over stored values from use-opt, and either replaces
     * both numbers. With use-prob-outputs, a probability-output manager is then trained over the
     * same files.
     */
    public void trainSVMOVAClassifiers(ProcessConfigurator pc) throws Exception {
        ClassifierParams params = new ClassifierParams();
        boolean useCost = pc.getBoolValue("use-cost-model");
        String outDir = pc.getValue("out-dir");

        String prefix = pc.getValue("prefix");
        String suffix = pc.getValue("suffix");
        String pattern = prefix + ".+\\." + suffix + "$";
        File[] trFiles = GenUtils.getFilesMatching(outDir, pattern);
        for (int i = 0; i < trFiles.length; i++) {
            if (trFiles[i].length() == 0) {
                // Empty training files are deleted and skipped; the exists check further down
                // keeps them out of the probability-output list.
                trFiles[i].delete();
                continue;
            }
            String trFile = trFiles[i].getAbsolutePath();
            String fe = trFiles[i].getName();
            // With prefix "train_" and suffix "dat", "train_A0.dat" gives fe "A0" and model
            // "train_A0.mdl". Prefix and suffix are used as regular expressions.
            fe = fe.replaceFirst("\\." + suffix, "");
            fe = fe.replaceFirst(prefix, "");
            String mdlFile = trFile.replaceFirst("\\." + suffix + "$", ".mdl");
            double C = 1, costFactor = 1.0;
            if (useCost) {
                costFactor = estimateCostFactor(trFiles[i]);
            }
            // Grid search needs both do-opt and an opt-grid value; otherwise use-opt falls back to
            // parameters stored under fe.
            if (pc.getBoolValue("do-opt") && pc.getValue("opt-grid") != null) {
                Map<String, Double> bestParams = optimize(fe, trFile, pc);
                C = bestParams.get("C").doubleValue();
                costFactor = bestParams.get("j").doubleValue();
            } else if (pc.getBoolValue("use-opt")) {
                OptParamsRepository opRep = OptParamsRepository.getInstance();
                OptParamsRepository.OptParams optParams = opRep.get(fe);
                if (optParams != null) {
                    C = optParams.getCopt();
                    costFactor = optParams.getJopt();
                } else {
                    // Without stored parameters for fe, C stays 1 and the cost factor keeps its
                    // earlier value.
                    _log.warn("No optimum params can be read from db! Using the defaults...");
                }
            }
            ParamInfo pi = new ParamInfo(1 /* kernelType */);
            pi.setC(C);
            pi.setCostFactor(costFactor);
            // The same params object is given each file's entry before a new trainer is created
            // from it.
            params.put(trFile, mdlFile, null /* testFile */, pi);
            ITrainer trainer = cf.createTrainer(this.classifierType, params);
            trainer.train();
        }

        boolean useProbabilisticOutputs = pc.getBoolValue("use-prob-outputs");
        if (useProbabilisticOutputs) {
            FeatureStatsMan fsMan = new FeatureStatsMan(this.featureSetName, this.csEncoding);
            String featureIndicesFile = pc.getValue("feature-indices-file");
            featureIndicesFile = FileUtils.adjustPath(featureIndicesFile);
            fsMan.setFeatureIndicesFile(featureIndicesFile);

            // Fixed seeds handed to the probability-output manager.
            long[] seeds = { 22826383638L, 3829464469L, 89473L };
            String spoiMapFile = pc.getValue("spoi-map-file");

            List<String> svmTrainFiles = new ArrayList<String>(trFiles.length);
            // Only files that survived the empty-file deletion are passed on.
            for (int i = 0; i < trFiles.length; i++) {
                if (trFiles[i].exists()) {
                    svmTrainFiles.add(trFiles[i].getAbsolutePath());
                }
            }

            params.put("fsMan", fsMan);
            params.put("seeds", seeds);
            params.put("featureRep", this.featuresRep);
            params.putStr("spoiMapFile", spoiMapFile);
            params.putStr("featureSetName", this.featureSetName);

            // The probability-output manager is given a hold-out fraction of 0.25 and a fixed cost
            // factor of 1.0, independent of the per-file values found above.
            params.putReal("holdOutFrac", 0.25);
            params.putReal("costFactor", 1.0);
            params.put("svmTrainFiles", svmTrainFiles);
            params.put("classifier.factory", this.cf);
            params.putStr("classifier.type", this.classifierType);
            ProbSVMOutputManager outMan = ProbSVMOutputManager.create(params);
            outMan.train();
        }
    }

    /**
     * Returns a Map containing the values of the optimum subset of parameters with
     * their names as keys, e.g. ("C", 0.1) <br>
     * The parameter names specified in the opt-grid configuration entry are
     * searched for a subset of: C, j. However currently only C and j params are
     * supported.
     * 
     * @param fe           key under which the optimum parameters are stored.
     * @param trainingFile training file
     * @param pc           process configuration holding the opt-grid entry
     * @return the best parameter values keyed by parameter name
     */
    Map<String, Double> optimize(String fe, String trainingFile, ProcessConfigurator pc) throws Exception {
        // first get a portion of the training file as a test file
        DataReader trainReader = new DataReader(trainingFile);
        // A fresh random seed, so the train/test split differs on each call.
        long seed = new Random().nextLong();
        // split the train file and use 75% as train and 25% as test
        DataSplitter ds = new DataSplitter(trainReader, 0.25, seed);
        ds.split();
        // The last extension is replaced, so "train_A0.dat" gives "train_A0_opt.dat",
        // "train_A0_opt.mdl" and "train_A0_opt_test.dat" beside the original.
        String trFile = trainingFile.replaceFirst("\\.\\w+$", "_opt.dat");
        String mdlFile = trainingFile.replaceFirst("\\.\\w+$", "_opt.mdl");
        String holdOutTestFile = trainingFile.replaceFirst("\\.\\w+$", "_opt_test.dat");
        // Both halves are written to disk because trainers and classifiers take file paths.
        DataWriter.save(ds.getTrainingList(), trFile);
        DataWriter.save(ds.getTestList(), holdOutTestFile);

        // create a parameter grid
        String optParamsStr = pc.getValue("opt-grid");
        Set<String> validParamSet = new HashSet<String>();
        validParamSet.add("C");
        validParamSet.add("j");
        // Only C and j are accepted as grid parameter names.
        ParamParser pp = new ParamParser(optParamsStr, validParamSet);
        pp.parse();
        Map<String, List<Double>> paramGridMap = pp.getParamGridMap();
        System.out.println(paramGridMap);
        Map<String, Double> bestParamsMap = new HashMap<String, Double>(7);
        // Starts below any F1 score, so the first combination tried becomes the best.
        double bestF1 = -1.0;

        // Walks through every combination of the grid values; each step retrains on the reduced
        // file and scores F1 on the held-out part.
        SMO.Permutation perm = new SMO.Permutation(paramGridMap);
        double C = -1.0;
        double costFactor = 1.0;
        while (perm.hasNext()) {
            perm.advance();
            // The current value is passed as the second argument, and the result is carried into
            // the next combination.
            C = perm.getValue("C", C);
            costFactor = perm.getValue("j", costFactor);

            ClassifierParams params = new ClassifierParams();
            ParamInfo pi = new ParamInfo(1 /* kernelType */);
            pi.setC(C);
            pi.setCostFactor(costFactor);
            // Each combination writes the same _opt.mdl file, and it is classified right after
            // training.
            params.put(trFile, mdlFile, null/* testFile */, pi);
            ITrainer trainer = cf.createTrainer(this.classifierType, params);
            trainer.train();

            ClassifierParams cp = new ClassifierParams();
            cp.put(trFile, mdlFile, holdOutTestFile);
            IClassifier classifier = cf.createClassifier(this.classifierType, cp);
            classifier.classify();
            TestStats testStats = classifier.getTestStats();
            double F1 = testStats.getF1();
            // Strictly greater, so on equal F1 the earlier combination is kept.
            if (F1 > bestF1) {
                bestParamsMap.put("C", C);
                bestParamsMap.put("j", costFactor);
                bestF1 = F1;
            }
        }
        System.out.println(fe + " best F1:" + bestF1 + " for C:" + bestParamsMap.get("C") + ", j="
                + bestParamsMap.get("j"));

        // save the optimum parameters into the db
        OptParamsRepository opRep = OptParamsRepository.getInstance();
        // Stores the winner under fe, where trainSVMOVAClassifiers with use-opt later reads it.
        opRep.addOptParams(fe, bestParamsMap.get("C").doubleValue(), bestParamsMap.get("j").doubleValue());

        return bestParamsMap;
    }

    /**
     * Trains a WSD model for each non-empty "wsd_train_" file with the given suffix in out-dir. It
     * always uses C = 1 and cost factor 1, with no optimization or probability outputs.
     */
    public void trainSVMOVA_WSDClassifiers(ProcessConfigurator pc) throws Exception {
        String outDir = pc.getValue("out-dir");
        String prefix = "wsd_train_";
        String suffix = pc.getValue("suffix");
        String pattern = prefix + ".+\\." + suffix + "$";
        File[] trFiles = GenUtils.getFilesMatching(outDir, pattern);
        for (int i = 0; i < trFiles.length; i++) {
            if (trFiles[i].length() == 0) {
                trFiles[i].delete();
                continue;
            }
            String trFile = trFiles[i].getAbsolutePath();
            String fe = trFiles[i].getName();
            fe = fe.replaceFirst("\\." + suffix, "");
            fe = fe.replaceFirst(prefix, "");
            String mdlFile = trFile.replaceFirst("\\." + suffix + "$", ".mdl");
            // A new params object per file, unlike trainSVMOVAClassifiers.
            ClassifierParams params = new ClassifierParams();

            ParamInfo pi = new ParamInfo(1 /* kernelType */);
            pi.setC(1.0);
            pi.setCostFactor(1.0);
            params.put(trFile, mdlFile, null /* testFile */, pi);
            ITrainer trainer = cf.createTrainer(this.classifierType, params);
            trainer.train();
        }
    }

    /**
     * Runs each process in the workflow chain in order by matching its name without regard to
     * case; names not listed here are skipped silently.
     */
    public void runPipeLine() throws Exception {
        List<ProcessConfigurator> wfChain = wfConf.getWfChain();
        for (ProcessConfigurator pc : wfChain) {
            String name = pc.getName();
            if (name.equalsIgnoreCase("prep-svm-train-constituents")) {
                this.prepSVMTrainingConstituents(pc);
            } else if (name.equalsIgnoreCase("prep-svm-ova-train-data")) {
                this.prepSVMOVATrainData(pc);
            } else if (name.equalsIgnoreCase("train-svm-ova")) {
                this.trainSVMOVAClassifiers(pc);
            } else if (name.equalsIgnoreCase("train-wsd-svm-ova")) {
                this.trainSVMOVA_WSDClassifiers(pc);
            } else if (name.equalsIgnoreCase("prep-wsd-svm-ova-train-data")) {
                this.prepSVMOVA_WSDTrainData(pc);
            }
        }
    }

    @Override
    public String[] getSupportedProcessNames() {
        return new String[] { "prep-svm-train-constituents", "prep-svm-ova-train-data", "train-svm-ova",
                "train-wsd-svm-ova", "prep-wsd-svm-ova-train-data" };
    }

    @Override
    public void execute(String processName) throws ProcessException {
        // The process must have a configuration in the workflow; otherwise it is rejected before
        // dispatch.
        ProcessConfigurator pc = wfConf.findProcConfig(processName);
        if (pc == null) {
            throw new ProcessException("Not a supported process:" + processName);
        }
        try {
            if (processName.equalsIgnoreCase("prep-svm-train-constituents")) {
                this.prepSVMTrainingConstituents(pc);
            } else if (processName.equalsIgnoreCase("prep-svm-ova-train-data")) {
                this.prepSVMOVATrainData(pc);
            } else if (processName.equalsIgnoreCase("train-svm-ova")) {
                this.trainSVMOVAClassifiers(pc);
            } else if (processName.equalsIgnoreCase("train-wsd-svm-ova")) {
                this.trainSVMOVA_WSDClassifiers(pc);
            } else if (processName.equalsIgnoreCase("prep-wsd-svm-ova-train-data")) {
                this.prepSVMOVA_WSDTrainData(pc);
            }
        } catch (Exception x) {
            // Every failure from a step reaches the caller wrapped in a ProcessException.
            throw new ProcessException(x);
        }
    }

    /**
     * Builds a manager for the "svmlight" classifier type and loads the workflow. It then replaces
     * the workflow with a single train-svm-ova step and runs it.
     */
    public static void main(String[] args) throws Exception {
        String wfConfXMLFile = "${home}/dev/java/qametasearch/conf/srl/train_srl_wf.xml";
        wfConfXMLFile = FileUtils.adjustPath(wfConfXMLFile);
        String pmdConfXMLFile = "${home}/dev/java/qametasearch/conf/srl/proc_metadata.xml";
        pmdConfXMLFile = FileUtils.adjustPath(pmdConfXMLFile);
        ProcessMetaDataManager pmdMan = new ProcessMetaDataManager(pmdConfXMLFile);
        SRLTrainManager man = new SRLTrainManager(pmdMan, "svmlight", new SVMClassifierFactory(),
                CharSetEncoding.LATIN1);
        man.init(wfConfXMLFile);
        String xmlContent = "<train-srl-wf>"
                + "<process name=\"prep-svm-ova-train-data\" next=\"none\" start=\"true\">" + "</process>"
                + "</train-srl-wf>";
        xmlContent = "<train-srl-wf>" + "<process name=\"train-svm-ova\" next=\"none\" start=\"true\">"
                + "</process>" + "</train-srl-wf>";
        // Only the second xmlContent assignment reaches updateWF.
        man.updateWF(xmlContent);
        man.runPipeLine();
    }
}

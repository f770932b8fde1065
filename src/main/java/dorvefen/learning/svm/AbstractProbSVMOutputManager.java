package dorvefen.learning.svm;

import dorvefen.nlp.common.IEligibleFeaturesRepository;
import dorvefen.nlp.common.classification.AbstractFeatureStatsMan;
import dorvefen.nlp.common.classification.ClassifierParams;
import dorvefen.nlp.common.classification.CrossValidationFilter;
import dorvefen.nlp.common.classification.DataSet;
import dorvefen.nlp.common.classification.FeatureType;
import dorvefen.nlp.common.classification.IClassifier;
import dorvefen.nlp.common.classification.IClassifierFactory;
import dorvefen.nlp.common.classification.ITrainer;
import dorvefen.nlp.common.classification.ParamInfo;
import dorvefen.util.Assertion;
import dorvefen.util.GenUtils;

import gnu.trove.TByteArrayList;
import gnu.trove.TFloatArrayList;
import gnu.trove.TIntIntHashMap;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Base for building per-classifier sigmoids that map raw SVM outputs to probabilities; results are
 * kept in classifier2SPOIMap keyed by classifier id and written to spoiMapFile.
 */
public abstract class AbstractProbSVMOutputManager {

    protected AbstractFeatureStatsMan fsMan;
    protected LinkedHashMap<String, FeatureType> ftMap;
    protected List<String> eligibleFeatureNames;
    protected long[] seeds;
    protected double holdOutFrac;

    protected Map<String, SVMProbOutInfo> classifier2SPOIMap = new HashMap<>();
    protected String spoiMapFile;
    /**
     * Default only; the constructor always overwrites it with the ParamInfo passed in.
     */
    protected ParamInfo paramInfo = new ParamInfo(1.0, 1.0);
    protected IClassifierFactory cf;
    protected String classifierType;

    /**
     * Constructor to set fields.
     */
    public AbstractProbSVMOutputManager(AbstractFeatureStatsMan fsMan, long[] seeds,
            double holdOutFrac, String spoiMapFile, ParamInfo pi, IEligibleFeaturesRepository featuresRep, IClassifierFactory cf, String classifierType)
        throws Exception {
        this.fsMan = fsMan;
        this.seeds = seeds;
        this.paramInfo = pi;
        // The feature type map and eligible feature order are fixed at construction and reused for
        // every training file read later.
        ftMap = fsMan.prepFeatureTypeMap();
        this.eligibleFeatureNames = featuresRep.getEligibleFeaturesInClassifierOrder();
        this.holdOutFrac = holdOutFrac;
        this.spoiMapFile = spoiMapFile;
        this.cf = cf;
        this.classifierType = classifierType;
    }

    /**
     * Train a sigmoid for each svm training file in the list.
     *
     * @param svmTrainFiles - svm training files
     * @throws Exception - train svm exception
     */
    public abstract void trainSigmoids(List<String> svmTrainFiles)
        throws Exception;

    /**
     * Save the classifier2SPOIMap to an xml file so we can load this later for use.
     *
     * @throws Exception - save xml file error
     */
    public void saveClassifier2SPOIMap() throws Exception
    {
        Element rootElem = new Element("spoi-map");
        // Map keys are not written; each entry's id is stored inside its own XML, and loading
        // rebuilds the keys from getClassifierID().
        for (SVMProbOutInfo spoi: classifier2SPOIMap.values()) {
            rootElem.addContent(spoi.toXML());
        }
        GenUtils.saveXML(rootElem, spoiMapFile);
    }

    /**
     * Load the classifier2SPOIMap from the spoiMapFile.
     * 
     * @throws Exception - load classifier2PoiMap from xml error
     */
    public void loadClassifier2SPOIMap() throws Exception
    {
        // Replaces the whole in-memory map, dropping any sigmoids trained but not yet saved.
        classifier2SPOIMap = loadClassifier2SPOIMap(spoiMapFile);
    }

    /**
     * Load spoi info from a static file
     * 
     * @param spoiMapFile - the xml file
     * @return a map of classifier 2 spoiinfo
     * @throws Exception - something went wrong
     */
    @SuppressWarnings("unchecked")
    public static Map<String, SVMProbOutInfo> loadClassifier2SPOIMap(String spoiMapFile) 
        throws Exception {
        Map<String, SVMProbOutInfo> map = new HashMap<String, SVMProbOutInfo>();
        Element rootElem = GenUtils.loadXML(spoiMapFile);
        // Only "sigmoid" children are read, so SVMProbOutInfo.toXML() must produce elements with
        // that name for a save/load round trip to keep entries.
        List<Element> spoiElemList = (List<Element>)rootElem.getChildren("sigmoid");
        for (Element spoiElem: spoiElemList) {
            SVMProbOutInfo spoi = SVMProbOutInfo.fromXML(spoiElem);
            // A repeated classifier id keeps the last entry read.
            map.put(spoi.getClassifierID(), spoi);
        }
        return map;
    }

    /**
     * Train sigmoid for it.  The outputs for these multiple training runs are
     * used to train a single sigmoid.
     * 
     * @param svmTrainFile - svm training file
     * @param classifierID - unique classifier id
     * @param outDir - out put dir
     * @throws Exception - train sigmoid error
     */
    public void trainSigmoid(String svmTrainFile, String classifierID, String outDir)
        throws Exception {

        // Each seed gives one random split of the same data set; the SVM outputs from all splits
        // are pooled into one training set for the sigmoid.
        DataSet dataSet = DataSet.fromSVMLightDataSet(svmTrainFile, ftMap, eligibleFeatureNames);

        // train svm and collect data to train sigmoid
        TFloatArrayList svmOutList = new TFloatArrayList();
        TByteArrayList targetList = new TByteArrayList();

        for (int i = 0; i < seeds.length; ++i) {

            CrossValidationFilter filter = new CrossValidationFilter(dataSet, holdOutFrac, seeds[i]);

            // filter and save train and test filesets
            DataSet[] splitSet = filter.filter();
            // Files are named by run index, so each call overwrites the train_/test_ files of the
            // previous classifier in the same outDir.
            String trainFile = outDir + "/train_" + i + ".dat";
            String testFile = outDir + "/test_" + i + ".dat";
            // Index 0 is the training part and index 1 the held-out part, whose size is set by
            // holdOutFrac.
            splitSet[0].toSVMLightDataSet(trainFile);
            splitSet[1].toSVMLightDataSet(testFile);

            // train svm and collect its test outputs
            trainAndTestSVM(trainFile, testFile, svmOutList, targetList);
        }

        // train sigmoid on the outputs collected over all runs
        SVMProbOutputSigmoidTrainer trainer = new SVMProbOutputSigmoidTrainer();
        // With an empty seeds array both lists stay empty and the sigmoid is trained on no points.
        trainer.train(svmOutList, targetList);
        SVMProbOutInfo spoi = new SVMProbOutInfo(classifierID, trainer.getA(), trainer.getB());
        // A later training run for the same classifier id replaces the earlier sigmoid.
        classifier2SPOIMap.put(classifierID, spoi);
    }

    /**
     * Train and test the classifier.
     * 
     * @param trainFile - the svm train file
     * @param testFile - the svm test file
     * @param svmOutList - the list of svmout values
     * @param targetList - the list of target label values
     * @throws Exception - train and test error
     */
    protected void trainAndTestSVM(String trainFile, String testFile, 
            TFloatArrayList svmOutList, TByteArrayList targetList) throws Exception
    {
        // Model file goes beside the train file, e.g. outDir/train_2.dat gives outDir/train_2.mdl.
        String mdlFile = trainFile.replaceFirst("\\.dat$", ".mdl");

        // train svm
        ClassifierParams params = new ClassifierParams();
        params.put(trainFile, mdlFile, testFile, paramInfo);
        ITrainer trainer = cf.createTrainer(classifierType, params);
        trainer.train();

        // test trained svm
        IClassifier classifier = cf.createClassifier(classifierType, params);
        Map<Integer, Float> id2SvmOutMap = classifier.classify();
        
        // map of instance id (used when creating the test file) to target
        TIntIntHashMap instId2TargetMap = classifier.prepInstanceId2TargetLabelMap(testFile);
        
        // collect train data for sigmoid training
        for (Integer id: id2SvmOutMap.keySet()) {
            // Trove maps return 0 for absent keys, so the assertion also fails when a classified
            // id has no target in the test file.
            int target = instId2TargetMap.get(id);
            Assertion.assertTrue(target != 0);
            float svmOut = id2SvmOutMap.get(id);
            svmOutList.add(svmOut);
            // Both lists are appended together, so index k of svmOutList always pairs with index k
            // of targetList.
            targetList.add((byte)target);
        }
    }
}

/*
 * Learns per-classifier sigmoid parameters from a list of SVM training files and writes them to
 * the map file. create reads the settings from a ClassifierParams and keeps it, so that train can
 * later read "svmTrainFiles", pass them to trainSigmoids, and then save the whole
 * classifier-to-sigmoid map. trainSigmoids turns each file name into a classifier id and gives the
 * inherited trainSigmoid a shared "prob" working directory. The classifier-side methods do no
 * work: classify returns null and the others throw UnsupportedOperationException.
 */
package dorvefen.learning.svm;

import dorvefen.nlp.common.IEligibleFeaturesRepository;
import dorvefen.nlp.common.classification.AbstractFeatureStatsMan;
import dorvefen.nlp.common.classification.ClassifierParams;
import dorvefen.nlp.common.classification.IClassifier;
import dorvefen.nlp.common.classification.IClassifierFactory;
import dorvefen.nlp.common.classification.ITrainer;
import dorvefen.nlp.common.classification.ParamInfo;
import dorvefen.util.Assertion;

import com.buraksoft.mllib.supervised.numeric.svm.Model;

import gnu.trove.TIntIntHashMap;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProbSVMOutputManager
    extends AbstractProbSVMOutputManager
    implements ITrainer, IClassifier
{
    
    public ProbSVMOutputManager(AbstractFeatureStatsMan fsMan, long[] seeds, double holdOutFrac,
            String spoiMapFile, String featureSetName, double costFactor, IEligibleFeaturesRepository featuresRep, IClassifierFactory cf, String classifierType)
        throws Exception
    {
        // Builds the same ParamInfo that create falls back to when no "paramInfo" entry is given.
        super(fsMan, seeds, holdOutFrac, spoiMapFile, new ParamInfo(1.0, costFactor), featuresRep, cf, classifierType);
    }
    
    public ProbSVMOutputManager(AbstractFeatureStatsMan fsMan, long[] seeds, double holdOutFrac,
                String spoiMapFile, String featureSetName, ParamInfo pi, IEligibleFeaturesRepository featuresRep, IClassifierFactory cf, String classifierType)
            throws Exception
    {
        super(fsMan, seeds, holdOutFrac, spoiMapFile, pi, featuresRep, cf, classifierType);
    }

    /**
     * Only create sets this field, so after either constructor it stays null and train fails its
     * not-null assertion.
     */
    ClassifierParams params;
    
    
    /**
     * Read the values from params and construct the manager.
     * @param params - classifier parameters
     * @return the configured manager
     * @throws Exception - construction error
     */
    public static ProbSVMOutputManager create(ClassifierParams params) throws Exception {
        AbstractFeatureStatsMan fsMan = (AbstractFeatureStatsMan) params.getObject("fsMan");
        long[] seeds = (long[]) params.getObject("seeds");
        double holdOutFrac = params.getReal("holdOutFrac");
        double costFactor = params.getReal("costFactor");
        String spoiMapFile = params.getString("spoiMapFile");
        String featureSetName = params.getString("featureSetName");
        IEligibleFeaturesRepository featuresRep = (IEligibleFeaturesRepository) params.getObject("featureRep");
        
        ParamInfo pi = null;
        // A supplied "paramInfo" object takes priority; otherwise the cost factor is combined with
        // 1.0.
        if (params.hasParam("paramInfo")) {
            pi = (ParamInfo) params.getObject("paramInfo");
        } else {
            pi = new ParamInfo(1.0, costFactor);
        }
        IClassifierFactory cf = (IClassifierFactory) params.getObject("classifier.factory");
        String classifierType = params.getString("classifier.type");
        
        //Construct Object
        ProbSVMOutputManager manager = new ProbSVMOutputManager(fsMan, seeds, holdOutFrac, spoiMapFile, featureSetName, pi, featuresRep, cf, classifierType);
        // Kept so that train can look up "svmTrainFiles" when the manager is driven through the
        // ITrainer interface.
        manager.params = params;
        
        return manager;
    }
    
    
    @Override
    public void trainSigmoids(List<String> svmTrainFiles) throws Exception {

        String outDir = null;
        for (String svmTrainFile: svmTrainFiles) {
            File stf = new File(svmTrainFile);
            // Missing files are skipped without error and get no entry in the saved map.
            if (!stf.exists()) {
                continue;
            }
            String basename = stf.getName();
            // Only the last extension goes, then a leading "train_": "/d/train_spam.dat" gives
            // "train_spam" and then "spam", and "train_a.b.dat" gives "a.b".
            basename = basename.replaceFirst("\\.\\w+$", "");
            String classifierID = basename.replaceFirst("^train_", "");
            // The directory comes from the first existing file alone, so every classifier's
            // per-seed train_i/test_i files go into that same directory, and later ones overwrite
            // earlier ones of the same index.
            if (outDir == null) {
                File od = new File(new File(svmTrainFile).getParent(), "prob");
                od.mkdirs(); // result ignored; returns false if the dir already exists
                outDir = od.getAbsolutePath();
            }
            trainSigmoid(svmTrainFile, classifierID, outDir);
        }
    }

    @Override
    public Model getModel() throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, String> train() throws Exception {
        Assertion.assertNotNull(params);
        // The cast is unchecked; a value that is not a list of file paths fails here or inside
        // trainSigmoids.
        List<String> svmTrainFiles = (List<String>) params.getObject("svmTrainFiles");
        trainSigmoids(svmTrainFiles);
        // Saves every map entry, including any loaded before training, not only those trained by
        // this call.
        saveClassifier2SPOIMap();
        
        // No training outputs are reported, so an empty map is returned.
        return new HashMap<String, String>(0);
    }

    @Override
    public Map<Integer, Float> classify() throws Exception {
        // this class is only for training...  
        return null;
    }

    @Override
    public TIntIntHashMap prepInstanceId2TargetLabelMap(String tstFile) throws Exception {
        // this class is only for training...  
        throw new UnsupportedOperationException();
    }

    @Override
    public TestStats getTestStats() {
        // this class is only for training...  
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<Integer, Float> loadInstanceId2PredMap(String testFile, String predFile) throws Exception {
        // this class is only for training...  
        throw new UnsupportedOperationException();
    }
}

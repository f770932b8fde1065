/*
 * Adapts the mllib SMO trainer and SVM classifier to the project's IClassifier and ITrainer
 * interfaces, driven by a ClassifierParams map. The constructor reads every setting once into
 * fields: file paths, C, cost factor, an optional kernel cache and the kernel. train builds a
 * model from the training file, writes it to modelFile and keeps it in memory. classify reuses
 * that model or else loads one, then records testStats, so getTestStats returns null until
 * classify has run. The remaining methods pass straight through to ClassifierUtils.
 */
package dorvefen.nlp.common.classification.svm;

import dorvefen.learning.svm.TestStats;
import dorvefen.nlp.common.classification.ClassifierParams;
import dorvefen.nlp.common.classification.ClassifierUtils;
import dorvefen.nlp.common.classification.IClassifier;
import dorvefen.nlp.common.classification.ITrainer;
import dorvefen.util.Assertion;
import dorvefen.util.LogMultiplexer;

import com.buraksoft.mllib.data.DataReader;
import com.buraksoft.mllib.data.FeatureVector;
import com.buraksoft.mllib.supervised.numeric.svm.CacheManager;
import com.buraksoft.mllib.supervised.numeric.svm.IKernel;
import com.buraksoft.mllib.supervised.numeric.svm.Model;
import com.buraksoft.mllib.supervised.numeric.svm.PolynomialKernel;
import com.buraksoft.mllib.supervised.numeric.svm.RBFKernel;
import com.buraksoft.mllib.supervised.numeric.svm.smo.SMOWSO2Trainer;
import com.buraksoft.mllib.supervised.numeric.svm.smo.SVMClassifier;

import gnu.trove.TDoubleArrayList;
import gnu.trove.TIntIntHashMap;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SMOWrapper implements IClassifier, ITrainer
{
    ClassifierParams params;
    SMOWSO2Trainer trainer;
    String trainingFile;
    IKernel kernel;
    double C = 1.0;
    double costFactor = 1.0;
    CacheManager cm;
    Model model;
    String modelFile;
    TestStats testStats;
    
    boolean useShrinkage = true;
    
    static final LogMultiplexer _log = LogMultiplexer.getLogger(SMOWrapper.class.getSimpleName());
    
    public SMOWrapper(ClassifierParams params)
    {
    	this.params = params;
        trainingFile = params.getString("training.file");
        if(params.hasParam("model.file"))
        {
        	modelFile = params.getString("model.file");
        }
        else
        {
        	// The default model path drops the training file's last extension, e.g.
        	// "data/train.dat" becomes "data/train.mdl"; a name without an extension just gets
        	// ".mdl" appended.
        	modelFile = trainingFile.replaceAll("\\.\\w+$","") + ".mdl";
        }
    	

        
        
        /*
         * training properties
         */
    	if(params.hasParam("C"))
        {
    		C = params.getReal("C");
        }
    	
    	if(params.hasParam("costFactor"))
        {
    		costFactor = params.getReal("costFactor");
        }
    	
    	if(params.hasParam("use.cache"))
        {
    		boolean useCache = params.getBool("use.cache");
    		// The cache is built only when use.cache is true; otherwise cm stays null and null is
    		// handed to the trainer.
    		if(useCache)
    		{
    			cm = new CacheManager(150000, false, true);
    			System.out.println("SMO: using cache");
    		}
        }
    	
    	// When kernel.type is absent, no kernel is built here and the kernel field stays null when
    	// it reaches the trainer.
    	if(params.hasParam("kernel.type"))
    	{
    		String kernelType = params.getString("kernel.type");
    		if(kernelType.equalsIgnoreCase("rbf"))
    		{
    			// The RBF gamma defaults to 1 and is narrowed to float before it reaches the
    			// kernel.
    			double gamma = 1;
    			if(params.hasParam("gamma"))
    			{
    				gamma = params.getReal("gamma");
    			}
    			kernel = new RBFKernel((float)gamma);
    		}
    		else if(kernelType.equalsIgnoreCase("poly"))
    		{
    			int d = 2; //default degree
    			if(params.hasParam("degree"))
    			{
    				d = params.getInt("degree");
    			}
    			// Only the degree is configurable; the other two constructor arguments are fixed
    			// at 1.
    			kernel = new PolynomialKernel(1F, 1F, d);
    		}
    		else
    		{
    			// Any other kernel name fails at construction, so a misspelled kernel.type
    			// surfaces before training starts.
    			throw new RuntimeException("Unsupported kernel type:"+kernelType);
    		}
    	}
    	
    	if (_log.isDebugEnabled())
    	{
    		_log.debug("A new SMOWrapper with training file:" +trainingFile + " modelFile:"+modelFile);
    	}
    }
    
    
    
    @Override
    public Map<Integer, Float> classify()
    		throws Exception 
	{
        String testingFile = params.getString("testing.file");
        String predFile = null;
        if(params.hasParam("prediction.file"))
        {
        	predFile = params.getString("prediction.file");
        }
        
        // The default prediction path replaces a ".dat" suffix, e.g. "test.dat" becomes
        // "test.out"; any other name gets ".out" appended.
        if (predFile == null)
            predFile = testingFile.replaceFirst("\\.dat$", "") + ".out";
        
        // A model trained by this instance is reused. Otherwise it is loaded from the "model.file"
        // parameter, not from the derived modelFile field, so classifying without prior training
        // needs that parameter set.
        if(model == null)
        {
        	String modelFile = params.getString("model.file");
        	model = Model.fromModelFile(modelFile);
        }
        
        SVMClassifier classifier = new SVMClassifier(model, testingFile, predFile, true);
        com.buraksoft.mllib.supervised.numeric.svm.TestStats ts = classifier.classify();
        List<FeatureVector> fvList = classifier.getFvList();
        TDoubleArrayList predictions = classifier.getPredictions();
        
        
        // Feature vectors and predictions are paired by position, so entry i of each must describe
        // the same test instance; a repeated id keeps only its last prediction.
        int len = predictions.size();
        Map<Integer, Float> map = new HashMap<Integer, Float>();
        for (int i = 0; i < len; i++)
        {
            int id = fvList.get(i).getId();
            double svmOut = predictions.get(i);
            map.put(id, (float)svmOut);
        }
        
        // Copies the library's statistics into the project's own TestStats class, which is a
        // separate type with matching fields.
        testStats = new TestStats();
        testStats.setAccuracy(ts.getAccuracy());
        testStats.setNumCorrect(ts.getNumCorrect());
        testStats.setNumIncorrect(ts.getNumIncorrect());
        testStats.setPrecision(ts.getPrecision());
        testStats.setRecall(ts.getRecall());
        
        return map;
    }
    
    
    @Override
    public Model getModel() throws Exception 
    {
        // Fails unless train or classify has set the model on this instance.
        Assertion.assertNotNull(model);
        return model;
    }
    
    
    
    @Override
    public Map<String, String> train() 
            throws Exception 
    {        	
        // Each call builds a fresh trainer; first-order working-set selection is always on, and
        // shrinkage follows useShrinkage, which defaults to true.
        DataReader reader = new DataReader(trainingFile);
        trainer = new SMOWSO2Trainer(reader, kernel, C, cm, costFactor);
        trainer.setUseFirstOrderWSS(true);
        trainer.setUseShrinkage(useShrinkage);
        
        model = trainer.train(modelFile);
        
        // No training statistics are reported, so the returned map is always empty.
        return new HashMap<String, String>(0);
    }


	@Override
	public TIntIntHashMap prepInstanceId2TargetLabelMap(String testFile)
			throws IOException 
	{
		return ClassifierUtils.prepInstanceId2TargetLabelMap(testFile);
	}



	@Override
	public TestStats getTestStats() 
	{
		return this.testStats;
	}



	@Override
	public Map<Integer, Float> loadInstanceId2PredMap(String testFile,
			String predFile) throws Exception 
	{
		return ClassifierUtils.loadInstanceId2PredMap(testFile, predFile);
	}
    
    
}

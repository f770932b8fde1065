package dorvefen.nlp.common.classification.svm.sgma;

import dorvefen.learning.svm.TestStats;
import dorvefen.nlp.common.classification.ClassifierParams;
import dorvefen.nlp.common.classification.IClassifier;
import dorvefen.nlp.common.classification.svm.SMOWrapper;

import gnu.trove.TIntIntHashMap;

import java.util.Map;

/**
 * Classifies with an SGMA model ("model.file"), set up like the other classifiers ("testing.file",
 * optional "prediction.file"). The SGMA model is an SVMlight-format model, so the work is handed to
 * the in-process SVM classifier of {@link SMOWrapper}.
 */
public class SVMSGMAClassifier implements IClassifier
{
	protected SMOWrapper classifier;

	public SVMSGMAClassifier(ClassifierParams params)
	{
		// The params are passed on unchanged, so "model.file" must name the SGMA model file.
		// SMOWrapper does all the classification work.
		classifier = new SMOWrapper(params);
	}

	@Override
	public Map<Integer, Float> classify() throws Exception
	{
		// Scores, the prediction file and test stats all come from SMOWrapper.classify.
		return classifier.classify();
	}

	@Override
	public Map<Integer, Float> loadInstanceId2PredMap(String testFile, String predFile) throws Exception
	{
		return classifier.loadInstanceId2PredMap(testFile, predFile);
	}

	@Override
	public TIntIntHashMap prepInstanceId2TargetLabelMap(String testFile) throws Exception
	{
		return classifier.prepInstanceId2TargetLabelMap(testFile);
	}

	@Override
	public TestStats getTestStats()
	{
		return classifier.getTestStats();
	}
}

package dorvefen.nlp.common.classification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dorvefen.learning.LearningFiles;
import dorvefen.learning.svm.TestStats;
import dorvefen.nlp.common.classification.svm.SVMClassifierFactory;

import gnu.trove.TIntIntHashMap;

import java.io.File;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The in-process trainers and classifiers: "smo" (SVMClassifierFactory) and "maxent"
 * (ClassifierFactory), trained and tested on two separable classes.
 */
public class ClassifierFactoryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void smoTrainsAndClassifies() throws Exception {
		ClassifierParams params = prepParams();
		params.put(new ParamInfo(1.0, 1.0, 2.0)); // rbf
		Map<Integer, Float> id2Out = trainAndClassify(new SVMClassifierFactory(), "smo", params);
		// classify() wrote the outputs, in test file order, to test_bin.out
		assertEquals(id2Out, new SVMClassifierFactory().createClassifier("smo", params)
				.loadInstanceId2PredMap(params.getString("testing.file"), new File(tmp.getRoot(), "test_bin.out").getPath()));
	}

	@Test
	public void maxEntTrainsAndClassifies() throws Exception {
		ClassifierParams params = prepParams();
		// maxent is given its prediction file here, whereas smo wrote test_bin.out without one.
		params.putStr("prediction.file", new File(tmp.getRoot(), "test_bin.pred").getPath());
		Map<Integer, Float> id2Out = trainAndClassify(new ClassifierFactory(), "maxent", params);
		// Reloading through a fresh classifier must give the same id-to-output map as classify()
		// did.
		assertEquals(id2Out, new ClassifierFactory().createClassifier("maxent", params)
				.loadInstanceId2PredMap(params.getString("testing.file"), params.getString("prediction.file")));
	}

	ClassifierParams prepParams() throws Exception {
		ClassifierParams params = new ClassifierParams();
		// With a null model file, training saves train_bin.mdl beside the training file. Each test
		// gets its own temporary folder, so both tests can use the same file names.
		params.put(LearningFiles.copy(tmp.getRoot(), "train_bin.dat"), null, LearningFiles.copy(tmp.getRoot(), "test_bin.dat"));
		return params;
	}

	/**
	 * Trains, then classifies with a new classifier reading the saved model, and checks that every
	 * output has the sign of its label and the stats say so.
	 */
	Map<Integer, Float> trainAndClassify(IClassifierFactory cf, String type, ClassifierParams params) throws Exception {
		cf.createTrainer(type, params).train();
		assertTrue(new File(tmp.getRoot(), "train_bin.mdl").isFile());
		IClassifier classifier = cf.createClassifier(type, params);
		Map<Integer, Float> id2Out = classifier.classify();
		TIntIntHashMap id2Label = classifier.prepInstanceId2TargetLabelMap(params.getString("testing.file"));
		assertEquals(6, id2Out.size());
		for (Map.Entry<Integer, Float> e : id2Out.entrySet()) {
			// Each output's sign must match its label's: a positive label needs a positive output.
			assertEquals("instance " + e.getKey(), id2Label.get(e.getKey()) > 0, e.getValue() > 0);
		}
		TestStats ts = classifier.getTestStats();
		assertEquals(100.0, ts.getAccuracy(), 0.01);
		assertEquals(100.0, ts.getF1(), 0.01);
		return id2Out;
	}
}

/*
 * Drives SVMlight by two routes. The main method runs against a temporary user.home holding the
 * example1 files at the path main reads, and leaves a model and test.out there.
 * SVMClassifierFactory builds an "svmlight" trainer and classifier from ClassifierParams; the test
 * recounts accuracy, precision and recall from the classifier's outputs and gold labels and
 * compares them to its TestStats.
 */
package dorvefen.learning.svm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dorvefen.learning.LearningFiles;
import dorvefen.nlp.common.classification.ClassifierParams;
import dorvefen.nlp.common.classification.IClassifier;
import dorvefen.nlp.common.classification.ITrainer;
import dorvefen.nlp.common.classification.ParamInfo;
import dorvefen.nlp.common.classification.svm.SVMClassifierFactory;

import gnu.trove.TFloatArrayList;
import gnu.trove.TIntIntHashMap;

import java.io.File;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Needs the SVMlight programs (stubs/bin) on the PATH.
 */
public class SVMLightWrapperTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainTrainsAndClassifiesTheExample() throws Exception {
		File dir = new File(tmp.getRoot(), "dev/c++/svm_light/example1");
		// The copies are renamed to train.dat and test.dat, the names main reads.
		LearningFiles.copy(dir, "train_bin.dat", "train.dat");
		String testFile = LearningFiles.copy(dir, "test_bin.dat", "test.dat");
		String oldHome = System.getProperty("user.home");
		// user.home is swapped only around the main call and restored in finally, so a failing
		// main cannot leave it pointing at the temporary folder.
		System.setProperty("user.home", tmp.getRoot().getAbsolutePath());
		try {
			SVMLightWrapper.main(new String[0]);
		} finally {
			System.setProperty("user.home", oldHome);
		}
		assertTrue(new File(dir, "model").isFile());
		// test.dat has 6 instances, so 6 predictions; the sign of each must match its position in
		// the file.
		TFloatArrayList preds = SVMLightWrapper.loadPredictions(new File(dir, "test.out").getPath());
		assertEquals(6, preds.size());
		for (int i = 0; i < 6; i++) {
			assertEquals("prediction " + i, i < 3, preds.get(i) > 0); // test.dat: 3 positives, then 3 negatives
		}
		assertEquals(6, SVMLightWrapper.prepInstId2LabelMap(testFile).size());
	}

	@Test
	public void factoryTrainerAndClassifierGiveStatsOfThePredictions() throws Exception {
		String trFile = LearningFiles.copy(tmp.getRoot(), "train_bin.dat");
		String testFile = LearningFiles.copy(tmp.getRoot(), "test_bin.dat");
		ClassifierParams params = new ClassifierParams();
		// No model file is given; the check below shows training writes train_bin.mdl next to
		// train_bin.dat.
		params.put(trFile, null, testFile, new ParamInfo(1.0, 1.0, ParamInfo.LINEAR_KERNEL));
		SVMClassifierFactory cf = new SVMClassifierFactory();
		ITrainer trainer = cf.createTrainer("svmlight", params);
		Map<String, String> trStats = trainer.train();
		assertTrue(Integer.parseInt(trStats.get("num.sv")) > 0);
		assertTrue(new File(tmp.getRoot(), "train_bin.mdl").isFile());

		IClassifier classifier = cf.createClassifier("svmlight", params);
		Map<Integer, Float> id2Out = classifier.classify();
		TIntIntHashMap id2Label = classifier.prepInstanceId2TargetLabelMap(testFile);
		assertEquals(6, id2Out.size());
		// With all 6 right and 3 positives: correct 6, tp 3, predPos 3 and pos 3, giving 100 for
		// accuracy, precision and recall.
		int correct = 0, tp = 0, predPos = 0, pos = 0;
		for (Map.Entry<Integer, Float> e : id2Out.entrySet()) {
			boolean p = e.getValue() > 0, g = id2Label.get(e.getKey()) > 0;
			correct += p == g ? 1 : 0;
			tp += p && g ? 1 : 0;
			predPos += p ? 1 : 0;
			pos += g ? 1 : 0;
		}
		TestStats ts = classifier.getTestStats();
		assertEquals(100.0 * correct / 6, ts.getAccuracy(), 0.01);
		assertEquals(100.0 * tp / predPos, ts.getPrecision(), 0.01);
		assertEquals(100.0 * tp / pos, ts.getRecall(), 0.01);
		// F1 is fixed at 100, so the stats must also agree that no prediction is wrong.
		assertEquals(100.0, ts.getF1(), 0.01);
	}
}

/*
 * Runs SVMStructHMMWrapper's self-test main, then trains on a copied sequence file with C of 1 and
 * tags its test file. It checks that the model file is named after the training file and that each
 * token id gets its gold tag, for 100 percent accuracy.
 */
package dorvefen.learning.svm;

import static org.junit.Assert.assertEquals;

import dorvefen.learning.LearningFiles;
import dorvefen.nlp.common.classification.ClassifierParams;

import gnu.trove.TIntIntHashMap;

import java.io.File;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Needs the SVM-hmm programs (stubs/bin) on the PATH.
 */
public class SVMStructHMMWrapperTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainThenLearnsAndTagsASequenceFile() throws Exception {
		SVMStructHMMWrapper.main(new String[0]); // its self-test on a canned learner output
		String trFile = LearningFiles.copy(tmp.getRoot(), "train_hmm.dat");
		String testFile = LearningFiles.copy(tmp.getRoot(), "test_hmm.dat");
		ClassifierParams params = new ClassifierParams();
		// The null model file is filled from the training file name, as the train_hmm.mdl check
		// shows.
		params.put(trFile, null, testFile);
		params.putReal("C", 1.0);
		SVMStructHMMWrapper w = new SVMStructHMMWrapper(params);
		w.train();
		assertEquals(true, new File(tmp.getRoot(), "train_hmm.mdl").isFile());

		Map<Integer, Float> id2Tag = w.classify();
		TIntIntHashMap id2Gold = w.prepInstanceId2TargetLabelMap(testFile);
		assertEquals(6, id2Tag.size());
		for (int id : id2Gold.keys()) {
			// Tags come back as Float, so they are compared by int value against the gold map.
			assertEquals("token " + id, id2Gold.get(id), id2Tag.get(id).intValue());
		}
		assertEquals(100.0, w.getTestStats().getAccuracy(), 0.01);
	}
}

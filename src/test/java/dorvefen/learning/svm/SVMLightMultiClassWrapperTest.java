/*
 * Trains SVMLightMultiClassWrapper on a three-class file with C set to 10, expects all 18 training
 * instances right, then classifies a test file and maps instance ids to predicted classes read
 * from the wrapper's output file. A copy of the test file with no extension is then classified to
 * check where the predictions go and that the input stays unchanged.
 */
package dorvefen.learning.svm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import dorvefen.learning.LearningFiles;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Needs the SVMlight programs (stubs/bin) on the PATH.
 */
public class SVMLightMultiClassWrapperTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void learnsAndClassifiesThreeClasses() throws Exception {
		String trFile = LearningFiles.copy(tmp.getRoot(), "train_multi.dat");
		String testFile = LearningFiles.copy(tmp.getRoot(), "test_multi.dat");
		SVMLightMultiClassWrapper w = new SVMLightMultiClassWrapper(trFile, new Properties());
		w.setC(10);
		TestStats trStats = w.learn();
		assertNotNull(trStats);
		assertEquals(18, trStats.numCorrect);
		assertEquals(100.0, trStats.getAccuracy(), 0.01);

		TestStats ts = w.classify(testFile);
		assertEquals(100.0, ts.getAccuracy(), 0.01);
		// Pairs each instance id of the test file with the class in the output file of the last
		// classify call.
		Map<Integer, Integer> id2Pred = SVMLightMultiClassWrapper.loadInstanceIdS2VMOutputs(testFile, w.getOutputFile());
		assertEquals(Integer.valueOf(1), id2Pred.get(101));
		assertEquals(Integer.valueOf(2), id2Pred.get(102));
		assertEquals(Integer.valueOf(3), id2Pred.get(103));
		assertEquals(Integer.valueOf(2), id2Pred.get(104));

		// A test file with no extension is read, not written over: the predictions go to <name>.out.
		Path noExt = tmp.getRoot().toPath().resolve("test_multi");
		Files.copy(Paths.get(testFile), noExt);
		assertEquals(100.0, w.classify(noExt.toString()).getAccuracy(), 0.01);
		assertEquals(noExt + ".out", w.getOutputFile());
		// Equal lines with the original copy show that classify did not write into its input.
		assertEquals(Files.readAllLines(Paths.get(testFile)), Files.readAllLines(noExt));
	}
}

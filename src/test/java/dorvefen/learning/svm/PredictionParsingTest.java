/*
 * Checks how the SVM wrappers parse program output: training and test stats from console text, and
 * per-instance outputs, labels, sigmoid probabilities and transduction distances from a test file
 * paired with a prediction file.
 */
package dorvefen.learning.svm;

import static org.junit.Assert.assertEquals;

import gnu.trove.TFloatArrayList;
import gnu.trove.TIntFloatHashMap;
import gnu.trove.TIntIntHashMap;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the SVM wrappers rest on: parsing the programs' console output and prediction files.
 */
public class PredictionParsingTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void consoleOutputsGiveTheStats() {
		SVMLightWrapper slw = new SVMLightWrapper("a.dat", new Properties());
		TrainingStats tr = slw.parseSVMLearnOutput("Setting default regularization parameter C=2.5000\n"
				+ "Number of SV: 8 (including 4 at upper bound)\n"
				+ "XiAlpha-estimate of the error: error<=25.00% (rho=1.00,depth=0)\n"
				+ "XiAlpha-estimate of the recall: recall=>83.33% (rho=1.00,depth=0)\n");
		assertEquals(25.0, tr.getEstErr(), 1e-9);
		// The leave-one-out estimate comes from the same XiAlpha error line as the error estimate,
		// so both read 25.
		assertEquals(25.0, tr.getLooEst(), 1e-9);
		assertEquals(83.33, tr.getRecall(), 1e-9);
		assertEquals(2.5, tr.getC(), 1e-9);
		assertEquals(8, tr.getNumSV());

		TestStats ts = slw.parseSVMClassifyOutput("Accuracy on test set: 75.00% (6 correct, 2 incorrect, 8 total)\n"
				+ "Precision/recall on test set: 80.00%/66.67%\n");
		assertEquals(75.0, ts.getAccuracy(), 1e-9);
		assertEquals(6, ts.numCorrect);
		assertEquals(2, ts.numIncorrect);
		// F1 is the harmonic mean of the printed precision and recall: 2*80*66.67/146.67 ≈ 72.73.
		assertEquals(2 * 80 * 66.67 / (80 + 66.67), ts.getF1(), 1e-6);

		ts = new SVMLightMultiClassWrapper("a.dat", new Properties())
				.parseSVMClassifyOutput("Zero/one-error on test set: 25.00% (3 correct, 1 incorrect, 4 total)");
		// A zero/one error of 25% is read as 75% accuracy.
		assertEquals(75.0, ts.getAccuracy(), 1e-9);

		tr = SVMStructHMMWrapper.parseSVMLearnOutput("Number of SV: 42\n||Psi(x,y)-Psi(x,ybar)||=6.56684\n"
				+ "Final epsilon on KKT-Conditions (global): xi=0.25\n");
		assertEquals(42, tr.getNumSV());
		assertEquals(6.56684, (Double) tr.get("longestDiffVecNorm"), 1e-9);
		assertEquals(0.25, (Double) tr.get("globalSlack"), 1e-9);
		ts = new SVMStructHMMWrapper("a.dat", "a.mdl").parseSVMClassifyOutput("Average loss per token: 0.1250");
		// An average token loss of 0.125 is read as (1 - 0.125) * 100 = 87.5% accuracy.
		assertEquals(87.5, ts.getAccuracy(), 1e-9);
	}

	@Test
	public void predictionLinesPairWithTheIdsOfTheTestFile() throws Exception {
		File test = tmp.newFile("t.dat");
		// Ids are the first token after '#' on each instance line; the comment-only header line
		// gets no prediction line.
		Files.write(test.toPath(), "# header\n1 1:1 # 7 a\n-1 2:1 # 3\n1 1:0.5 # 9\n".getBytes());
		File pred = tmp.newFile("t.out");
		Files.write(pred.toPath(), "0.5\nnan\n-2.25\n".getBytes());

		TIntFloatHashMap id2Out = SVMLightWrapper.loadInstanceIdS2VMOutputs(test.getPath(), pred.getPath());
		assertEquals(0.5f, id2Out.get(7), 0);
		// The nan output is expected to be stored as 0.
		assertEquals(0f, id2Out.get(3), 0);
		assertEquals(-2.25f, id2Out.get(9), 0);
		TIntIntHashMap id2Label = SVMLightWrapper.prepInstId2LabelMap(test.getPath());
		assertEquals(1, id2Label.get(7));
		assertEquals(-1, id2Label.get(3));

		Files.write(pred.toPath(), "0.5\n-1.5\n2\n".getBytes());
		// With A = -2 and B = 0 each output f becomes 1/(1 + exp(A*f + B)): 0.5 gives 1/(1+e^-1) ≈
		// 0.73 and -1.5 gives 1/(1+e^3) ≈ 0.047.
		Predictions p = SVMLightWrapper.getProbabilisticPredictions(-2, 0, pred.getPath(), test.getPath());
		assertEquals(1 / (1 + Math.exp(-1)), p.getDistance(7, 0), 1e-6);
		assertEquals(1 / (1 + Math.exp(3)), p.getDistance(3, 0), 1e-6);

		Files.write(pred.toPath(), "0.7:-1 x\n1.25:1 y\n".getBytes());
		TFloatArrayList dists = SVMLightWrapper.loadTransductionPredictions(pred.getPath());
		// A transduction line value:label gives the value signed by its label, so 0.7:-1 becomes
		// -0.7.
		assertEquals(-0.7f, dists.get(0), 1e-6);
		assertEquals(1.25f, dists.get(1), 1e-6);
	}
}

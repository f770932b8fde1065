/*
 * Trains an RBF "smo" SVM, reduces its model with SGMA and classifies the test file with the
 * reduced model through SVMSGMAClassifier. The reduced model must keep full accuracy, use fewer
 * support vectors and give outputs within 0.05 of the SVM's; a second run with a cap of 2 must
 * give exactly 2 basis vectors.
 */
package dorvefen.nlp.common.classification.svm.sgma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dorvefen.learning.LearningFiles;
import dorvefen.nlp.common.classification.ClassifierParams;
import dorvefen.nlp.common.classification.IClassifier;
import dorvefen.nlp.common.classification.ParamInfo;
import dorvefen.nlp.common.classification.svm.SVMClassifierFactory;

import com.buraksoft.mllib.supervised.numeric.svm.Model;

import java.io.File;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SGMATest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void reducedModelClassifiesLikeTheSVM() throws Exception {
		String trFile = LearningFiles.copy(tmp.getRoot(), "train_bin.dat");
		String testFile = LearningFiles.copy(tmp.getRoot(), "test_bin.dat");
		ClassifierParams params = new ClassifierParams();
		params.put(trFile, null, testFile, new ParamInfo(0.5, 1.0, 1.0)); // rbf
		SVMClassifierFactory cf = new SVMClassifierFactory();
		cf.createTrainer("smo", params).train();
		Map<Integer, Float> svmOut = cf.createClassifier("smo", params).classify();
		// model.file is read only after training, which writes the model there.
		String mdlFile = params.getString("model.file");
		int numSV = Model.fromModelFile(mdlFile).getSupportVectors().size();

		String sgmaFile = new File(tmp.getRoot(), "sgma.mdl").getPath();
		// .005 is the bound in the comment below, and 500 is a cap well above the 12 support
		// vectors, so here the bound decides the size.
		SGMA sgma = new SGMA(mdlFile, trFile, .005, 500, 5L);
		sgma.approximate();
		sgma.getModel().saveModel(sgmaFile);

		ClassifierParams sp = new ClassifierParams();
		// No training happens here, so the test file also fills the training slot; the model is
		// the SGMA file.
		sp.put(testFile, sgmaFile, testFile);
		sp.putStr("prediction.file", new File(tmp.getRoot(), "test_bin.sgma.pred").getPath());
		IClassifier classifier = new SVMSGMAClassifier(sp);
		Map<Integer, Float> sgmaOut = classifier.classify();
		assertEquals(100.0, classifier.getTestStats().getAccuracy(), 0.01);
		// ||w-w'||^2 <= .005 ||w||^2: here 5 of the 12 support vectors
		assertTrue(Model.fromModelFile(sgmaFile).getSupportVectors().size() < numSV);
		for (Map.Entry<Integer, Float> e : svmOut.entrySet()) {
			// Each reduced output may differ from the SVM's by at most 0.05.
			assertEquals(e.getValue(), sgmaOut.get(e.getKey()), 0.05);
		}

		// at most maxNumSV basis vectors
		sgma = new SGMA(mdlFile, trFile, .005, 2, 5L);
		sgma.approximate();
		sgma.getModel().saveModel(sgmaFile);
		assertEquals(2, Model.fromModelFile(sgmaFile).getSupportVectors().size());
	}
}

/*
 * Trains the PropBank-style run pb1 through SrlTestHome, then runs StackingHelper twice. The train
 * command must leave stacking models and a training confusion matrix. The test command, run after
 * it, must write a test confusion matrix.
 */
package dorvefen.nlp.sp;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * StackingHelper: level 1 data of a PropBank-style run by 4-fold cross validation (train) and by
 * the full models (test).
 */
public class StackingHelperTest {
	@BeforeClass
	public static void setUp() throws Exception {
		SrlTestHome.enter();
	}

	@AfterClass
	public static void tearDown() {
		SrlTestHome.leave();
	}

	@Test
	public void makesLevel1Data() throws Exception {
		// trainPB keys its cache as genia/pb1 and returns runs/genia/pb1, the directory
		// StackingHelper is expected to use for "-r pb1".
		File run = SrlTestHome.trainPB("pb1");
		StackingHelper.main(new String[] { "-cmd", "train", "-r", "pb1" });
		assertTrue(new File(run, "svm/stacking/A0_3.mdl").isFile());
		String cm = SrlTestHome.read(new File(run, "train_svm_cm.xml"));
		assertTrue(cm, cm.contains("predicted=\"A0\" actual=\"A0\""));
		StackingHelper.main(new String[] { "-cmd", "test", "-r", "pb1" });
		cm = SrlTestHome.read(new File(run, "test_svm_cm.xml"));
		assertTrue(cm, cm.contains("<crr key=\"1:0:0:treat\""));
	}
}

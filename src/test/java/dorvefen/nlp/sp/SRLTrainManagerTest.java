/*
 * Deletes every .mdl file in run1's svm directory. It then checks that SRLTrainManager's main,
 * which takes no arguments, writes the one-vs-all models back: exactly seven train_*.mdl files,
 * including train_Healer.mdl.
 */
package dorvefen.nlp.sp;

import static dorvefen.nlp.sp.PCBConstants.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SRLTrainManager main: reruns train-svm-ova (conf/srl/train_srl_wf.xml) on the one-vs-all data
 * of run1.
 */
public class SRLTrainManagerTest {
	@BeforeClass
	public static void setUp() throws Exception {
		SrlTestHome.enter();
	}

	@AfterClass
	public static void tearDown() {
		SrlTestHome.leave();
	}

	@Test
	public void retrainsOneVsAllModels() throws Exception {
		File svm = new File(SrlTestHome.trainFN("run1", "BASELINE", OPTION_ARG_IDENT_USE_REGULAR_OUTPUTS | OPTION_ARG_IDENT_USE_COST_MODEL), "svm");
		// Removing the models first means the files counted below must come from this main and not
		// from trainFN.
		for (File f : svm.listFiles()) {
			if (f.getName().endsWith(".mdl")) {
				f.delete();
			}
		}
		SRLTrainManager.main(new String[0]);
		// The filter counts only files that start with train_ and end with .mdl, so other files in
		// svm do not change the count.
		assertEquals(7, svm.listFiles((d, n) -> n.startsWith("train_") && n.endsWith(".mdl")).length);
		assertTrue(SrlTestHome.read(new File(svm, "train_Healer.mdl")).contains("SVM-light"));
	}
}

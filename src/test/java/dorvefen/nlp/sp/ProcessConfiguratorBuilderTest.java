/*
 * Drives ProcessConfiguratorBuilder's trainAndTest and main on the shared SRL test home. The tests
 * train a run and test it through the generated workflow, test another index without training, and
 * check a refused option mix. Runs are written under runs/<name> of the checkout copy, and run2
 * must be trained before main, which tests that run.
 */
package dorvefen.nlp.sp;

import static dorvefen.nlp.sp.PCBConstants.*;
import static org.junit.Assert.assertTrue;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.classification.svm.SVMClassifierFactory;

import java.io.File;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ProcessConfiguratorBuilder main: tests run2 (trained first as its training branch does:
 * probabilistic outputs and the identification cost model) through the train and test workflows
 * (SRLTrainManager, SVMArgumentIdentifier, SRLTestManager).
 */
public class ProcessConfiguratorBuilderTest {
	@BeforeClass
	public static void setUp() throws Exception {
		SrlTestHome.enter();
	}

	@AfterClass
	public static void tearDown() {
		SrlTestHome.leave();
	}

	@Test
	public void trainsAndLabelsRun2() throws Exception {
		ProcessConfiguratorBuilder.trainAndTest("run2", TRAIN_ACTION, false, OPTION_USE_PROBALISTIC_OUTPUTS | OPTION_ARG_IDENT_USE_COST_MODEL, new HashMap<String, String>(), "svmlight",
				new SVMClassifierFactory(), CharSetEncoding.LATIN1);
		File run = new File(SrlTestHome.CO, "runs/run2");
		// The identification model and the spoi map must exist before main runs the tests that use
		// them.
		assertTrue(new File(run, "ident_training.mdl").isFile());
		assertTrue(new File(run, "spoi_map.xml").isFile());
		ProcessConfiguratorBuilder.main(new String[0]);
		String wf = SrlTestHome.read(new File(run, "test_srl_wf.xml"));
		// label-roles is the last step of the generated test workflow, with next set to none.
		assertTrue(wf.contains("<process name=\"label-roles\" next=\"none\">"));
		String results = SrlTestHome.read(new File(run, "srl_results.xml"));
		assertTrue(results, results.contains("<sentence frame=\"Cure\" lu=\"treat.v\" docIdx=\"1\" sentIdx=\"0\""));
		assertTrue(results, results.contains("fe=\"Healer\""));
	}

	@Test
	public void testsWithAnotherTestIndexAlone() throws Exception {
		// as PCBuilderGUI's Worker: a test index other than the default and no training index
		File other = new File(SrlTestHome.COMMON, "finished_framenet_train_index.xml");
		// This longer overload takes the runs folder, the test index and the process metadata,
		// with null for the inputs it doesn't need. The flags add TEST_ACTION, so testing happens
		// in the same call.
		ProcessConfiguratorBuilder.trainAndTest("other", TRAIN_ACTION | TEST_ACTION, false, OPTION_ARG_IDENT_USE_REGULAR_OUTPUTS | OPTION_ARG_IDENT_USE_COST_MODEL, new HashMap<String, String>(),
				new File(SrlTestHome.CO, "runs").getPath(), other.getPath(), SrlTestHome.PROC_MD, null, null,
				"svmlight", new SVMClassifierFactory(), null, CharSetEncoding.UTF8);
		String results = SrlTestHome.read(new File(SrlTestHome.CO, "runs/other/srl_results.xml"));
		// A sentence at docIdx 2, sentIdx 4 of the other index must reach the results.
		assertTrue(results, results.contains("docIdx=\"2\" sentIdx=\"4\""));
	}

	@Test(expected = Exception.class)
	public void sgmaNeedsIdentProbOutputsOff() throws Exception {
		// SGMA preparation without OPTION_ARG_IDENT_USE_REGULAR_OUTPUTS (identification probability outputs off) is refused
		ProcessConfiguratorBuilder.trainAndTest("sgma", TRAIN_ACTION, false, OPTION_ARG_IDENT_PREP_SGMA, new HashMap<String, String>(), "svmlight",
				new SVMClassifierFactory(), CharSetEncoding.UTF8);
	}
}

/*
 * Checks the HTML precision/recall report for run1. The shared test home is entered first, and
 * run1 is trained or reused, because trainFN caches by run name. Run1's own models then label the
 * training index through a test-only trainAndTest call. The report's main runs with no arguments,
 * and its output is read back from the run directory.
 */
package dorvefen.nlp.sp;

import static dorvefen.nlp.sp.PCBConstants.*;
import static org.junit.Assert.assertTrue;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.classification.svm.SVMClassifierFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SRLClassificationResultManager main: the precision/recall report of run1 labeling its own
 * training index.
 */
public class SRLClassificationResultManagerTest {
	@BeforeClass
	public static void setUp() throws Exception {
		// Must run before any ${home} path is resolved, because enter points user.home at the
		// shared test home.
		SrlTestHome.enter();
	}

	@AfterClass
	public static void tearDown() {
		SrlTestHome.leave();
	}

	@Test
	public void writesReport() throws Exception {
		// If another class already trained run1 in this JVM, trainFN returns the existing
		// directory without retraining, and the feature set and options passed here have no
		// effect.
		File run = SrlTestHome.trainFN("run1", "BASELINE", OPTION_ARG_IDENT_USE_REGULAR_OUTPUTS | OPTION_ARG_IDENT_USE_COST_MODEL);
		String trainIdx = new File(SrlTestHome.COMMON, "finished_framenet_train_index.xml").getPath();
		// label the training index with run1's models (test workflow only)
		Map<String, String> cfParamMap = new HashMap<String, String>();
		cfParamMap.put("acFeatureSet", "BASELINE");
		// TEST_ACTION alone keeps run1's existing models. The training index is passed both as the
		// index to label and as the training index.
		ProcessConfiguratorBuilder.trainAndTest("run1", TEST_ACTION, false, OPTION_ARG_IDENT_USE_REGULAR_OUTPUTS | OPTION_ARG_IDENT_USE_COST_MODEL, cfParamMap,
				new File(SrlTestHome.CO, "runs").getPath(), trainIdx, SrlTestHome.PROC_MD, null, null, "svmlight",
				new SVMClassifierFactory(), trainIdx, CharSetEncoding.UTF8);
		// The main gets no arguments, so it finds run1 and writes srl_class_results.html through
		// the paths under the test home.
		SRLClassificationResultManager.main(new String[0]);
		String html = SrlTestHome.read(new File(run, "srl_class_results.html"));
		assertTrue(html, html.contains("background-color: FF0000; text-decoration:underline; '>Doctors</span>"));
		assertTrue(html, html.contains("# of NEs:27.0"));
	}
}

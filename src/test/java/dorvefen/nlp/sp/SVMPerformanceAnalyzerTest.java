/*
 * Builds a testing workflow for run1 that holds only the arg-ident-perf-report step. It runs that
 * workflow through a PipelineRunner with an SVMPerformanceAnalyzer added, then checks the ARG row
 * of the HTML report. The order matters: run1 must be trained, then the workflow file written,
 * then the runner built on it.
 */
package dorvefen.nlp.sp;

import static dorvefen.nlp.sp.PCBConstants.*;
import static org.junit.Assert.assertTrue;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.classification.svm.SVMClassifierFactory;
import dorvefen.nlp.common.pipeline.ProcessMetaDataManager;

import java.io.File;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SVMPerformanceAnalyzer: the argument identification report of run1 as a workflow step.
 */
public class SVMPerformanceAnalyzerTest {
	@BeforeClass
	public static void setUp() throws Exception {
		SrlTestHome.enter();
	}

	@AfterClass
	public static void tearDown() {
		SrlTestHome.leave();
	}

	@Test
	public void writesArgIdentReport() throws Exception {
		File run = SrlTestHome.trainFN("run1", "BASELINE", OPTION_ARG_IDENT_USE_REGULAR_OUTPUTS | OPTION_ARG_IDENT_USE_COST_MODEL);
		// The builder is set up for run1 under runs/ with an empty parameter map. The workflow
		// file it writes is expected in run1's directory.
		ProcessConfiguratorBuilder b = new ProcessConfiguratorBuilder(new File(SrlTestHome.CO, "runs").getPath(),
				"run1", null, SrlTestHome.PROC_MD, null, null, new HashMap<String, String>(), "svmlight",
				new SVMClassifierFactory(), CharSetEncoding.UTF8);
		// Passing a single step name limits the test workflow to the performance report.
		b.buildSRLTestingWFConfigFile(new String[] { "arg-ident-perf-report" });
		String wf = new File(run, "test_srl_wf.xml").getPath();
		// The runner and the analyzer share this one metadata manager and the same workflow path.
		ProcessMetaDataManager pmdMan = new ProcessMetaDataManager(SrlTestHome.PROC_MD);
		PipelineRunner plr = new PipelineRunner(wf, pmdMan);
		plr.addProcess(new SVMPerformanceAnalyzer(pmdMan, wf, "svmlight", new SVMClassifierFactory()));
		plr.runPipeLine();
		String report = SrlTestHome.read(new File(run, "arg_ident_perf_report.html"));
		// all 27 gold arguments of the training index are identified
		assertTrue(report, report.contains("<tr><td>ARG</td><td>27</td>"));
	}
}

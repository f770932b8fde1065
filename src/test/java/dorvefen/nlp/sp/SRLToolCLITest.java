/*
 * Fills ~/.SrlTool/classifier once per class from a run named "tool", then exercises three users
 * of that directory. SRLToolCLI labels a copy of the test index, Config checks that the classifier
 * files are present, and SVMSemanticRoleLabeler reads what the CLI left behind. labelIndex runs
 * the CLI at most once and caches the output file. The cached-classifier test therefore calls it
 * first, so it works in any test order.
 */
package dorvefen.nlp.sp;

import static dorvefen.nlp.sp.PCBConstants.*;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dorvefen.nlp.sp.srl.Config;
import dorvefen.nlp.sp.srl.SRLToolCLI;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The FrameNet-style labeling side: SRLToolCLI and srl.Config on the ~/.SrlTool layout filled from
 * a trained run, and the SVMSemanticRoleLabeler main on the classifier outputs SRLToolCLI caches.
 */
public class SRLToolCLITest {
	/**
	 * Built from the absolute HOME rather than from the user.home property, so it is already valid
	 * when the class loads, before enter runs.
	 */
	static File classifier = new File(SrlTestHome.HOME, ".SrlTool/classifier");
	static File labeled;

	@BeforeClass
	public static void setUp() throws Exception {
		SrlTestHome.enter();
		File run = SrlTestHome.trainFN("tool", "EXTENDED", OPTION_ARG_IDENT_USE_REGULAR_OUTPUTS | OPTION_ARG_IDENT_USE_COST_MODEL);
		// Only the .mdl files of the run's svm directory are copied, one by one, into the tool's
		// svm directory.
		for (File f : new File(run, "svm").listFiles((d, n) -> n.endsWith(".mdl"))) {
			SrlTestHome.copy(f.getPath(), new File(classifier, "svm/" + f.getName()));
		}
		// The identification model lies at the run's top level, but it is placed under svm/ next
		// to the other models.
		SrlTestHome.copy(run + "/ident_training.mdl", new File(classifier, "svm/ident_training.mdl"));
		for (String n : new String[] { "ident_training_feature_indices.xml", "training_feature_indices.xml",
				"pfei_list.xml" }) {
			SrlTestHome.copy(run + "/" + n, new File(classifier, n));
		}
		// Each list file from conf/srl is copied under the name found in the classifier directory.
		SrlTestHome.copy("conf/srl/allowed_predicates.list", new File(classifier, "predicates.list"));
		SrlTestHome.copy("conf/srl/allowed_frames.list", new File(classifier, "finished_frames_set2.list"));
	}

	@AfterClass
	public static void tearDown() {
		SrlTestHome.leave();
	}

	/**
	 * The synchronized method and the null check make the CLI run at most once for the whole
	 * class. Every caller gets the same file, named after the input with -stripped-srl.xml in
	 * place of .xml.
	 */
	static synchronized File labelIndex() throws Exception {
		if (labeled == null) {
			File in = new File(SrlTestHome.HOME, "tool_in.xml");
			// A fresh copy under HOME is used as input, so the output file is written beside it
			// and not in the resources.
			SrlTestHome.copy(SrlTestHome.RES + "/srl_test_index.xml", in);
			SRLToolCLI.main(new String[] { in.getPath(), "-s", "-c", "-i", "-t", "-l" });
			labeled = new File(SrlTestHome.HOME, "tool_in-stripped-srl.xml");
		}
		return labeled;
	}

	@Test
	public void labelsIndex() throws Exception {
		String out = SrlTestHome.read(labelIndex());
		// the predicted labels are added with the frame element colours of frames.xml
		assertTrue(out, out.contains("<label fe=\"Healer\" feType=\"Core\" start=\"0\" end=\"7\" fgColor=\"FFFFFF\" bgColor=\"FF0000\""));
		assertTrue(new File(SrlTestHome.HOME, ".SrlTool/work/srl_results.xml").isFile());
	}

	@Test
	public void configSanityCheck() throws Exception {
		// The first call must pass while every classifier file is in place.
		Config.main(new String[0]);
		File pl = new File(classifier, "predicates.list");
		File moved = new File(classifier, "predicates.list.away");
		// The rename hides predicates.list without deleting it. The finally block renames it back,
		// so later tests see a complete classifier directory.
		pl.renameTo(moved);
		try {
			Config.main(new String[0]);
			fail("a missing classifier file must fail the check");
		} catch (Exception x) {
			// The failing check must name the setting whose file is missing.
			assertTrue(x.getMessage().contains("allowedPredicatesFile"));
		} finally {
			moved.renameTo(pl);
		}
	}

	@Test
	public void labelsFromCachedClassifiers() throws Exception {
		// Runs the CLI first if no earlier test did, so the classifier outputs this main reads
		// exist.
		labelIndex();
		File out = new File(SrlTestHome.CO, "conf/srl/srl_test_results.txt");
		// Deleting the file first means the read below can only see output from this run.
		out.delete();
		SVMSemanticRoleLabeler.main(new String[0]);
		String results = SrlTestHome.read(out);
		assertTrue(results, results.contains("fe=\"Ingestibles\""));
		String report = SrlTestHome.read(new File(SrlTestHome.CO, "conf/srl/srl_results_report.html"));
		assertTrue(report.contains("localGSCount:3"));
	}
}

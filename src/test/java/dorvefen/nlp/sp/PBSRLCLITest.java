package dorvefen.nlp.sp;

import static org.junit.Assert.assertTrue;

import dorvefen.nlp.sp.pbsrl.PBSRLCLI;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * PBSRLCLI: PropBank-style labeling with the models of a PropBank-style run in ~/.pbsrl/genia
 * (profile conf/srl/pb_srl_profile.xml); the run's own test workflow labels and scores the same way.
 */
public class PBSRLCLITest {
	@BeforeClass
	public static void setUp() throws Exception {
		SrlTestHome.enter();
	}

	@AfterClass
	public static void tearDown() {
		SrlTestHome.leave();
	}

	@Test
	public void runTestScoresAgainstPasLabels() throws Exception {
		File run = SrlTestHome.trainPB("pb1");
		// the run's own test workflow labels with the A0/A1/... models: 9 gold pasLabels in the test index
		String report = SrlTestHome.read(new File(run, "srl_results_report.html"));
		assertTrue(report, report.contains("<b>GSCount:</b> 9&nbsp;"));
		String results = SrlTestHome.read(new File(run, "srl_results_report.xml"));
		assertTrue(results, results.contains("<label phrase=\"Doctors\" argName=\"A0\" predicted=\"A0\" correct=\"true\"/>"));
	}

	@Test
	public void labelsArguments() throws Exception {
		File run = SrlTestHome.trainPB("pb1");
		// PBSRLCLI loads its models from ~/.pbsrl/genia under the test home, so the run's SVM
		// models and feature index files are copied there first.
		File models = new File(SrlTestHome.HOME, ".pbsrl/genia");
		for (File f : new File(run, "svm").listFiles((d, n) -> n.endsWith(".mdl"))) {
			SrlTestHome.copy(f.getPath(), new File(models, "svm/" + f.getName()));
		}
		SrlTestHome.copy(run + "/ident_training.mdl", new File(models, "svm/ident_training.mdl"));
		SrlTestHome.copy(run + "/ident_training_feature_indices.xml", new File(models, "ident_training_feature_indices.xml"));
		SrlTestHome.copy(run + "/training_feature_indices.xml", new File(models, "training_feature_indices.xml"));
		File in = new File(SrlTestHome.HOME, "pb_in.xml");
		SrlTestHome.copy(SrlTestHome.RES + "/pb_test_index.xml", in);
		// The labeled output is written next to the input, with "-srl" added to the name.
		PBSRLCLI.main(new String[] { "-in", in.getPath(), "-p", SrlTestHome.CO + "/conf/srl/pb_srl_profile.xml", "-a" });
		String out = SrlTestHome.read(new File(SrlTestHome.HOME, "pb_in-srl.xml"));
		// The A0 span 0 to 7 covers the first word, "Doctors", drawn white on red.
		assertTrue(out, out.contains("<pasLabel argName=\"A0\" start=\"0\" end=\"7\" fgColor=\"FFFFFF\" bgColor=\"FF0000\""));
	}
}

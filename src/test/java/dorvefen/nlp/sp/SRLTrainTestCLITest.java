/*
 * Runs the train-and-test CLI for run "cli" with baseline feature sets. It reads back the README
 * holding the command line, one trained model and the results file. A second test checks how a
 * lower-case custom feature set name is normalised.
 */
package dorvefen.nlp.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SRLTrainTestCLI: trains and tests run "cli" with the default pcb-gui-config.
 */
public class SRLTrainTestCLITest {
	@BeforeClass
	public static void setUp() throws Exception {
		SrlTestHome.enter();
	}

	@AfterClass
	public static void tearDown() {
		SrlTestHome.leave();
	}

	@Test
	public void trainsAndTests() throws Exception {
		SRLTrainTestCLI.main(new String[] { "-run", "cli", "-ai", "baseline", "-ac", "baseline" });
		File run = new File(SrlTestHome.CO, "runs/cli");
		// The README must record the arguments exactly as they were passed.
		assertTrue(SrlTestHome.read(new File(run, "README")).contains("-run cli -ai baseline -ac baseline"));
		assertTrue(new File(run, "svm/train_Healer.mdl").isFile());
		String results = SrlTestHome.read(new File(run, "srl_results.xml"));
		// split gives one more piece than there are occurrences of "<sentence ", so subtracting
		// one counts the sentences: three here.
		assertEquals(3, results.split("<sentence ").length - 1);
		assertTrue(results, results.contains("fe=\"Ingestor\" feType=\"Core\" start=\"0\" end=\"12\""));
	}

	@Test
	public void customFeatureSetKeepsModifiers() {
		// Only the feature set name is upper-cased. The ":-path" modifier is kept as typed.
		assertEquals("EXTENDED:-path", SRLTrainTestCLI.conditionFeatureSetName("extended:-path"));
	}
}

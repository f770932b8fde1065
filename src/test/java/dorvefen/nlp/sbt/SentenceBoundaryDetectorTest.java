/*
 * Trains and runs SentenceBoundaryDetector under a temporary user.home that holds a copy of
 * conf/sbt, and checks how text is split into sentences. trainedDetector trains from train2.txt
 * into a chosen work directory and returns the detector. The tests here use it with classifier
 * types 1 and 2, and the pipeline test reuses it along with prepHome and SENTENCES. Each test gets
 * a fresh home, so a test that reads a model must train in the same test first.
 */
package dorvefen.nlp.sbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dorvefen.nlp.common.CharSetEncoding;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The SVM runs need svm_learn and svm_classify (the stand-ins in stubs/bin) on the PATH.
 */
public class SentenceBoundaryDetectorTest {
	/**
	 * TEXT is SENTENCES joined with single spaces. It holds abbreviations (Dr., e.g., Fig.), a
	 * decimal and a year, so a split anywhere but a true sentence end breaks the comparison.
	 */
	static final String TEXT = "Dr. Smith gave the rats 3.5 mg of the drug. Several drugs, e.g. clozapine, were tested in 2009. "
			+ "What was the effect? Results are shown in Fig. 4 and were confirmed by Dr. Evans.";
	static final List<String> SENTENCES = Arrays.asList("Dr. Smith gave the rats 3.5 mg of the drug.",
			"Several drugs, e.g. clozapine, were tested in 2009.", "What was the effect?",
			"Results are shown in Fig. 4 and were confirmed by Dr. Evans.");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	String userHome;

	/**
	 * A home with dev/java/dorvefen/conf/sbt from the checkout, where Config(workDir) and main look.
	 */
	static void prepHome(File home) throws Exception {
		File sbtDir = new File(home, "dev/java/dorvefen/conf/sbt");
		sbtDir.mkdirs();
		// listFiles returns null when the folder is missing, so this needs conf/sbt under the
		// working directory.
		for (File f : new File("conf/sbt").listFiles()) {
			Files.copy(f.toPath(), new File(sbtDir, f.getName()).toPath());
		}
		// user.home is set last, so that Config and main, which resolve paths from it, see the
		// prepared home; callers must restore the old value.
		System.setProperty("user.home", home.getPath());
	}

	@Before
	public void setUp() throws Exception {
		userHome = System.getProperty("user.home");
		prepHome(tmp.newFolder("home"));
	}

	@After
	public void tearDown() {
		System.setProperty("user.home", userHome);
	}

	@Test
	public void mainTrainsTheSVMAndSplitsCitations() throws Exception {
		// The citation file goes to a fixed path in /tmp, outside the temporary folder, and is
		// overwritten on each run.
		Files.write(new File("/tmp/citation_sbt_test.txt").toPath(), Arrays.asList(
				"Evans RM, Edwards KT, Collins J. Dopamine and serotonin in the control of attention. J Neurosci. 2009;29(12):3790-3798.",
				"Stewart L, Morris N. \"Acute monoamine depletion in patients with schizophrenia.\" Biol Psychiatry. 2004;55(6):610-618."),
				StandardCharsets.UTF_8);
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			SentenceBoundaryDetector.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String s = buf.toString("UTF-8");
		// main saved its model under the preprocess/sbt folder of the temporary home.
		assertTrue(new File(System.getProperty("user.home"), "dev/java/dorvefen/preprocess/sbt/classifier.mdl").isFile());
		assertTrue(s, s.contains("\nEvans RM, Edwards KT, Collins J.\nDopamine and serotonin in the control of attention.\n"
				+ "J Neurosci.\n2009;29(12):3790-3798.\nTitle: Dopamine and serotonin in the control of attention.\n"));
		// a quoted title wins, without its quotes
		assertTrue(s, s.contains("\nStewart L, Morris N.\n\"Acute monoamine depletion in patients with schizophrenia.\"\n"));
		assertTrue(s, s.contains("\nTitle: Acute monoamine depletion in patients with schizophrenia.\n"));
	}

	/**
	 * With "abstract", main trains on the abstracts of train2.txt into the model that
	 * SentenceBoundaryDetectionPipeline reads.
	 */
	@Test
	public void mainWithAbstractTrainsTheModelThePipelineReads() throws Exception {
		SentenceBoundaryDetector.main(new String[] { "abstract" });
		SentenceBoundaryDetector sbd = new SentenceBoundaryDetector(new SentenceBoundaryDetector.Config(
				System.getProperty("user.home") + "/dev/java/dorvefen/preprocess"), CharSetEncoding.UTF8);
		assertEquals(Arrays.asList("Lesions were made in adult rats.", "We treated the rats with the drug.",
				"Dr. Smith examined the brains."), sbd.tagSentenceBoundaries(
				"Lesions were made in adult rats. We treated the rats with the drug. Dr. Smith examined the brains."));
	}

	/**
	 * A classifier line with a token that is not in the text (`` for a quote) is left out, and the
	 * next sentence still starts after it.
	 */
	@Test
	public void sentenceWithATokenNotInTheTextIsLeftOutAndTheNextStartsAfterIt() {
		SentenceBoundaryDetector sbd = new SentenceBoundaryDetector(new SentenceBoundaryDetector.Config(), CharSetEncoding.UTF8);
		// The classifier lines are tokenized with spaces and `` '' quotes. The first line cannot
		// be aligned with the text's straight quotes, so only the other two come back, taken from
		// the text with its own spacing.
		assertEquals(Arrays.asList("Then he left.", "Bye."), sbd.getSentences("He said \"no\" twice. Then he left. Bye.",
				new String[] { "He said `` no '' twice .", "Then he left .", "Bye ." }));
	}

	@Test
	public void mlpClassifierSplitsAtSentenceEndsOnly() throws Exception {
		// null picks the default work directory. Classifier type 1 is used here, and type 2 in the
		// streaming and pipeline tests.
		SentenceBoundaryDetector sbd = trainedDetector(null, 1);
		assertEquals(SENTENCES, sbd.tagSentenceBoundaries(TEXT));
	}

	/**
	 * The streaming mode reads the model from the classpath: training into a classpath folder puts
	 * it at sbt/classifier.mdl there, the place Config() names. A line break inside a sentence (as
	 * in a text file) neither ends nor cuts it.
	 */
	@Test
	public void streamingReadsTheTrainedModelFromTheClasspath() throws Exception {
		// The location the test classes were loaded from, which is on the classpath.
		File cpRoot = new File(SentenceBoundaryDetectorTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File model = new File(cpRoot, "sbt/classifier.mdl");
		try {
			trainedDetector(cpRoot.getPath(), 2);
			// The no-argument Config finds the model on the classpath, so the training above must
			// come first.
			SentenceBoundaryDetector sbd = new SentenceBoundaryDetector(new SentenceBoundaryDetector.Config(), 2,
					CharSetEncoding.UTF8);
			List<String> expected = new ArrayList<String>(SENTENCES);
			// The returned sentence keeps the line break; only where the split falls must stay the
			// same.
			expected.set(1, "Several drugs,\ne.g. clozapine, were tested in 2009.");
			assertEquals(expected, sbd.tagSentenceBoundariesStreaming(TEXT.replace("drugs, e.g.", "drugs,\ne.g."), false));
		} finally {
			// The model, the training data and then the sbt folder are removed so that later runs
			// find no leftover model on the classpath. The folder only deletes once it is empty,
			// hence this order.
			model.delete();
			new File(cpRoot, "sbt/train.dat").delete();
			new File(cpRoot, "sbt").delete();
		}
	}

	static SentenceBoundaryDetector trainedDetector(String workDir, int classifierType) throws Exception {
		if (workDir == null) {
			// The same work directory that the pipeline and main use under the temporary home.
			workDir = System.getProperty("user.home") + "/dev/java/dorvefen/preprocess";
		}
		SentenceBoundaryDetector.Config config = new SentenceBoundaryDetector.Config(workDir);
		// ${home} is left for Config to expand, and it points at the conf/sbt copy that prepHome
		// made.
		config.setSbtTrainingFile("${home}/dev/java/dorvefen/conf/sbt/train2.txt");
		SentenceBoundaryDetector sbd = new SentenceBoundaryDetector(config, classifierType, CharSetEncoding.UTF8);
		// train writes the model into the work directory before the detector is returned.
		sbd.train();
		return sbd;
	}
}

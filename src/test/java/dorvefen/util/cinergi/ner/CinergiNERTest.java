package dorvefen.util.cinergi.ner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.sbt.SentenceBoundaryDetector;
import dorvefen.util.FileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The cinergi keyword NER: NERBuilder trains and tests through CinergiProcessPipeline (the nodes of
 * its train1, on a hand-made index of geoscience sentences, defaults from
 * ${home}/dev/java/dorvefen/conf/cinergi_default.xml with home a temp folder whose dev/java/dorvefen
 * is the checkout); FastNamedEntityRecognizer.main then tags its sentence with that model. main
 * reads the CRF model and the sentence boundary model from the classpath, so it runs in a second
 * JVM with a folder holding both (the sentence boundary model trained first with the project's
 * trainer; needs svm_learn of stubs/bin on the PATH).
 */
public class CinergiNERTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static String userHome = System.getProperty("user.home");
	static String workDir;

	@BeforeClass
	public static void trainTest() throws Exception {
		File home = tmp.newFolder("home");
		new File(home, "dev/java").mkdirs();
		Files.createSymbolicLink(new File(home, "dev/java/dorvefen").toPath(), new File("").getAbsoluteFile().toPath());
		System.setProperty("user.home", home.getPath());
		String idx = new File(CinergiNERTest.class.getResource("/cinergi/cinergi_idx.xml").toURI()).getPath();
		workDir = tmp.newFolder("run1").getPath();

		NERBuilder builder = new NERBuilder();
		Map<String, String> confMap = new HashMap<String, String>(), paramMap = new HashMap<String, String>(),
				optionsMap = new HashMap<String, String>(), convertMap = new HashMap<String, String>();
		confMap.put("workDir", workDir);
		paramMap.put("indexXmlFile", idx);
		paramMap.put("iobFile", workDir + "/cinergi_train.iob");
		optionsMap.put("stripIOBTags", "true");
		optionsMap.put("mode", "train-test");
		convertMap.put("from", idx);
		convertMap.put("to", workDir + "/cinergi_train.iob");
		builder.createNode("convert", convertMap);
		builder.createNode("conf", confMap);
		builder.createNode("params", paramMap);
		builder.createNode("options", optionsMap);
		builder.execute();
	}

	@AfterClass
	public static void restoreHome() {
		System.setProperty("user.home", userHome);
	}

	@Test
	public void builderTrainsAndTagsKeywords() throws Exception {
		String tagged = FileUtils.loadAsString(workDir + "/test_tagged.iob", CharSetEncoding.UTF8);
		assertTrue(tagged, tagged.contains("mass|B-INSTRUMENT spectrometer|I-INSTRUMENT"));
		assertTrue(tagged, tagged.contains("Valles|B-LOCATION caldera|I-LOCATION region|O"));
		assertTrue(new File(workDir, "crfner_results.html").isFile());
	}

	@Test
	public void fastRecognizerMainTagsItsSentence() throws Exception {
		File cp = tmp.newFolder("cp");
		new File(cp, "ner/cinergi").mkdirs();
		Files.copy(new File(workDir, "training.crf").toPath(), new File(cp, "ner/cinergi/training.crf").toPath());
		SentenceBoundaryDetector.Config config = new SentenceBoundaryDetector.Config(cp.getPath());
		config.setSbtTrainingFile(new File("conf/sbt/train2.txt").getAbsolutePath());
		new SentenceBoundaryDetector(config, 2, CharSetEncoding.UTF8).train();

		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				cp + File.pathSeparator + System.getProperty("java.class.path"),
				FastNamedEntityRecognizer.class.getName());
		Process p = pb.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.waitFor());
		String xml = FileUtils.loadAsString("/tmp/test.xml", CharSetEncoding.UTF8);
		// "Mount Shasta" and "California" are locations in the hand-made training data
		assertTrue(xml, xml.contains("<ne start=\"52\" end=\"64\" type=\"location\" />"));
		assertTrue(xml, xml.contains("<ne start=\"67\" end=\"77\" type=\"location\" />"));
	}
}

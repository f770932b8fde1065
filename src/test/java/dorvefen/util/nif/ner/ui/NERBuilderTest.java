package dorvefen.util.nif.ner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.util.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * NERBuilder as its main drives it (conf type resource, params, options), with a convert node and
 * mode train-test, so the resource CRF is trained and then used by the test-mode steps. The
 * defaults come from ${home}/dev/java/dorvefen/conf/nif_resource_default.xml: home is a temp folder
 * whose dev/java/dorvefen is the checkout, with ner_nif/resources.txt for the resource lookup.
 */
public class NERBuilderTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Read when the class loads, before any test changes it, and restored after all tests of the
	 * class.
	 */
	static String userHome = System.getProperty("user.home");

	@AfterClass
	public static void restoreHome() {
		System.setProperty("user.home", userHome);
	}

	@Test
	public void trainTestTagsResources() throws Exception {
		File home = tmp.newFolder("home");
		new File(home, "dev/java").mkdirs();
		// home/dev/java/dorvefen links to the working directory, so ${home}-based conf paths
		// resolve into the checkout. The file system must support symbolic links.
		Files.createSymbolicLink(new File(home, "dev/java/dorvefen").toPath(), new File("").getAbsoluteFile().toPath());
		new File(home, "ner_nif").mkdirs();
		// The resource lookup table is expected at ner_nif/resources.txt under home.
		Files.copy(new File(getClass().getResource("/nif/resources.txt").toURI()).toPath(),
				new File(home, "ner_nif/resources.txt").toPath());
		System.setProperty("user.home", home.getPath());
		String idx = new File(getClass().getResource("/nif/resource_idx.xml").toURI()).getPath();
		String workDir = tmp.newFolder("run200").getPath();

		NERBuilder builder = new NERBuilder();
		Map<String, String> conf = new HashMap<String, String>(), params = new HashMap<String, String>(),
				options = new HashMap<String, String>(), convert = new HashMap<String, String>();
		conf.put("workDir", workDir);
		conf.put("type", "resource");
		params.put("indexXmlFile", idx);
		// iobFile and the convert node's "to" are the same path, so the converted index is the
		// file training reads.
		params.put("iobFile", workDir + "/elsevier_train.iob");
		options.put("stripIOBTags", "true");
		options.put("mode", "train-test");
		convert.put("from", idx);
		convert.put("to", workDir + "/elsevier_train.iob");
		builder.createNode("convert", convert);
		builder.setup(conf, params, options);
		builder.execute();

		String tagged = FileUtils.loadAsString(workDir + "/test_tagged.iob", CharSetEncoding.UTF8);
		// Multi-token resources are tagged B- then I-.
		assertTrue(tagged, tagged.contains("Allen|B-RESOURCE Brain|I-RESOURCE Atlas|I-RESOURCE"));
		assertTrue(new File(workDir, "crfner_results.html").isFile());

		// test mode as main runs it, on a new index (sentences 4 to 6): tags that index, not the
		// files of the training run
		File idx2 = new File(tmp.getRoot(), "resource_idx_4to6.xml");
		Files.write(idx2.toPath(), new String(Files.readAllBytes(new File(idx).toPath()), "UTF-8")
				.replaceAll("(?s)<sentence>\\s*<text idx=\"1\">.*(<sentence>\\s*<text idx=\"4\">)", "$1").getBytes("UTF-8"));
		// A new builder is used, with only the index, the convert source and the mode changed;
		// conf and the other entries are reused.
		builder = new NERBuilder();
		params.put("indexXmlFile", idx2.getPath());
		options.put("mode", "test");
		convert.put("from", idx2.getPath());
		builder.createNode("convert", convert);
		builder.setup(conf, params, options);
		builder.execute();
		String[] lines = FileUtils.readLines(workDir + "/test_tagged.iob", true, CharSetEncoding.UTF8);
		// Three lines, one per remaining sentence. This shows the new index was tagged, not the
		// training files.
		assertEquals(3, lines.length);
		assertTrue(lines[0], lines[0].startsWith("Sequences|O were|O"));
	}
}

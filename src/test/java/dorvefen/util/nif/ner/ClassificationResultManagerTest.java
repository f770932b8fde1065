package dorvefen.util.nif.ner;

import static org.junit.Assert.assertTrue;

import dorvefen.nlp.common.CharSetEncoding;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Gold vs tagged scoring with its HTML report through the Velocity template
 * ${home}/dev/java/dorvefen/conf/ner/nif_ner.vm (the checkout's conf/ner/nif_ner.vm).
 */
public class ClassificationResultManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * user.home is JVM-wide, so its value is saved here and restored after the test.
	 */
	String userHome = System.getProperty("user.home");

	@After
	public void tearDown() {
		System.setProperty("user.home", userHome);
	}

	@Test
	public void exactMatchCountsCorrectFalsePositivesAndNegatives() throws Exception {
		File home = tmp.newFolder("home");
		File conf = new File(home, "dev/java/dorvefen/conf/ner");
		conf.mkdirs();
		// This path is relative to the working directory, so the test must run from the checkout
		// root. The template is copied to where the report code looks under the temporary home.
		Files.copy(new File("conf/ner/nif_ner.vm").toPath(), new File(conf, "nif_ner.vm").toPath());
		System.setProperty("user.home", home.getPath());

		// gold NEs carry a status
		String gold = new String(Files.readAllBytes(new File(CRFRecognizersTest.res("idx_a.xml")).toPath()), StandardCharsets.UTF_8)
				.replace("type=\"antibody\" />", "type=\"antibody\" status=\"correct\" />");
		// tagged: antibody found, vendor missed, "ImageJ" tagged as an antibody
		String tagged = gold.replace(" status=\"correct\"", "").replace("<ne start=\"57\" end=\"61\" type=\"vendor\" />", "")
				.replace("(NN software))))) (. .)))</pt>", "(NN software))))) (. .)))</pt><ne start=\"26\" end=\"32\" type=\"antibody\" />");
		// In "Images were analyzed with ImageJ software .", "ImageJ" starts at 6+1+4+1+8+1+4+1 =
		// 26 and ends at 32. The removed vendor span 57–61 is "Dako" in the first sentence.
		File gf = tmp.newFile("gold.xml"), tf = tmp.newFile("tagged.xml");
		Files.write(gf.toPath(), gold.getBytes(StandardCharsets.UTF_8));
		Files.write(tf.toPath(), tagged.getBytes(StandardCharsets.UTF_8));
		File report = new File(tmp.getRoot(), "report.html");
		// Exact-match mode, so a tagged span counts only when it matches a gold span exactly.
		new ClassificationResultManager(gf.getPath(), tf.getPath(), ClassificationResultManager.EXACT_MATCH_ONLY,
				CharSetEncoding.UTF8).handle(report.getPath(), false);

		String html = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
		assertTrue(html, html.contains("<tr><td>1.0</td><td>1.0</td><td>1.0</td><td>50</td><td>50</td><td>50</td></tr>"));
		assertTrue(html.contains("[FN gold] vendor: Dako"));
		assertTrue(html.contains("[FP] antibody: ImageJ"));
	}
}

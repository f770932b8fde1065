/*
 * Runs the antibody pipeline end to end in a temp work folder. It copies the idx_a.xml test index
 * there, points the static Input2TokenSequenceSupport.ltXmlFile at the test lookup file, fills a
 * SessionState from the defaults, and converts the index into the IOB file that the session names.
 * It then builds the step and CRF option maps and runs NIFProcessPipeline. The test checks the
 * tagged test file, the HTML report and the log panel text. The user.home system property and
 * ltXmlFile are JVM-wide state that this test changes.
 */
package dorvefen.util.nif.ner.ui;

import static org.junit.Assert.assertTrue;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.tools.IOBIndexXMLConversionManager;
import dorvefen.util.FileUtils;
import dorvefen.util.nif.ner.Input2TokenSequenceSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What NIFNERManGUI does, without the window: the Tools menu's index to IOB conversion, the
 * session filled from conf/nif_default.xml (type antibody), then Execute with the six steps
 * ticked, the dialogs' file names and CRF options, running NIFProcessPipeline with the log panel.
 * The report reads ${home}/dev/java/dorvefen/conf/ner-colormap.xml: home is a temp folder whose
 * dev/java/dorvefen is the checkout.
 */
public class NIFNERManGUIPipelineTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	String userHome = System.getProperty("user.home");

	/**
	 * userHome is read when JUnit creates the test instance, before the test changes it, so this
	 * restores the real home for the tests that run later in the same JVM.
	 */
	@After
	public void restoreHome() {
		System.setProperty("user.home", userHome);
	}

	@Test
	public void executeTrainsTagsAndReports() throws Exception {
		File home = tmp.newFolder("home");
		new File(home, "dev/java").mkdirs();
		// The link makes ${home}/dev/java/dorvefen resolve to the current working directory.
		// Files.createSymbolicLink throws where the file system or account does not allow symbolic
		// links, and the test then fails here.
		Files.createSymbolicLink(new File(home, "dev/java/dorvefen").toPath(), new File("").getAbsoluteFile().toPath());
		// This must be in place before the pipeline runs, because the report looks up its color
		// map under the user.home folder.
		System.setProperty("user.home", home.getPath());
		String workDir = tmp.newFolder("run1").getPath();
		File idx = new File(workDir, "antibody_index.xml");
		Files.copy(new File(getClass().getResource("/nif/idx_a.xml").toURI()).toPath(), idx.toPath());
		// This static field is not reset afterwards, so later tests in the same JVM still see this
		// path.
		Input2TokenSequenceSupport.ltXmlFile = new File(getClass().getResource("/nif/antibody_lt.xml").toURI()).getPath();

		SessionState session = new SessionState();
		// The defaults path is resolved against the working directory. The session's paramMap and
		// crfParamMap then hold the file names that the conversion, the pipeline and the
		// assertions below take.
		NIFNERManGUI.initializeFromDefaults(new File("conf/nif_default.xml").getAbsolutePath(), workDir, session);
		// The IOB file is written before the pipeline starts, so it exists when the first ticked
		// step runs.
		new IOBIndexXMLConversionManager(idx.getPath(), session.paramMap.get("iobFile"), CharSetEncoding.UTF8)
				.createIOBFileFromIndex(false);

		Map<String, Boolean> optionMap = new HashMap<String, Boolean>();
		// Each step name gets an explicit true or false, so no step is left unset.
		for (String step : new String[] { "fixTokenizerBugs", "prepNPChunkTrainFile", "doNPChunking" })
			optionMap.put(step, false);
		for (String step : new String[] { "stripIOBTags", "prepIOBWithPOSTag", "addNPCInfo2IOBPOSFile", "trainCRFNER",
				"tagWithCRFNER", "prepNERTagResults" })
			optionMap.put(step, true);
		Map<String, Boolean> crfOptionMap = new HashMap<String, Boolean>();
		for (String opt : new String[] { "useNPChunking", "doWordClass", "usePOSTags", "useAntibodyLookup" })
			crfOptionMap.put(opt, true);
		// The antibody lookup is on and the resource lookup is off, matching the antibody type of
		// the defaults.
		crfOptionMap.put("useResourceLookup", false);
		JTextArea logPanel = new JTextArea();
		// The log panel collects the pipeline's messages, and the last assertion reads them back.
		new NIFProcessPipeline(session.paramMap, optionMap, session.crfParamMap, crfOptionMap, logPanel,
				CharSetEncoding.UTF8, NIFProcessPipeline.TAGGER1).doProcessing();

		// The tagged file and the report are found through crfParamMap, so their paths follow
		// whatever the defaults set.
		String tagged = FileUtils.loadAsString(session.crfParamMap.get("crfTaggedTestFile"), CharSetEncoding.UTF8);
		assertTrue(tagged, tagged.contains("rabbit|B-ANTIBODY anti-GFAP|I-ANTIBODY antibody|I-ANTIBODY"));
		String html = FileUtils.loadAsString(session.crfParamMap.get("nerResultsHtmlFile"), CharSetEncoding.UTF8);
		// The report prints the count as a decimal, so the expected text includes ".0".
		assertTrue(html.contains("Num Correct: 2.0"));
		assertTrue(logPanel.getText(), logPanel.getText().contains("prepared HTML report file"));
	}
}

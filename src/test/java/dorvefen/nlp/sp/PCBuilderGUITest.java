package dorvefen.nlp.sp;

import static dorvefen.nlp.sp.PCBConstants.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dorvefen.util.GenUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * PCBuilderGUI: what its Run button starts in the training view with the default selections (the
 * view's selections handed to a Worker with the shipped pcb-gui-config), without the frame itself.
 */
public class PCBuilderGUITest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void setUp() throws Exception {
		SrlTestHome.enter();
	}

	@AfterClass
	public static void tearDown() {
		SrlTestHome.leave();
	}

	@Test
	public void trainingRunFromTheTrainView() throws Exception {
		PCBuilderGUI.Config config = PCBuilderGUI.Config.fromXML(
				GenUtils.loadXML("conf/pcb-gui-conf_set2_revised.xml"));
		Map<String, String> sel = new PCBuilderGUI.TrainView().getUserSelections();
		assertEquals("1", sel.get("action"));
		// probabilistic outputs, no ArgIdent probabilities, ArgIdent cost model, SVMLight
		assertEquals(String.valueOf(OPTION_USE_PROBALISTIC_OUTPUTS | OPTION_ARG_IDENT_USE_REGULAR_OUTPUTS | OPTION_ARG_IDENT_USE_COST_MODEL | OPTION_USE_SVMLIGHT), sel.get("option"));
		final boolean[] finished = { false };
		PCBuilderGUI.Worker worker = new PCBuilderGUI.Worker("gui", sel, config);
		worker.addPropertyChangeListener(e -> finished[0] = e.getPropertyName().equals("finished"));
		worker.run();
		assertTrue(finished[0]);
		File run = new File(SrlTestHome.CO, "runs/gui");
		assertTrue(new File(run, "ident_training.mdl").isFile());
		assertTrue(new File(run, "svm/train_Healer.mdl").isFile());
		assertTrue(new File(run, "test_srl_wf.xml").isFile());
	}

	@Test
	public void untickedEntityTypesAreNoLongerSent() throws Exception {
		PCBuilderGUI.TrainView view = new PCBuilderGUI.TrainView();
		view.useNESubsetCB.setSelected(true);
		view.neSelView.setSelectedOnes(new String[] { "drug", "protein" });
		assertEquals("drug,protein", view.getUserSelections().get("selectedNETypes"));
		view.neSelView.setSelectedOnes(new String[] { "drug" });
		Map<String, String> sel = view.getUserSelections();
		assertEquals("drug", sel.get("selectedNETypes"));
		assertTrue(sel.get("acFeatureSet"), sel.get("acFeatureSet").endsWith(":drug"));
	}

	/**
	 * A test index typed in the Config panel is what the closed window saves. The window runs on its
	 * own Xvfb display, in a second JVM (the test JVM may be headless).
	 */
	@Test
	public void closingSavesTheConfigPanelsPaths() throws Exception {
		File conf = tmp.newFile("pcb-gui-conf.xml");
		Files.copy(new File("conf/pcb-gui-conf_set2_revised.xml").toPath(), conf.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		String ownIndex = new File(SrlTestHome.COMMON, "finished_framenet_train_index.xml").getPath();
		Process xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", "1024x768x24")
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		try {
			String display = new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine();
			ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"-cp", System.getProperty("java.class.path"), TypeAndClose.class.getName(), conf.getPath(), ownIndex);
			pb.environment().put("DISPLAY", ":" + display);
			Process p = pb.redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertEquals(out, 0, p.waitFor());
		} finally {
			xvfb.destroy();
		}
		assertEquals(ownIndex, PCBuilderGUI.Config.fromXML(GenUtils.loadXML(conf.getPath())).testIndexFile);
	}

	/** Runs in the second JVM: opens the window, types the test index and closes the window. */
	public static class TypeAndClose {
		public static void main(String[] args) throws Exception {
			PCBuilderGUI gui = new PCBuilderGUI(650, 800, args[0]);
			gui.startup();
			SwingUtilities.invokeAndWait(() -> {
				gui.configView.testIndexFileField.setValue(args[1]);
				gui.onClose();
			});
		}
	}
}

package dorvefen.nlp.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dorvefen.util.GenUtils;

import java.io.File;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * PCBuilderGUI: what its Run button starts in the training view with the default selections (the
 * view's selections handed to a Worker with the shipped pcb-gui-config), without the frame itself.
 */
public class PCBuilderGUITest {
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
		assertEquals(String.valueOf(1 | 8 | 16 | 1024), sel.get("option"));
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
}

/*
 * Trains a run named opt with grid search turned on for argument identification (the ai- keys) and
 * for the role classifiers. It then checks that the results were stored in the run's optim.db and
 * can be read back through OptParamsRepository.getInstance in the same JVM. The shared SRL test
 * home is entered once for the class.
 */
package dorvefen.nlp.sp;

import static dorvefen.nlp.sp.PCBConstants.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.classification.svm.SVMClassifierFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * OptParamsRepository: the (C, j) grid searches of training keep their best values in the run's
 * optim.db (SQLite).
 */
public class OptParamsRepositoryTest {
	@BeforeClass
	public static void setUp() throws Exception {
		SrlTestHome.enter();
	}

	@AfterClass
	public static void tearDown() {
		SrlTestHome.leave();
	}

	@Test
	public void keepsGridSearchResults() throws Exception {
		Map<String, String> cfParamMap = new HashMap<String, String>();
		cfParamMap.put("ai-do-opt", "true");
		// The identification grid has two C values and one j value, so the check below accepts
		// either C as the winner.
		cfParamMap.put("ai-opt-grid", "C={0.5,2} j={1}");
		cfParamMap.put("do-opt", "true");
		cfParamMap.put("opt-grid", "C={0.1,1}");
		ProcessConfiguratorBuilder.trainAndTest("opt", TRAIN_ACTION, false, OPTION_ARG_IDENT_USE_REGULAR_OUTPUTS | OPTION_ARG_IDENT_USE_COST_MODEL, cfParamMap, "svmlight",
				new SVMClassifierFactory(), CharSetEncoding.UTF8);
		// The database file sits in the folder of the run named opt, under runs of the checkout
		// copy.
		assertTrue(new File(SrlTestHome.CO, "runs/opt/optim.db").isFile());
		OptParamsRepository.OptParams ident = OptParamsRepository.getInstance().get("ident");
		assertNotNull(ident);
		assertTrue(ident.getCopt() == 0.5 || ident.getCopt() == 2);
		// Healer is a role in the training index; an entry stored under it shows that the role
		// classifier search was kept too.
		assertNotNull(OptParamsRepository.getInstance().get("Healer"));
	}
}

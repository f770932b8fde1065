/*
 * Copies a prepared FrameNet training index into the shared SRL test home under the name that
 * CrossValidationManager main reads, runs main, and counts the sentences in its two output
 * indexes. The home is entered once for the class and left after all its tests.
 */
package dorvefen.nlp.sp;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CrossValidationManager main: a 75/25 train/test split of an index for the reranker.
 */
public class CrossValidationManagerTest {
	@BeforeClass
	public static void setUp() throws Exception {
		SrlTestHome.enter();
	}

	@AfterClass
	public static void tearDown() {
		SrlTestHome.leave();
	}

	@Test
	public void splitsIndex() throws Exception {
		SrlTestHome.copy(SrlTestHome.RES + "/srl_train_index.xml",
				new File(SrlTestHome.COMMON, "finished_framenet_train_index_set2_revised.xml"));
		CrossValidationManager.main(new String[0]);
		String train = SrlTestHome.read(new File(SrlTestHome.COMMON, "rerank_train_index.xml"));
		String test = SrlTestHome.read(new File(SrlTestHome.COMMON, "rerank_test_index.xml"));
		// Splitting on "<sentence " and subtracting one gives the element count: 8 in train and 2
		// in test, 10 in all.
		assertEquals(8, train.split("<sentence ").length - 1);
		assertEquals(2, test.split("<sentence ").length - 1);
	}
}

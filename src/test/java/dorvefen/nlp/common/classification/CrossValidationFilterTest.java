/*
 * Checks both splits of CrossValidationFilter on 12 instances, 8 positive and 4 negative. filter
 * returns train then test, taking the test fraction within each class and keeping data set order
 * on the training side; filter2 instead puts every instance of a group on the same side.
 */
package dorvefen.nlp.common.classification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * The stratified train/test split.
 */
public class CrossValidationFilterTest {

	@Test
	public void filterKeepsTheClassProportionsInTheTestSet() {
		DataSet ds = new DataSet();
		for (int i = 0; i < 12; i++) {
			ds.addInstance(new DataInstance(i < 8 ? 1 : -1, "", 0, String.valueOf(i)));
		}
		// A quarter of 8 positives is 2 and of 4 negatives is 1, so the test side holds 3.
		DataSet[] split = new CrossValidationFilter(ds, 0.25, 7L).filter();
		assertEquals(2, split[1].sizeForClass(1));
		assertEquals(1, split[1].sizeForClass(-1));
		List<DataInstance> all = new ArrayList<DataInstance>(split[0].getInstanceList());
		all.addAll(split[1].getInstanceList());
		// 12 distinct instances across both sides means none is lost or repeated.
		assertEquals(12, new HashSet<DataInstance>(all).size());
		// the training set keeps the data set order
		List<DataInstance> train = new ArrayList<DataInstance>(ds.getInstanceList());
		train.removeAll(split[1].getInstanceList());
		assertEquals(train, split[0].getInstanceList());
	}

	@Test
	public void filter2PutsEachGroupOnOneSide() {
		DataSet ds = new DataSet();
		for (int i = 0; i < 12; i++) {
			// i % 4 gives groups g0 to g3 of 3 instances each.
			String group = "g" + (i % 4);
			ds.addInstance(new DataInstance(i < 8 ? 1 : -1, "", 0, String.valueOf(i), group));
		}
		// Half of the 4 groups is 2, and 2 groups of 3 give the 6 test instances.
		DataSet[] split = new CrossValidationFilter(ds, 0.5, 11L).filter2();
		Set<String> testGroups = new HashSet<String>();
		for (DataInstance di : split[1].getInstanceList()) {
			testGroups.add(di.getGroupId());
		}
		assertEquals(2, testGroups.size());
		assertEquals(6, split[1].size());
		for (DataInstance di : split[0].getInstanceList()) {
			assertTrue(di.getGroupId(), !testGroups.contains(di.getGroupId()));
		}
	}
}

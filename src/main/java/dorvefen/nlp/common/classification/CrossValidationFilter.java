/*
 * Splits a DataSet into a training set and a test set, stratified so that each class gives roughly
 * the same fraction of its instances to the test set. The constructor fixes the source data, the
 * test fraction and one seeded Random that both split methods draw from. filter picks test
 * instances class by class with random draws in list order. filter2 shuffles first and, when
 * instances carry group ids, picks whole groups instead. Both methods then put every instance not
 * chosen for test into the training set and return the pair as {train, test}.
 */
package dorvefen.nlp.common.classification;

import dorvefen.util.LogMultiplexer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Traing and test set generator from data set
 */
public class CrossValidationFilter {
	protected DataSet dataSet;
	protected double fraction;
	/**
	 * One seeded generator shared by filter and filter2; each call advances it, so a second call
	 * on the same object gives a different split than the first.
	 */
	protected Random rnd;
	
	static final LogMultiplexer _log =
        LogMultiplexer.getLogger("CrossValidationFilter");

	
	/**
	 * testFraction is the share of each class meant for the test set; a class whose size times the
	 * fraction truncates to 0 contributes no test instances.
	 */
	public CrossValidationFilter(DataSet dataSet, double testFraction, 
			long seed) {
		this.dataSet = dataSet;
		this.fraction = testFraction;
		this.rnd = new Random(seed);
	}
	
    /**
     * create train and test data set from data set
     */
    public DataSet[] filter() {

    	_log.info( "starting stratification...");
    	_log.info("# instances:" + dataSet.getInstanceList().size());

    	// stratify
    	int noClasses = dataSet.getClassCount();
    	_log.info("# classes:" + noClasses);

    	int[] testCaseSizes = new int[noClasses];
    	// The overall target is only logged against the per-class sum. For example, classes of 10
    	// and 10 instances with fraction 0.25 give 2 + 2 = 4 per class against int(20 * 0.25) = 5,
    	// so 1 is logged as roundoff.
    	int testSize = (int) (dataSet.size() * fraction);
    	assert testSize > 0;

    	int[] classIDs = dataSet.getClassIDs();

    	int sum = 0;
    	for (int i = 0; i < noClasses; i++) {
    		// The int cast truncates, so each class target is floor(classSize * fraction).
    		testCaseSizes[i] = (int) (dataSet.sizeForClass(classIDs[i]) * fraction);
    		sum += testCaseSizes[i];
    	}
    	_log.info("testSize difference due to roundoff error " + (testSize - sum));
    	// The real test size is the sum of the truncated per-class targets, not the overall
    	// product.
    	testSize = sum;
    	_log.info("testSize assumed: " + testSize);
    	
    	DataSet testSet = new DataSet();
    	for (int i = 0; i < noClasses; i++) {
    		List<DataInstance> trInstances = dataSet.getInstances4Class(classIDs[i]);
    		int count = 0;
    		
    		Set<DataInstance> selectedInstances = new HashSet<DataInstance>();
    		// Passes over the class list repeat until the target is met. In each pass every
    		// instance not yet taken is accepted with probability about fraction, so the front of
    		// the list is reached first.
    		while (count < testCaseSizes[i]) {
    			for (DataInstance trInstance : trInstances) {
    				// Instances taken in an earlier pass are skipped, so no instance is added to
    				// the test set twice.
    				if (selectedInstances.contains(trInstance)) {
    					continue;
    				}
    				
    		        // Stops as soon as the target is filled, even in the middle of a pass.
    		        if (count >= testCaseSizes[i]) {
    		        	break;
    				}

    		        if (rnd.nextDouble() <= fraction) {
    	        		testSet.addInstance(trInstance);
    	        		selectedInstances.add(trInstance);
    	        		count++;
    	        	}
    	        }
    		}
    	}
    	
    	DataSet trainSet = new DataSet();
    	// DataInstance does not override equals or hashCode, so this membership test compares
    	// object identity.
    	Set<DataInstance> selectedInstances = new HashSet<DataInstance>();
    	List<DataInstance> testInstances = testSet.getInstanceList();
    	for (DataInstance instance: testInstances) {
    		selectedInstances.add(instance);
    	}
    	
    	List<DataInstance> trInstances = dataSet.getInstanceList();
    	// The training set keeps the order of the full instance list.
    	for (DataInstance instance: trInstances) {
    		if (selectedInstances.contains(instance)) {
    			continue;
    		}
    		
    		trainSet.addInstance(instance);
    	}
    	
    	_log.info( "finished stratification");
    	_log.info("# training instances:" + trainSet.getInstanceList().size());
    	_log.info("# testing instances:" + testSet.getInstanceList().size());

    	// Index 0 holds the training set and index 1 the test set.
    	return new DataSet[] { trainSet, testSet };
    }

    /**
     * Same stratified split as filter, except that each class list is shuffled before drawing, and
     * instances that share a group id always end up on the same side.
     */
    public DataSet[] filter2() {

    	_log.info( "starting stratification...");
    	_log.info("# instances:" + dataSet.getInstanceList().size());

    	// stratify
    	int noClasses = dataSet.getClassCount();
    	_log.info("# classes:" + noClasses);

    	int[] testCaseSizes = new int[noClasses];
    	int testSize = (int) (dataSet.size() * fraction);
    	assert testSize > 0;

    	int[] classIDs = dataSet.getClassIDs();

    	int sum = 0;
    	for (int i = 0; i < noClasses; i++) {
    		testCaseSizes[i] = (int) (dataSet.sizeForClass(classIDs[i]) * fraction);
    		sum += testCaseSizes[i];
    	}
    	_log.info("testSize difference due to roundoff error " + (testSize - sum));
    	testSize = sum;
    	_log.info("testSize assumed: " + testSize);

    	// Throws as soon as an instance without a group id follows one that has a group id.
    	boolean hasGroups = false;
    	for (DataInstance di : dataSet.getInstanceList()) {
    		if (di.getGroupId() != null) {
    			hasGroups = true;
    		}
    		else {
    			if (hasGroups) {
    				throw new RuntimeException("All data instances must have a group Id or none!");
    			}
    		}
    	}
    	
    	DataSet testSet = new DataSet();
    	DataSet trainSet = new DataSet();
    	
    	if (hasGroups) {
    		
        	// split by groupId
    		List<DataInstance> trInstances = dataSet.getInstanceList();
    		
    		Set<String> groupIdSet = new HashSet<String>();
    		for (DataInstance di : trInstances) {
    			groupIdSet.add(di.getGroupId());
    		}
    		
    		List<String> groupIds = new ArrayList<String>(groupIdSet);
    		
    		// Shuffling with the shared generator makes the group order random but reproducible
    		// for a given seed.
    		Collections.shuffle(groupIds, rnd);
    		
    		Set<String> selectedGroupIdSet = new HashSet<String>();
    		
    		int count = 0;
    		// The target counts groups, not instances. For example, 7 groups with fraction 0.3
    		// give 2 groups whatever their sizes, so the per-class targets computed above are not
    		// used on this path.
    		int testSetSize = (int) (groupIds.size() * fraction);
    		while (count < testSetSize) {
    			for (String groupId : groupIds) {	
    				if (selectedGroupIdSet.contains(groupId))  continue;
    				
    				if (count >= testSetSize) break;
    				
    				if (rnd.nextDouble() <= fraction) {
        				selectedGroupIdSet.add(groupId);
        				count++;
        			}
    			}
    		}
    		
        	// Test instances are collected class by class, so the test set is ordered by class id.
        	for (int i = 0; i < noClasses; i++) {
        		
        		trInstances = dataSet.getInstances4Class(classIDs[i]);
            	
            	for (DataInstance trInstance : trInstances) {
            		if (!selectedGroupIdSet.contains(trInstance.getGroupId())) {
            			continue;
            		}
            		
            		testSet.addInstance(trInstance);
            	}
        	}
    	}
    	else {
        	for (int i = 0; i < noClasses; i++) {
        		List<DataInstance> trInstances = dataSet.getInstances4Class(classIDs[i]);
        		
        		// The draw below favours the front of the list, so shuffling first spreads test
        		// picks over the whole class.
        		Collections.shuffle(trInstances, rnd);
        		
        		int count = 0;
        		
        		Set<DataInstance> selectedInstances = new HashSet<DataInstance>();
        		while (count < testCaseSizes[i]) {
        			for (DataInstance trInstance : trInstances) {
        				if (selectedInstances.contains(trInstance)) {
        					continue;
        				}
        				
        		        if (count >= testCaseSizes[i]) {
        		        	break;
        				}

        		        if (rnd.nextDouble() <= fraction) {
        	        		testSet.addInstance(trInstance);
        	        		selectedInstances.add(trInstance);
        	        		count++;
        	        	}
        	        }
        		}
        	}
    	}
    	
    	Set<DataInstance> selectedInstances = new HashSet<DataInstance>();
    	List<DataInstance> testInstances = testSet.getInstanceList();
    	for (DataInstance instance: testInstances) {
    		selectedInstances.add(instance);
    	}
    	
    	List<DataInstance> trInstances = dataSet.getInstanceList();
    	for (DataInstance instance: trInstances) {
    		if (selectedInstances.contains(instance)) {
    			continue;
    		}
    		
    		trainSet.addInstance(instance);
    	}
    	
    	_log.info( "finished stratification");
    	_log.info("# training instances:" + trainSet.getInstanceList().size());
    	_log.info("# testing instances:" + testSet.getInstanceList().size());

    	return new DataSet[] { trainSet, testSet };
    }


}

/*
 * Classifier contract: classify maps instance ids to predicted values, loadInstanceId2PredMap
 * builds such a map from a prediction file plus an instance-id file, and getTestStats returns
 * results.
 */
package dorvefen.nlp.common.classification;

import dorvefen.learning.svm.TestStats;

import gnu.trove.TIntIntHashMap;

import java.util.Map;

public interface IClassifier {
    
    /**
     * Runs the classification.
     * @return Map<Integer - (instance IDs), Float - (predicted target)>
     */
    Map<Integer, Float> classify() throws Exception;

    Map<Integer, Float> loadInstanceId2PredMap(String predFile, String instanceIdFile)
                                          throws Exception;

    TIntIntHashMap prepInstanceId2TargetLabelMap(String dataFile)
           throws Exception;
    
    TestStats getTestStats();
}

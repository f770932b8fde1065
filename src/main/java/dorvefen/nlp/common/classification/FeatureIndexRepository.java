package dorvefen.nlp.common.classification;

import gnu.trove.TIntObjectHashMap;

import java.util.HashMap;
import java.util.Map;

/**
 * Repository that knows about the relation between
 * <global index, feature-name>. The repository instance is obtained by the following
 * static call:
 * <pre>
 * public static synchronized FeatureIndexRepository getInstance(String repositoryName)
 * </pre>
 * One instance is kept per repository name.
 */

public class FeatureIndexRepository {
    /**
     * add updates both maps together so that lookups work in both directions.
     */
    Map<String, Integer> fn2IdxMap = new HashMap<String, Integer>(37);
    TIntObjectHashMap idx2FnMap = new TIntObjectHashMap();

    /**
     * This map is accessed only inside the synchronized getInstance.
     */
    private static Map<String, FeatureIndexRepository> instanceMap = new HashMap<String, FeatureIndexRepository>(17);

    private FeatureIndexRepository() {
    }

    public static synchronized FeatureIndexRepository getInstance(String repositoryName) {
        FeatureIndexRepository fir = instanceMap.get(repositoryName);
        if (fir == null) {
            fir = new FeatureIndexRepository();
            instanceMap.put(repositoryName, fir);
        }
        return fir;
    }

    /**
     * Re-adding a name or an index overwrites only that direction. For example, add("a",1) then
     * add("a",2) leaves index 1 still mapped to "a".
     */
    public void add(String featureName, int idx) {
        fn2IdxMap.put(featureName, idx);
        idx2FnMap.put(idx, featureName);
    }

    public Integer getIdx(String featureName) {
        return fn2IdxMap.get(featureName);
    }

    public String getFeatureName(int idx) {
        return (String) idx2FnMap.get(idx);
    }

    public int getNumOfFeatures() {
        // Returns -1, not 0, when nothing has been added.
        if (fn2IdxMap.isEmpty()) return -1;
        return fn2IdxMap.size();
    }
}

/*
 * Steps through every combination of the value lists keyed by parameter name, like an odometer,
 * for a grid search. The constructor multiplies the list sizes into numPermutations. Callers loop
 * while hasNext, call advance, and then read each parameter with getValue. advance moves the first
 * parameter and carries into the next one when a parameter passes its last value.
 */
package dorvefen.nlp.sp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Generates permutations of values for multiple named parameters
 * to enable a e.g. grid search.
 * 
 */
public class Permutation {

    List<String> params = new ArrayList<String>();
    Map<String, Loc> locMap = new HashMap<String, Loc>(7);
    int count = 0;
    int numPermutations = 1;

    /**
     * paramGridMap is a map of param name keys to value lists
     * @param paramGridMap
     */
    public Permutation(Map<String, List<Double>> paramGridMap) {
        for (Map.Entry<String, List<Double>> entry : paramGridMap.entrySet()) {
            String param = entry.getKey();
            List<Double> values = entry.getValue();
            int len = values.size();
            // An empty value list makes the product 0, so hasNext is false at once. An empty map
            // leaves it at 1, and advance then fails at params.get(0).
            numPermutations *= len;
            params.add(param);
            locMap.put(param, new Loc(param, len, values));
        }
    }

    public boolean hasNext() {
        return count < numPermutations;
    }

    public void advance() {
        int i = 0;
        boolean rollover = locMap.get(params.get(i)).incr();
        for (++i; rollover && i < params.size(); i++) {
            rollover = locMap.get(params.get(i)).incr();
        }
        count++;
    }

    public double getValue(String param, double defaultVal) {
        Loc loc = locMap.get(param);
        if (loc == null) {
            return defaultVal;
        }
        return loc.getValue();
    }

    public static class Loc {
        // current location, maxlen and the actual values

        String param;
        int locIdx;
        int maxLen;
        List<Double> values;

        public Loc(String param, int maxLen, List<Double> values) {
            this.param = param;
            locIdx = -1;
            this.maxLen = maxLen;
            this.values = values;
        }

        public boolean incr() {
            locIdx++;
            if (locIdx >= maxLen) {
                locIdx = -1;
                return true;
            }
            else {
                return false;
            }
        }

        /**
         * -1 means not yet read or just rolled over, and reading sets it to 0. Each value must
         * therefore be read after every advance. With a={1,2} and b={3,4,5}, and a first in the
         * HashMap order, this gives (1,3),(2,3),(1,4),(2,4),(1,5),(2,5).
         */
        public double getValue() {
            if (locIdx == -1) {
                locIdx = 0;
            }
            return values.get(locIdx);
        }
    }
}

/*
 * Keeps a forward and a reverse hash map in step, so a value can be found from its key and a key
 * from its value.
 */
package dorvefen.nlp.common;

import java.util.HashMap;
import java.util.Map;

/**
 *  Two-way map
 */
public class InverseMap<X, Y> {
    //================================================
    // instance variables
    //================================================
    private Map<X, Y> map;
    private Map<Y, X> inverseMap;

    //================================================
    // member functions
    //================================================
    public InverseMap() {
        map = new HashMap<X, Y>();
        inverseMap = new HashMap<Y, X>();
    }

    /**
     * Writes both maps on each add; re-adding a key with a new value leaves the old value's
     * reverse entry behind, so the reverse map can hold more entries.
     */
    public void add(X key, Y value) {
        map.put(key, value);
        inverseMap.put(value, key);
    }

    public Y getValue(X key) {
        return map.get(key);
    }

    public X getKey(Y value) {
        return inverseMap.get(value);
    }

    /**
     * Counts only the forward map's keys.
     */
    public int getSize() {
        return map.size();
    }


}

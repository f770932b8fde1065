package dorvefen.nlp.common.classification;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class FeatureStat implements Serializable {
    
    private static final long serialVersionUID = 1L;

    /**
     * Number of all added values, including repeated ones.
     */
    private int count = 0;
    /**
     * Used as a set: the key and the value are the same trimmed string.
     */
    private Map<String, String> uniqueValuesSet = new HashMap<String, String>();

    /**
     * Adds a feature value into the stat object returning true for encountering a new
     * feature value, false for encountering an existing value.
     *
     * @return true - a new value was encountered,
     *   false - existing value encountered.   
     */
    public boolean add(String value) {
        // Values are trimmed before comparing, so " a" and "a" count as one unique value, while
        // count still grows for both.
        value = value.trim();
        boolean newOne = false;
        if (!uniqueValuesSet.containsKey(value)) {
            uniqueValuesSet.put(value, value);
            newOne = true;
        }
        count++;
        return newOne;
    }

    public int getCount() {
        return count;
    }

    public Map<String, String> getUniqueValuesSet() {
        return uniqueValuesSet;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("[ uniqueCount:").append(uniqueValuesSet.size());
        buf.append(", count=").append(count);
        return buf.toString();
    }

}

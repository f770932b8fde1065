package dorvefen.nlp.common.classification;

import dorvefen.util.NumberUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A feature type for a feature from the data set.
 * A Feature Type defines the possible set of feature values.
 * An instance is created based on constructor with a given name.
 * A numeric attribute may indicate that a feature is defined by a numeric value.
 */

public class FeatureType implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String name;
    protected Map<String, Integer> valuePosIdxMap = new HashMap<String, Integer>();
    /**
     * Never computed in this class; it holds only what setMax stores.
     */
    protected float max;
    protected boolean numeric = false;
    /**
     * The int constructor sets numeric from type == NUMERIC. The boolean constructor leaves type
     * at NONE even when numeric is true.
     */
    protected int type = 0;

    public static final int NONE = 0;
    public static final int ENUM = 1;
    public static final int BINARY = 2;
    public static final int NUMERIC = 3;

    public FeatureType(String name) {
        this.name = name;
    }

    public FeatureType(String name, boolean numeric) {
        this.name = name;
        this.numeric = numeric;
    }

    public FeatureType(String name, int type) {
        this.name = name;
        this.type = type;
        numeric = (type == NUMERIC);
    }

    /**
     * Returns -1 for a value that has no position.
     */
    public int getPosIdx(String value) {
        Integer posIdx = valuePosIdxMap.get(value);
        if (posIdx == null) return -1;
        return posIdx;
    }

    /**
     * Adding a value again replaces its index, so getNumPossibleValues counts distinct values, not
     * calls.
     */
    public void addValuePosIdx(String value, int idx) {
        valuePosIdxMap.put(value, new Integer(idx));
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the number of possible values for a Feature. 
     */
    public int getNumPossibleValues() {
        return valuePosIdxMap.size();
    }

    public float getMax() {
        return max;
    }

    public void setMax(float max) {
        this.max = max;
    }

    public boolean isNumeric() {
        return numeric;
    }

    /**
     * Reverse lookup by linear scan. Returns null if no value has this position.
     */
    public String getValueLabel(int posIdx) {
        for(Map.Entry<String, Integer> entry : valuePosIdxMap.entrySet()) {
            if (entry.getValue() == posIdx) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * true if there are exactly two values, one of true/y and
     * one of false/n (ignoring case).
     */
    public boolean isBoolean() {
        // Needs exactly two distinct values: {"Y","n"} counts as boolean, but {"true","y"} does
        // not because it has no false value.
        if (getNumPossibleValues() == 2) {
            boolean foundT = false;
            boolean foundF = false;

            for(String key: valuePosIdxMap.keySet()) {
                if (key.equalsIgnoreCase("true") ||
                        key.equalsIgnoreCase("y")) {
                    foundT = true;
                }
                else if (key.equalsIgnoreCase("false") || key.equalsIgnoreCase("n")) {
                    foundF = true;
                }
            }
            return foundT && foundF;
        }
        return false;
    }

    public boolean isTrue(String value) {
        return value.equalsIgnoreCase("true") ||
                value.equalsIgnoreCase("y");
    }

    public boolean isFalse(String value) {
        return value.equalsIgnoreCase("false") || value.equalsIgnoreCase("n");
    }

    /**
     * Example arrangements: [1, 2, 4, 5] with max value 5
     *    min value is 1
     */
    public float getMin() {
        if (!isNumeric()) {
            throw new RuntimeException("Only meaningful for a numeric feature!");
        }
        // With no values the result stays Float.POSITIVE_INFINITY.
        float min = Float.POSITIVE_INFINITY;
        for(String value: valuePosIdxMap.keySet()) {
            // Every value key is parsed as a number and narrowed to float.
            float num = (float)NumberUtils.getDouble(value);
            if (num < min) {
                min = num;
            }
        }
        return min;
    }

    public Map<String, Integer> getValuePosIdxMap() {
        return valuePosIdxMap;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("FeatureType::[");
        buf.append("name=").append(name);
        buf.append(']');
        return buf.toString();
    }

    public int getType() {
        return type;
    }
}

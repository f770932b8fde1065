/*
 * A single feature occurrence: its position index, raw string value and FeatureType, plus a
 * separately set scaled float that stays 0 until setScaledValue is called.
 */
package dorvefen.nlp.common.classification;

import java.io.Serializable;

public class Feature implements Serializable {

    private static final long serialVersionUID = 1L;

    protected int posIdx;
    protected String value;
    protected FeatureType type;

    protected float scaledValue;

    public Feature(int posIdx, String value, FeatureType type) {
        this.posIdx = posIdx;
        this.value = value;
        this.type = type;
    }

    public int getPosIdx() {
        return posIdx;
    }

    public String getValue() {
        return value;
    }

    public FeatureType getType() {
        return type;
    }

    public float getScaledValue() {
        return scaledValue;
    }

    public void setScaledValue(float scaledValue) {
        this.scaledValue = scaledValue;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("Feature::[");
        buf.append("value=").append(value);
        buf.append(",posIdx=").append(posIdx);
        buf.append(",type=").append(type.toString());
        buf.append(']');
        return buf.toString();
    }

    public void setPosIdx(int posIdx) {
        // The position can be assigned only once, and only if construction gave a negative index:
        // new Feature(-1, v, t) then setPosIdx(3) works, while a second call throws naming 3.
        if(this.posIdx >= 0) {
            throw new RuntimeException("posIdx already set to the value:"+this.posIdx);
        }
        this.posIdx = posIdx;
    }
}

/*
 * A Feature that also carries a label string, which toString shows only when the feature type
 * reports the BOW kind.
 */
package dorvefen.nlp.common.classification;

public class ExtFeature extends Feature {

    private static final long serialVersionUID = 1L;

    protected String label;

    public ExtFeature(int posIdx, String value, ExtFeatureType type, String label) {
        super(posIdx, value, type);
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("Feature::[");
        buf.append("value=").append(value);
        // getType is the int kind code; any kind other than ExtFeatureType.BOW prints the same
        // text as Feature.toString.
        if (type.getType() == ExtFeatureType.BOW) {
            buf.append(",label:").append(label);
        }
        buf.append(",posIdx=").append(posIdx);
        buf.append(",type=").append(type.toString());
        buf.append(']');
        return buf.toString();
    }
}

/*
 * Holds one classification example: its label, its token text and an int feature vector made by
 * joining a descriptor vector for each context token. It renders itself either as two lines of a
 * teaching file or as a double array for prediction. Equality covers only label and features,
 * which lets duplicate examples be found.
 */
package dorvefen.nlp.sbt;

import gnu.trove.TIntArrayList;

import java.util.Iterator;
import java.util.List;

public class TrainingInstance {
    private int label = -1;
    private TIntArrayList features;
    private String tok;

    public TrainingInstance(List<Parser.TokenInfo> tiList) {
        this(tiList, -1, null);
    }

    /**
     * @param tiList List of {@link Parser.TokenInfo}'s
     * @param label class label of the instance
     * @param tok token the instance belongs to
     */
    public TrainingInstance(List<Parser.TokenInfo> tiList, int label, String tok) {
        this.label = label;
        this.tok = tok;
        // 21 descriptor features per token
        features = new TIntArrayList(tiList.size() * 21);

        Iterator<Parser.TokenInfo> iter = tiList.iterator();

        while (iter.hasNext()) {
            Parser.TokenInfo ti = iter.next();

            // Padding tokens have null text and add 21 zeros, so every token slot keeps the same
            // width in the vector.
            if (ti.tokValue == null) {
                for (int i = 0; i < 21; i++) {
                    features.add(0);
                }
            } else {
                int[] tfv = Parser.toDescriptorVector(ti);
                features.add(tfv);
            }
        }
    }

    public int getNoInputs() {
        return features.size();
    }

    public int getLabel() {
        return label;
    }

    public String toMLPTrainingInstance() {
        StringBuilder buf = new StringBuilder(256);
        int fCount = features.size();
        
        for (int i = 0; i < fCount; i++) {
            buf.append(features.get(i));
            if ((i + 1) < fCount)
                buf.append(' ');
        }

        // Features go on one line and the label on the next.
        buf.append("\n").append(label);
        return buf.toString();
    }

    public double[] toMLPVector() {
        int fCount = features.size();
        double[] vec = new double[fCount];

        for (int i = 0; i < fCount; i++) {
            vec[i] = (double) features.get(i);
        }

        return vec;
    }

    @Override
    public int hashCode() {
        // Folds in the label, then each feature, with multiplier 29, covering the same fields that
        // equals compares; overflow simply wraps.
        int result = 14;
        result = 29 * result + label;
        int fCount = features.size();

        for (int i = 0; i < fCount; i++)
            result = 29 * result + features.get(i);

        return result;
    }
    
    @Override
    public boolean equals(Object o) {
        if ((o == null) || !(o instanceof TrainingInstance))
            return false;

        if (o == this)
            return true;

        TrainingInstance that = (TrainingInstance) o;
        if (label != that.label)
            return false;

        // Loops over this instance's feature count; the token text is not compared, so instances
        // for different words with equal features are equal.
        int fCount = features.size();
        for (int i = 0; i < fCount; i++) {
            if (features.get(i) != that.features.get(i))
                return false;
        }
        
        return true;
    }

    public String getTok() {
        return tok;
    }
}

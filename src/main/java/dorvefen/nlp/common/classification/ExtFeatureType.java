package dorvefen.nlp.common.classification;

import java.util.HashMap;
import java.util.Map;

/**
 * A feature type for an extended feature from the data set that bears a label for
 * each of its possible values. The possible values are words in a set. An instance
 * of this class is initialized with the name and has an optional numeric attribute.
 * For a feature type that bears labeled value (e.g., Bag-of-Words) the following
 * method has to be called:
 * <pre>
 * void addWordPosIdx(String word, int idx)
 * </pre>
 */

public class ExtFeatureType extends FeatureType {

    private static final long serialVersionUID = 1L;

    /**
     * BOW comes right after NUMERIC, so it does not clash with the base type codes.
     */
    public static final int BOW = NUMERIC+1;

    /**
     * Stays null until the first addWordPosIdx call, so getBowPosIdx and getBowSize throw
     * NullPointerException before any word is added.
     */
    protected Map<String, Integer> wordPosIdxMap;

    public ExtFeatureType(String name) {
        super(name);
    }

    public ExtFeatureType(String name, boolean numeric) {
        super(name, numeric);
    }

    public ExtFeatureType(String name, int type) {
        super(name, type);
    }

    /**
     * Adding a word again replaces its earlier index.
     */
    public void addWordPosIdx(String word, int idx) {
        if (wordPosIdxMap == null) wordPosIdxMap = new HashMap<String, Integer>();
        wordPosIdxMap.put(word, idx);
    }

    public Map<String, Integer> getWordPosIdxMap() {
        return wordPosIdxMap;
    }

    public int getBowPosIdx(String label) {
        Integer posIdx = wordPosIdxMap.get(label);
        if (posIdx == null) return -1;
        return posIdx;
    }

    public int getBowSize() {
        return wordPosIdxMap.size();
    }
}

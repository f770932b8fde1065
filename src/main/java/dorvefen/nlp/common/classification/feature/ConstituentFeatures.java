package dorvefen.nlp.common.classification.feature;

import dorvefen.nlp.common.classification.Feature;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The features extracted for one constituent (a candidate phrase) of a sentence, spanning the
 * terms startTermIdx..endTermIdx.
 */
public class ConstituentFeatures implements Serializable
{
    private static final long serialVersionUID = 1L;
    /**
     * Features are added one by one through addFeature; the field starts as an empty list with
     * room for 10.
     */
    protected String constituent;
    protected int startTermIdx;
    protected int endTermIdx;
    /**
     * The class label of the constituent; null for an unlabeled one.
     */
    protected String label;
    protected List<Feature> features = new ArrayList<Feature>(10);

    public ConstituentFeatures(String constituent, int startTermIdx, int endTermIdx)
    {
        this.constituent = constituent;
        this.startTermIdx = startTermIdx;
        this.endTermIdx = endTermIdx;
    }

    public void addFeature(Feature feature)
    {
        features.add(feature);
    }

    public List<Feature> getFeatures()
    {
        // This is the list itself, so changes made through it change this object's features.
        return features;
    }

    public String getLabel()
    {
        return label;
    }

    public String getConstituent()
    {
        return constituent;
    }

    public int getStartTermIdx()
    {
        return startTermIdx;
    }

    public int getEndTermIdx()
    {
        return endTermIdx;
    }
}

package dorvefen.nlp.common.classification.feature;

import dorvefen.nlp.common.classification.Feature;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates feature data extracted for a sentence
 */
public class SentenceFeatures implements Serializable
{    
   
    private static final long serialVersionUID = 1L;
    protected int sentenceIdx;
    protected int docIdx;
    protected int placeIdx;
    protected int relTermIdx;
    protected String sentence;            
    protected String parseTreeText;
        
    // place disambiguation features
    protected List<ConstituentFeatures> constituents = new ArrayList<ConstituentFeatures>(10);
    
    protected List<Feature> features = new ArrayList<Feature>(5);
    
    
    /**
     * key for this data set. consists of the following format: docIdx:sentIdx:placeIdx:relTermIdx
     * docIdx stands for the index of the document where this sentence belongs
     * sentIdx stands for the index of the relevant SentenceFeatures within the document
     * placeIdx stands for the index of ambiguous place name that this SentenceFeatures belongs to
     */    
    protected String key;

    /**
     * The key is built once here from the constructor arguments. For example (1, 4, 0, 2) gives
     * "1:4:0:2".
     */
    public SentenceFeatures(int docIdx, 
            int sentenceIdx, int placeIdx, int relTermIdx,
            String sentence) {
        super();
        this.docIdx = docIdx;
        this.sentenceIdx = sentenceIdx;
        this.placeIdx = placeIdx;
        this.relTermIdx = relTermIdx;
        this.sentence = sentence;
        
        StringBuilder sb = new StringBuilder();
        sb.append(docIdx).append(':')
          .append(sentenceIdx).append(':')
          .append(placeIdx).append(':')
          .append(relTermIdx);
        this.key = sb.toString();
    }
    
    public void add(ConstituentFeatures cf)
    {
        constituents.add(cf);
    }
    
    public void add(Feature feature)
    {
        features.add(feature);
    }

    public List<ConstituentFeatures> getConstituents() 
    {
        return constituents;
    }
    
    public String getKey()
    {
        return key;
    }

    public List<Feature> getFeatures() {
        return features;
    }

    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    public int getSentenceIdx()
    {
        return sentenceIdx;
    }
   
    public int getDocIdx()
    {
        return docIdx;
    }

    public int getPlaceIdx()
    {
        return placeIdx;
    }

    public String getSentence() {
        return sentence;
    }
        
    
    public String getParseTreeText()
    {
        return parseTreeText;
    }

    public int getRelTermIdx() {
        return relTermIdx;
    }    
}

package dorvefen.nlp.common.classification.feature;

import dorvefen.nlp.common.classification.ExtFeature;
import dorvefen.nlp.common.classification.ExtFeatureType;
import dorvefen.util.NumberUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Feature data for one training or test example, written out as a single line of sparse SVM input
 * by toSVM.
 */
public class InstanceFeatures 
{
    private final int instanceId;  /* needed to identify this example in .dat file in SVM training data */
    protected int labelIdx = -1;   /* label index for this example */
    protected String label;        /* label text corresponding to labelIdx */ 
    
    private final List<ExtFeature> features;   
    
    
    
    public InstanceFeatures(int instanceId) 
    {
        super();
        this.instanceId = instanceId;
        this.features = new ArrayList<ExtFeature>();
    }

    void addFeature(ExtFeature f)
    {
        features.add(f);
    }
    
    

    public int getInstanceId()     
    {
        return this.instanceId;
    }



    public List<ExtFeature> getFeatures()
    {
        return this.features;
    }



	/**
	 * Hash and equality depend only on instanceId, so two objects with the same id are equal even
	 * when their labels or features differ.
	 */
	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + instanceId;
		return result;
	}



	@Override
	public boolean equals(Object obj) 
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		InstanceFeatures other = (InstanceFeatures) obj;
		if (instanceId != other.instanceId)
			return false;
		return true;
	}
	
	/**
	 * Builds "<labelIdx> <idx>:<value> ... # <instanceId>". A labelIdx left unset is written as
	 * -1. Indices are 1-based and grow by a running offset per feature type.
	 */
	public String toSVM()
	{
	    StringBuilder buf = new StringBuilder(256);
	    buf.append(labelIdx).append(' ');
	    
	    int offset = 0;
	    String prevFeatureName = null;
	    int prevFeatureType = -1;
	    int prevBowSize = 0;
	    
	    // features are ordered by their index
	    for (Iterator<ExtFeature> iter = features.iterator(); iter.hasNext(); ) 
	    {
            ExtFeature f = iter.next();
            ExtFeatureType ft = (ExtFeatureType)f.getType();
            //<svm feature id> : <feature value> space separated ordered by the <svm feature id>
	        
	        // a bag-of-words feature ends when the name changes
	        if (prevFeatureName != null && !f.getType().getName().equals(prevFeatureName)
	                && prevFeatureType == ExtFeatureType.BOW)
	        {
	            // BOW features with same name becomes single feature (bag of ...)
	            // in SVM training data
	            offset += prevBowSize;
	        }
	        
	        prevFeatureName = f.getType().getName();
	        prevFeatureType = f.getType().getType();
	        prevBowSize = ft.getBowSize();
	        
	        // A numeric feature takes one slot, e.g. with offset 3 it is written as "4:<value>"
	        // and the offset becomes 4. A value that does not parse is written as 0.0.
	        if (ft.isNumeric())
	        {
	            /* in case of numeric features, the value is already computed and usually normalized
	             * so no need to store this information again 
	             */
	            float value = NumberUtils.toFloat(f.getValue(), 0.0F);
	            double scaledValue =   value;
	            int idx =  offset + 1; // svm index startes from 1
	            buf.append(idx).append(':').append(scaledValue).append(' ');
	            offset += 1;   
	        }
	        else
	        {
	            // getPosIdx is 1-based within the type's value range, so zero or a negative value
	            // would land in the previous type's block.
	            if (f.getPosIdx() <= 0)
	                throw new RuntimeException("Bad feature index " + f.toString());
	            
	            // for discrete feature, possible value must be mapped to index 
	            int idx = offset + f.getPosIdx();
	            
	            double value = 1.0; // for discrete features, the value is always one
	            
	            buf.append(idx).append(":").append(value).append(' ');
	            // Bag-of-words features skip the offset step here, so every word of a bag indexes into
	            // the same block; the block is skipped when the name changes.
	            if (ft.getType() == ExtFeatureType.BOW)
	                continue;
	            
	            offset += ft.getNumPossibleValues();
	        }
	                    
	    }
	    
	    // add meta data (instance id) to this instance
	    buf.append(" # ").append(instanceId);
	    
	    
	    return buf.toString();
	}



    public int getLabelIdx() {
        return labelIdx;
    }

    public void setLabelIdx(int labelIdx) {
        this.labelIdx = labelIdx;
    }

    public String getLabel() {
        return label;
    }
	
	public void setLabel(String label) {
        this.label = label;
    }
}

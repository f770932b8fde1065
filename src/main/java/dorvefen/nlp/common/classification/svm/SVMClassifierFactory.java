/*
 * Maps a type string to a classifier or trainer. Only "svmlight" and "smo" are accepted, compared
 * case-sensitively, and anything else throws. For SMO training it first defaults use.cache to
 * false in the caller's params, so the shared params object is changed as a side effect.
 */
package dorvefen.nlp.common.classification.svm;

import dorvefen.learning.svm.SVMLightWrapper;
import dorvefen.nlp.common.classification.ClassifierParams;
import dorvefen.nlp.common.classification.IClassifier;
import dorvefen.nlp.common.classification.IClassifierFactory;
import dorvefen.nlp.common.classification.ITrainer;

/**
 * Instantiates supported SVMClassifiers
 */
public class SVMClassifierFactory implements IClassifierFactory
{
    public static final String SVMLIGHT = "svmlight";
    public static final String SMO = "smo";
    
    
    @Override
    public IClassifier createClassifier(String type, ClassifierParams params) 
    {
        if (type.equals(SVMLIGHT))
        {
            return new SVMLightWrapper(params);
        }
        if(type.equals(SMO))
        {
        	return new SMOWrapper(params);
        }
        throw new RuntimeException("Unsupported classifer type:"+ type);
    }

    @Override
    public ITrainer createTrainer(String type, ClassifierParams params) 
    {
    	if (type.equals(SVMLIGHT))
        {
            return new SVMLightWrapper(params);
        }
        if(type.equals(SMO))
        {
        	// The default guarantees that the next line can read use.cache; SMOWrapper itself
        	// builds no cache when the value is missing or false.
        	if(!params.hasParam("use.cache"))
        	{
        		params.putBool("use.cache", false);
        	}
        	
        	System.out.println("use.cache:"+ params.getBool("use.cache"));
        	
        	return new SMOWrapper(params);
        }
        throw new RuntimeException("Unsupported classifer type:"+ type);
    }

}

package dorvefen.nlp.common.classification;

import dorvefen.nlp.common.classification.maxent.MaxEntClassifierWrapper;
import dorvefen.nlp.common.classification.svm.SVMClassifierFactory;

/**
 * A concrete classifier implementation should use
 * this class to create the appropriate wrapper around
 * that implementation.
 */
public class ClassifierFactory implements IClassifierFactory
{
	//
	// For now these correspond to the wrappers available
	//
	public static final String MAXENT = "maxent";
	public static final String SVMLIGHT = "svmlight";
	public static final String SMO = "smo";

	/**
	 * @param type - a unique identifier expressed as a String
	 * of the type of classifier in question.
	 */
	@Override
	public IClassifier createClassifier(String type, ClassifierParams params)
	{
		// Any type other than MAXENT, including unknown ones, is passed on to the SVM factory.
		if(type.equals(MAXENT)){
			return new MaxEntClassifierWrapper(params);
		}else{
			return (new SVMClassifierFactory()).createClassifier(type, params);
		}
	}

	@Override
	public ITrainer createTrainer(String type, ClassifierParams params)
	{
		if(type.equals(MAXENT)){
			return new MaxEntClassifierWrapper(params);
		}else{
			return (new SVMClassifierFactory()).createTrainer(type, params);
		}
	}
}

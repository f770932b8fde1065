package dorvefen.nlp.sbt;

import dorvefen.nlp.common.CharSetEncoding;

/**
 * Factory that constructs a sentence boundary classifier based on a parameter.
 * Current classifiers supported include Neural nets and SVM
 *
 */
public class SentenceBoundaryClassifierFactory
{
	public static final int MLP_CLASSIFIER = 1;
	public static final int SVM_CLASSIFIER = 2;


	/**
	 * Create the classifier instance as per parameter passed.
	 *
	 * @param classifierType one of (MLP_CLASSIFIER, SVM_CLASSIFIER)
	 * @param lead           leading tokens count
	 * @param lag            lagging tokens count
	 * @param parser         parser instance
	 * @param csEncoding     character set encoding for handling training files
	 * @return an instance of the classifier
	 */
	public static ISentenceBoundaryClassifier createClassifier(
			int classifierType,
			int lead,
			int lag,
			Parser parser,
			CharSetEncoding csEncoding
	)
	{

		// Any value other than MLP_CLASSIFIER or SVM_CLASSIFIER throws, so new types need a branch
		// here.
		if (classifierType == MLP_CLASSIFIER)
		{
			// The MLP classifier takes no encoding, so csEncoding is ignored for this type.
			return createMLPClassifier(lead, lag, parser);
		}
		else if (classifierType == SVM_CLASSIFIER)
		{
			return createSVMClassifier(lead, lag, parser, csEncoding);
		}
		else
		{
			// Unchecked exception, so callers are not forced to handle an invalid type at compile
			// time.
			throw new RuntimeException("Not a supported classifier type:" + classifierType);
		}
	}

	/**
	 * Create an instance of multi-layer perceptron (neural net)
	 *
	 * @param lead   leading tokens count
	 * @param lag    lagging tokens count
	 * @param parser parser instance
	 * @return a MLP classifier instance
	 */
	public static ISentenceBoundaryClassifier createMLPClassifier(int lead, int lag, Parser parser)
	{
		// Lead and lag are passed on unchanged; this factory does no range check on them.
		return new SentenceBoundaryTrainer(lead, lag, parser);

	}

	/**
	 * Create an instance of SVM classifier
	 *
	 * @param lead       leading tokens count
	 * @param lag        lagging tokens count
	 * @param parser     parser instance
	 * @param csEncoding character set encoding for handling training files
	 * @return a SVM classifier instance
	 */
	public static ISentenceBoundaryClassifier createSVMClassifier(int lead, int lag, Parser parser, CharSetEncoding csEncoding)
	{
		// Lead is passed before lag, the same order the constructor declares, even though it
		// stores lag first.
		return new SVMSentenceBoundaryTrainer(lead, lag, parser, csEncoding);

	}
}

package dorvefen.nlp.sbt;

import java.io.IOException;

/**
 * A trainable sentence boundary classifier (MLP or SVM, see
 * {@link SentenceBoundaryClassifierFactory}).
 */
public interface ISentenceBoundaryClassifier
{
	/**
	 * Prepares the training data file from a text where each sentence end is marked with
	 * <code>&lt;EOS&gt;</code>.
	 *
	 * @param docFile the marked text
	 * @param trFile  the training data file to write
	 */
	public void prepareTrainingDataSet(String docFile, String trFile) throws IOException, ParserException;

	/**
	 * Trains the classifier on <code>trainFile</code> and saves the model to <code>modelFile</code>.
	 */
	public void train(String trainFile, String modelFile) throws Exception;

	/**
	 * @return the tokens of <code>content</code>, one detected sentence per line
	 */
	public String findSentenceBoundaries(String content, String modelFile, boolean showOutput) throws Exception;

	/**
	 * Same as {@link #findSentenceBoundaries(String, String, boolean)}, but classifies in memory
	 * with the model loaded from the classpath.
	 */
	public String findSentenceBoundariesStreaming(String content, String modelFile, boolean showOutput)
			throws Exception;
}

package dorvefen.nlp.sbt;

import dorvefen.learning.svm.SVMLightWrapper;
import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.classification.ClassifierParams;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import jsvmlight.SVMClassifier;

/**
 * A sentence boundary detection algorithm implementation based on an SVM
 * classifier over the lagging and leading token context.
 */
public class SVMSentenceBoundaryTrainer implements ISentenceBoundaryClassifier
{
	private Parser parser;
	private int lead, lag;
	private CharSetEncoding csEncoding;

	SVMClassifier svmClassifier;

	public SVMSentenceBoundaryTrainer(int lead, int lag, Parser parser, CharSetEncoding csEncoding)
	{
		this.lag = lag;
		this.lead = lead;
		this.parser = parser;
		this.csEncoding = csEncoding;
	}

	/**
	 * Prepare the training data file for parsing; Prepare positive instance if
	 * the token carries a boundary marker. Prepare a negative instance if the
	 * token is followed by a token without a boundary marker.
	 *
	 * @param docFile the file to be parsed for boundaries
	 * @param trFile  the training data file name to be saved to
	 * @see DataInstance
	 */
	@Override
	public void prepareTrainingDataSet(String docFile, String trFile) throws IOException, ParserException
	{
		List<DataInstance> instanceList = new ArrayList<DataInstance>();
		List<Parser.TokenInfo> taggedList = parser.parseDoc(docFile);

		// Scan each tokens, prepare training instances.
		// Positive instance(+1) if the token is a boundary marker
		// Negative instance(-1) if a non-boundary token follows it.

		ListIterator<Parser.TokenInfo> iter = taggedList.listIterator();
		while (iter.hasNext())
		{
			Parser.TokenInfo ti = iter.next();
			if (ti.isEOSLabel())
			{
				// Positive instance: the context is gathered around the boundary token, and
				// EOS-labelled tokens are skipped while collecting neighbours, so boundary markers
				// never appear in the context.
				List<Parser.TokenInfo> tiList = prepTrainingInstanceContext(iter, ti);
				DataInstance trInst = new DataInstance(tiList, 1, ti.tokValue);
				instanceList.add(trInst);
			}
			else
			{
				if (iter.hasNext())
				{
					// Peek at the following token, then step back so the outer loop still visits
					// it next.
					Parser.TokenInfo ti2 = iter.next();
					iter.previous();
					if (!ti2.isEOSLabel())
					{
						// Only tokens whose successor is not an EOS label become negative
						// instances; a token followed by a boundary marker, or the last token,
						// produces no instance.
						List<Parser.TokenInfo> tiList = prepTrainingInstanceContext(iter, ti);
						DataInstance trInst = new DataInstance(tiList, -1, ti.tokValue);
						instanceList.add(trInst);
					}
				}
			}
		}

		// Instances are numbered in list order by the " # i" suffix, so the trailing comment on
		// each line ties it back to its token.
		saveSVMData(trFile, instanceList);


	}

	/**
	 * Returns the svm data as string
	 *
	 * @param instanceList instance list
	 * @return the instances in SVMLight format, one per line
	 */
	protected String saveSVMData(List<DataInstance> instanceList)
	{
		// The initial capacity assumes roughly 100 characters per instance; it only sizes the
		// buffer and limits nothing.
		StringWriter out = new StringWriter(100 * instanceList.size());
		for (DataInstance inst : instanceList)
		{
			out.write(inst.toSVMInstance());
			out.write("\n");
		}
		return out.toString();
	}


	/**
	 * Save (write) training data set to a file, using SVMLight format
	 *
	 * @param trFile
	 * @param instanceList
	 * @throws IOException
	 */
	protected void saveSVMData(String trFile, List<DataInstance> instanceList) throws IOException
	{
		BufferedWriter out = null;
		try
		{
			int i = 0;
			out = FileUtils.getBufferedWriter(trFile, csEncoding);
			for (DataInstance inst : instanceList)
			{
				out.write(inst.toSVMInstance());
				out.write(" # " + i);
				out.newLine();
				i++;
			}
		}
		finally
		{
			FileUtils.close(out);
		}
	}

	/**
	 * Set up data or contextual information for the token based on lag and lead
	 * count
	 *
	 * @param iter iter object
	 * @param ti   the token for which detection instance is being prepared
	 * @return the context tokens, padded to lag + lead entries
	 */
	private List<Parser.TokenInfo> prepTrainingInstanceContext(
			ListIterator<Parser.TokenInfo> iter, Parser.TokenInfo ti)
	{
		List<Parser.TokenInfo> tiList = new ArrayList<Parser.TokenInfo>();

		// Add tokens from previous context
		int prevCount = 0;
		// The iterator cursor sits just after the current token, so the first previous() returns
		// the current token itself, and that token becomes the first lag entry.
		for (int i = 0; i < lag && iter.hasPrevious(); i++)
		{
			Parser.TokenInfo pti = iter.previous();
			prevCount++;
			// EOS-labelled tokens are stepped over and not counted as context; prevCount still
			// counts them so the cursor can be restored exactly.
			while (pti.isEOSLabel() && iter.hasPrevious())
			{
				pti = iter.previous();
				prevCount++;
			}

			if (!pti.isEOSLabel())
			{
				tiList.add(pti);
			}
			else
			{
				// An EOS label with nothing before it ends the scan and leaves the remaining lag
				// slots to padding.
				break;
			}
		}

		// Pad with empty values if not enough "lag" tokens
		if (tiList.size() < lag)
		{
			int diff = lag - tiList.size();
			for (int i = 0; i < diff; i++)
			{
				// Padding tokens carry a null value and -1, so every instance has exactly lag +
				// lead context entries whatever its position.
				tiList.add(new Parser.TokenInfo(null, -1));
			}
		}
		// Tokens were collected walking backwards; reversing puts them in document order, and the
		// padding, added last, ends up in front.
		Collections.reverse(tiList);

		// Move back to the current token position

		for (int i = 0; i < prevCount; i++)
		{
			// Undo every previous() call, skipped EOS tokens included, so the cursor is back where
			// the caller left it.
			iter.next();
		}

		// Add tokens from next context
		int nextCount = 0, leadCount = 0;
		for (int i = 0; i < lead && iter.hasNext(); i++)
		{
			Parser.TokenInfo nti = iter.next();
			nextCount++;
			// Lead tokens skip EOS labels the same way, and nextCount counts every step for the
			// rewind below.
			while (nti.isEOSLabel() && iter.hasNext())
			{
				nti = iter.next();
				nextCount++;
			}

			if (!nti.isEOSLabel())
			{
				tiList.add(nti);
				leadCount++;
			}
			else
			{
				break;
			}
		}

		// Pad with empty values if not enough "lead" tokens

		if (leadCount < lead)
		{
			for (int i = 0; i < lead - leadCount; i++)
			{
				tiList.add(new Parser.TokenInfo(null, -1));
			}
		}

		// Step back to the current token position

		for (int i = 0; i < nextCount; i++)
		{
			// The caller's iteration depends on the cursor being restored; otherwise tokens would
			// be skipped or visited twice.
			iter.previous();
		}
		return tiList;

	}

	/**
	 * Train using SVM classifier (SVMLight or a tool that understands the
	 * SVMLight input format
	 *
	 * @param trainFile name of the training data file
	 * @param modelFile model file to be generated by this method
	 * @throws Exception
	 */
	@Override
	public void train(String trainFile, String modelFile) throws Exception
	{
		ClassifierParams cp = new ClassifierParams();
		// Training file, model file and the third value are passed as given; the third argument
		// reuses trainFile.
		cp.put(trainFile, modelFile, trainFile);
		// A polynomial kernel of degree 2 is used, which matches the 1, 2 arguments later used to
		// load the model for streaming.
		cp.putStr("kernel.type", "poly");
		cp.putInt("degree", 2);

		SVMLightWrapper svm = new SVMLightWrapper(cp);

		System.out.println("training classifier:" + trainFile);
		long startTime = System.currentTimeMillis();

		svm.learn();

		long diff = System.currentTimeMillis() - startTime;
		System.out.println("Elapsed training time (msecs):" + diff);

	}

	/**
	 * Find sentence boundaries by classifying the test instances in memory with
	 * a jsvmlight model loaded once from the classpath.
	 *
	 * @param content
	 * @param modelFile  SVM model resource in jsvmlight format
	 * @param showOutput if true, display detected boundaries
	 * @return the content with one detected sentence per line
	 * @throws Exception
	 */
	@Override
	public String findSentenceBoundariesStreaming(String content, String modelFile, boolean showOutput)
			throws Exception
	{
		List<DataInstance> testInstanceList = prepareTestingDataSet4Content(content);


		StringBuilder docBuffer = new StringBuilder(4096);

		InputStream in = null;

		// The model is loaded only on the first call and cached in the field; later calls ignore a
		// different modelFile.
		if (svmClassifier == null)
		{

			try
			{
				in = SVMSentenceBoundaryTrainer.class.getClassLoader().getResourceAsStream(modelFile);
				// getResourceAsStream returns null when the resource is missing from the
				// classpath.
				svmClassifier = new SVMClassifier(in, 1, 2);

			}
			finally
			{
				FileUtils.close(in);
			}

		}

		try
		{

			String testData = saveSVMData(testInstanceList);
			in = new ByteArrayInputStream(testData.getBytes("UTF-8"));

			// Expects one score per instance, in the same order as the serialized lines.
			List<Float> scores = svmClassifier.classifyStream(in, testInstanceList.size());


			int i = 0;
			StringBuilder buf = new StringBuilder();
			for (DataInstance inst : testInstanceList)
			{

				Float scoreValue = scores.get(i);

				Assertion.assertNotNull(scoreValue);
				// A score above zero marks the token as a sentence end and a newline follows it; a
				// score of exactly 0 counts as no boundary.
				if (scoreValue > 0.0f)
				{
					docBuffer.append(inst.getTok()).append("\n");
					buf.append(inst.getTok()).append(" <EOS>");

					if (showOutput)
					{
						System.out.println(buf.toString());
					}
					buf = new StringBuilder();
				}
				else
				{
					buf.append(inst.getTok()).append(' ');
					docBuffer.append(inst.getTok()).append(' ');
				}
				i++;
			}
		}
		finally
		{
			FileUtils.close(in);
		}
		return docBuffer.toString();
	}

	/**
	 * Find sentence boundaries in batch mode. Content is processed at once,
	 * instead of being streamed using a reader.
	 *
	 * @param content
	 * @param modelFile  SVM model file
	 * @param showOutput if true, display detected boundaries
	 * @return the content with one detected sentence per line
	 * @throws Exception
	 */
	@Override
	public String findSentenceBoundaries(String content, String modelFile, boolean showOutput)
			throws Exception
	{
		List<DataInstance> testInstanceList = prepareTestingDataSet4Content(content);


		StringBuilder docBuffer = new StringBuilder(4096);

		// Each call writes its test data to its own uniquely named temp file; it and the
		// predictions beside it are deleted after classification.
		File testFile = File.createTempFile("sbt_test", ".dat");

		Map<Integer, Float> map;
		try
		{
			saveSVMData(testFile.getCanonicalPath(), testInstanceList);

			ClassifierParams params = new ClassifierParams();
			params.put(testFile.getCanonicalPath(), modelFile, testFile.getCanonicalPath());
			SVMLightWrapper svm = new SVMLightWrapper(params);
			map = svm.classify();
		}
		finally
		{
			testFile.delete();
			new File(testFile.getPath().replaceFirst("\\.dat$", ".out")).delete();
		}


		int i = 0;
		StringBuilder buf = new StringBuilder();
		for (DataInstance inst : testInstanceList)
		{
			// Scores are keyed by instance index starting at 0; a missing key fails the assertion.
			Float scoreValue = map.get(i);
			Assertion.assertNotNull(scoreValue);
			if (scoreValue > 0.0f)
			{
				docBuffer.append(inst.getTok()).append("\n");
				buf.append(inst.getTok()).append(" <EOS>");

				if (showOutput)
				{
					System.out.println(buf.toString());
				}
				buf = new StringBuilder();
			}
			else
			{
				buf.append(inst.getTok()).append(' ');
				docBuffer.append(inst.getTok()).append(' ');
			}
			i++;
		}
		return docBuffer.toString();
	}

	/**
	 * Prepares testing data set for a given content (text). It assumes
	 * positive/negative instance prep has already been done and only the
	 * contextual information for a token ia set up.
	 *
	 * @param content text content for which boundary markers are to be set up
	 * @return list of data instances each representing a token
	 * @throws Exception in case of processing errors
	 */
	protected List<DataInstance> prepareTestingDataSet4Content(String content) throws Exception
	{
		List<DataInstance> testInstanceList = new ArrayList<DataInstance>();

		List<Parser.TokenInfo> taggedList = parser.parseContent(content);

		// Scan each tokens, prepare test "instances".

		ListIterator<Parser.TokenInfo> iter = taggedList.listIterator();
		while (iter.hasNext())
		{
			Parser.TokenInfo ti = iter.next();
			// Input content must carry no EOS labels, because every token becomes an unlabelled
			// instance (label 0).
			Assertion.assertTrue(!(ti.isEOSLabel()));
			List<Parser.TokenInfo> tiList = prepTrainingInstanceContext(iter, ti);
			DataInstance testInst = new DataInstance(tiList, 0, ti.tokValue);
			testInstanceList.add(testInst);
		}
		return testInstanceList;
	}


}

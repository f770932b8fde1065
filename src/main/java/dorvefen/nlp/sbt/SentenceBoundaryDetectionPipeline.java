package dorvefen.nlp.sbt;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.NLPFile;
import dorvefen.nlp.common.NLPFileTypes;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.common.index.TextInfo;
import dorvefen.nlp.common.services.pipeline.IPipelineable;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import commonlib.PropertyUtils;

import java.io.BufferedReader;
import java.io.File;
import java.util.List;
import java.util.Properties;

import org.jdom.Comment;

/**
 * Pipeline handler for detecting sentence boundaries within a text
 * <p/>
 *
 * Destination index.xml file is produced with sentence boundaries detected.
 * The Charset Encoding param applies to the source text file. The destination
 * file uses the same encoding, or Latin-1 when prepared for the BLLIP parser.
 *
 */
public class SentenceBoundaryDetectionPipeline implements IPipelineable
{
	private CharSetEncoding csEncoding;

	private boolean forBLLIPParser = false;

	/**
	 * CTOR
	 *
	 * @param csEncoding charset encoding for the processing
	 */
	public SentenceBoundaryDetectionPipeline(CharSetEncoding csEncoding)
	{
		this.csEncoding = csEncoding;
	}

	/**
	 * Detect sentence boundaries and save the info into an index xml file
	 *
	 * @param inNLPFile
	 * @param outNLPFile
	 * @throws Exception
	 */
	@Override
	public void handle(NLPFile inNLPFile, NLPFile outNLPFile) throws Exception
	{
		// Check consistency of nlp is of proper type
		Assertion.assertTrue((new File(inNLPFile.getPath())).exists());
		Assertion.assertTrue(outNLPFile.isOfType(NLPFileTypes.INDEX_XML_FILE));

		String outputIndexXmlFile = outNLPFile.getPath();

		// Default work directory, used only when no sbt.work.dir property is present.
		String workDir = FileUtils.adjustPath("${home}/dev/java/dorvefen/preprocess");

		// Create config object
		SentenceBoundaryDetector.Config config = new SentenceBoundaryDetector.Config(workDir);
		config.setSbtTrainingFile("${home}/dev/java/dorvefen/conf/sbt/train2.txt");

		Properties props = PropertyUtils.loadProperties("nlp.properties");

		if (props != null)
		{
			if (props.getProperty("sbt.work.dir") != null)
			{
				workDir = props.getProperty("sbt.work.dir");
				// A configured work directory rebuilds the config; the training file is set again
				// below.
				config = new SentenceBoundaryDetector.Config(workDir);
			}

			// Whenever the properties load, these setters run even for missing keys; an absent
			// sbt.training.file falls back to the default training file.
			config.setSbtTrainingFile(props.getProperty("sbt.training.file",
					"${home}/dev/java/dorvefen/conf/sbt/train2.txt"));
			config.setAbbrevListFile(props.getProperty("sbt.abbrev.list.file"));
			config.setLexiconMapFile(props.getProperty("sbt.lexicon.map.file"));
		}

		// Create sbt engine
		SentenceBoundaryDetector sbd = new SentenceBoundaryDetector(config,
				SentenceBoundaryClassifierFactory.SVM_CLASSIFIER, csEncoding);


		File file = new File(inNLPFile.getPath());
		// The file length in bytes is only a capacity hint; for multi-byte encodings it
		// overestimates the character count.
		StringBuilder sb = new StringBuilder((int) file.length());

		BufferedReader in = null;

		try
		{
			in = FileUtils.getBufferedReader(inNLPFile.getPath(), csEncoding);
			String line = null;

			while ((line = in.readLine()) != null)
			{
				// Lines are trimmed and blank lines dropped, and the rest are joined with single
				// spaces, so the original line breaks do not influence detection.
				line = line.trim();
				if (line.length() == 0)
				{
					continue;
				}
				sb.append(line).append(' ');

			}
		}
		finally
		{
			FileUtils.close(in);
		}

		String text = sb.toString();
		// Clear the reference so the builder can be collected while detection runs on the copied
		// text.
		sb = null;

		// Detect the sentences

		List<String> sentences = sbd.tagSentenceBoundaries(text);

		// Prepare index xml for the text

		FileInfo fi = new FileInfo(inNLPFile.getPath(), "", "");

		// The whole file is treated as a single doc with id 1.

		int docIdx = 1;
		DocumentInfo di = new DocumentInfo(docIdx);

		fi.appendDocument(di);

		// Sentence indices start at 0 within the single document, whose id is 1.
		int sentIdx = 0;

		for (String sentence : sentences)
		{
			SentenceInfo si = new SentenceInfo(docIdx, sentIdx,
					new TextInfo(sentence, sentIdx),
					new TextInfo("", sentIdx));
			di.addSentenceInfo(si, docIdx);
			sentIdx++;
		}
		System.out.println("saving results to file:" + outputIndexXmlFile);
		Comment comment = new Comment(GenUtils.prepCreatorComment(SentenceBoundaryDetectionPipeline.class.getName()));

		// Output for the BLLIP parser is always written in Latin-1, whatever the input encoding.
		if (forBLLIPParser)
		{
			fi.saveAsXML(outputIndexXmlFile, comment, CharSetEncoding.LATIN1);
		}
		else
		{
			fi.saveAsXML(outputIndexXmlFile, comment, csEncoding);
		}
	}

	public boolean isForBLLIPParser()
	{
		return forBLLIPParser;
	}

	public void setForBLLIPParser(boolean forBLLIPParser)
	{
		this.forBLLIPParser = forBLLIPParser;
	}
}

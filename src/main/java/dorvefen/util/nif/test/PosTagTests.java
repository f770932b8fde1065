package dorvefen.util.nif.test;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.util.FileUtils;

import edu.stanford.nlp.tagger.maxent.MaxentTagger;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import opennlp.tools.postag.POSModel;
import opennlp.tools.postag.POSTaggerME;

/**
 * Some experimental unit tests for the POS Tagging. First methods experiment
 * with the Stanford NLP maxent tagger. Second set of methods experiment with
 * the Open NLP Maxent Tagger.
 * 
 */
public class PosTagTests extends TestCase {

	private File idxXmlFile;

	/**
	 * Constructor
	 * 
	 * @param testName
	 *            the test name
	 */
	public PosTagTests(String testName) {
		super(testName);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see junit.framework.TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		// The index file is optional: without the test.idx.xml.file property, idxXmlFile stays
		// null and the tests only tag the built-in sentence or do nothing.
		Properties props = FileUtils.loadProperties("test.properties");
		String path = props.getProperty("test.idx.xml.file");
		if (path != null) {
			idxXmlFile = new File(path);
		}
		super.setUp();
	}

	/**
	 * Tags sentences with the Stanford NLP maxent tagger.
	 * 
	 * @throws Exception
	 */
	public void testPOSTagging() throws Exception {
		// The model path is loaded from the classpath or disk by the Stanford tagger, so the
		// tagger jar with its models must be present or this constructor throws.
		MaxentTagger tagger = new MaxentTagger(
				"edu/stanford/nlp/models/pos-tagger/wsj-bidirectional/wsj-0-18-bidirectional-distsim.tagger");
		String sentence = "Immunoreactions were visualized by using SuperSignal West Pico "
				+ "Chemiluminescent Substrate ( Thermo Fisher Scientific , Rockford , IL , USA ) .";
		String tagged = tagger.tagString(sentence);
		System.out.println(tagged);
		if (idxXmlFile != null) {
			FileInfo fi = new FileInfo(idxXmlFile.getAbsolutePath(),
					CharSetEncoding.UTF8);
			long start = System.currentTimeMillis();
			int count = 0;
			for (DocumentInfo di : fi.getDiList()) {
				for (SentenceInfo si : di.getSiList()) {
					sentence = si.getText().getText();
					tagged = tagger.tagString(sentence);
					System.out.println(tagged);
					count++;
				}
				// The 500-sentence cap is checked only after a whole document, so the count can
				// pass 500; a single long document is still tagged to its end.
				if (count >= 500)
					break;
			}
			long elapsed = System.currentTimeMillis() - start;
			System
					.out.println("Elapsed time (msecs):" + elapsed + " for "
							+ count + " sentences.");
			// If the index file holds no sentences, count stays 0 and the average prints as NaN
			// rather than failing.
			double avg = (double) elapsed / count;
			System.out.println("Avg per sentence (msecs):" + avg);
		}
	}

	/**
	 * Tags sentences with the Open NLP maxent tagger.
	 * 
	 * @throws Exception
	 */
	public void testOpenNLPPosTagging() throws Exception {
		InputStream in = null;
		POSModel model = null;
		try {
			in = this.getClass().getClassLoader().getResourceAsStream(
					"opennlp/models/en-pos-maxent.bin");
			model = new POSModel(in);
			POSTaggerME tagger = new POSTaggerME(model);
			String[] tags = null;
			if (idxXmlFile != null) {
				FileInfo fi = new FileInfo(idxXmlFile.getAbsolutePath(),
						CharSetEncoding.UTF8);
				long start = System.currentTimeMillis();
				int count = 0;
				for (DocumentInfo di : fi.getDiList()) {
					for (SentenceInfo si : di.getSiList()) {
						String sentence = si.getText().getText();
						// Tokens come from a plain whitespace split, so punctuation must already
						// be space-separated in the indexed text, as in the sample sentence above.
						String toks[] = sentence.split("\\s+");
						tags = tagger.tag(toks);
						System.out.println(prepSentence(toks, tags));
						count++;
					}
					if (count >= 500)
						break;
				}
				long elapsed = System.currentTimeMillis() - start;
				System.out.println("Elapsed time (msecs):" + elapsed + " for "
						+ count + " sentences.");
				double avg = (double) elapsed / count;
				System.out.println("Avg per sentence (msecs):" + avg);
			}
		} finally {
			FileUtils.close(in);
		}
	}

	/**
	 * prep sentence ( token1_tag1 token2_tag2 ...)
	 * 
	 * @param toks
	 *            array of tokens
	 * @param tags
	 *            array of tags
	 * @return string containing token-tag pairs
	 */
	public static String prepSentence(String[] toks, String[] tags) {
		StringBuilder sb = new StringBuilder(200);
		// Assumes tags has at least as many entries as toks; a shorter tags array throws
		// ArrayIndexOutOfBoundsException. Example: toks {"a","b"}, tags {"DT","NN"} gives "a_DT
		// b_NN".
		for (int i = 0; i < toks.length; i++) {
			sb.append(toks[i]).append('_').append(tags[i]).append(' ');
		}
		return sb.toString().trim();
	}

	/**
	 * Compose the test suite.
	 * 
	 * @return
	 */
	public static TestSuite suite() {
		TestSuite suite = new TestSuite();
		// Only the OpenNLP test runs from main; the Stanford test runs only when the class is
		// executed as a whole by a JUnit runner.
		suite.addTest(new PosTagTests("testOpenNLPPosTagging"));
		return suite;
	}

	/**
	 * The main method.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		TestRunner.run(suite());
	}

}

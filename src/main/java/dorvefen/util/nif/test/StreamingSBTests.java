/*
 * Runs JUnit 3 timing and smoke tests of the streaming sentence boundary detector, printing
 * results instead of asserting them. setUp reads an optional index XML path from test.properties,
 * and testSBT skips its work when that path is absent. testSBT joins each indexed document's
 * sentence texts, splits them again with the detector, and prints the index sentence count beside
 * the detected count. The suite that main runs holds only testSBTFromText.
 */
package dorvefen.util.nif.test;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.sbt.SentenceBoundaryDetector;
import dorvefen.util.FileUtils;

import java.io.File;
import java.util.List;
import java.util.Properties;

import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

/**
 * Some unit tests for sentence boundary detection.
 * 
 * */
public class StreamingSBTests extends TestCase {

	/**
	 * Stays null when test.idx.xml.file is missing from test.properties, which makes testSBT print
	 * nothing.
	 */
	private File idxXmlFile;

	/**
	 * Constructor
	 * 
	 * @param testName
	 *            the test name
	 */
	public StreamingSBTests(String testName) {
		super(testName);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see junit.framework.TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		Properties props = FileUtils.loadProperties("test.properties");
		String path = props.getProperty("test.idx.xml.file");
		if (path != null) {
			idxXmlFile = new File(path);
		}
		super.setUp();
	}

	/**
	 * Tag some text
	 * 
	 * @throws Exception
	 */
	public void testSBTFromText() throws Exception {
		CharSetEncoding csEncoding = CharSetEncoding.UTF8;
		SentenceBoundaryDetector.Config config = new SentenceBoundaryDetector.Config();
		SentenceBoundaryDetector sbd = new SentenceBoundaryDetector(config,
				2, csEncoding);
		String textFile = "/tmp/Theory_Biosci_2013_Mar_5_132_181-194.txt";
		textFile = "/tmp/Angiogenesis_2011_Sep_1_14(3)_381-392.txt";
		String text = FileUtils.loadAsString(textFile, csEncoding);
		// The loaded file text is replaced, so detection runs only on this short literal string.
		text = "kern-0.1em/\\kern-0.15em ";
		List<String> sentences = sbd.tagSentenceBoundariesStreaming(text, true);
		System.out.println("# of sentences:" + sentences.size());
	}

	/**
	 * Tag some files
	 * 
	 * @throws Exception
	 */
	public void testSBT() throws Exception {
		CharSetEncoding csEncoding = CharSetEncoding.UTF8;
		SentenceBoundaryDetector.Config config = new SentenceBoundaryDetector.Config();
		SentenceBoundaryDetector sbd = new SentenceBoundaryDetector(config,
				2, csEncoding);
		if (idxXmlFile != null) {
			FileInfo fi = new FileInfo(idxXmlFile.getAbsolutePath(),
					CharSetEncoding.UTF8);
			long start = System.currentTimeMillis();
			int count = 0;
			int sentCount = 0;
			int sc = 0;
			StringBuilder sb = new StringBuilder(4096);
			for (DocumentInfo di : fi.getDiList()) {
				// Clearing the builder for each document keeps one document's text from leaking
				// into the next.
				sb.setLength(0);
				for (SentenceInfo si : di.getSiList()) {
					// Texts are joined with no separator, so the detector must find boundaries
					// without added whitespace.
					sb.append(si.getText().getText());
					sentCount++;
				}
				String text = sb.toString();
				List<String> sentences = sbd.tagSentenceBoundariesStreaming(
						text, false);
				// sc sums detected sentences, while sentCount sums index sentences; comparing the
				// two printed values shows how far they agree.
				sc += sentences.size();
				count++;
			}
			long elapsed = System.currentTimeMillis() - start;
			System.out.println("Elapsed time (msecs):" + elapsed + " for "
					+ count + " docs.");
			// With zero documents this is elapsed divided by 0.0, which prints NaN or Infinity
			// rather than throwing.
			double avg = (double) elapsed / count;
			System.out.println("Avg per doc (msecs):" + avg
					+ " avg # sentences per doc:" + (double) sentCount / count);
			System.out.println("sc:" + sc);

		}
	}

	/**
	 * Compose the test suite.
	 * 
	 * @return
	 */
	public static TestSuite suite() {
		TestSuite suite = new TestSuite();
		suite.addTest(new StreamingSBTests("testSBTFromText"));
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

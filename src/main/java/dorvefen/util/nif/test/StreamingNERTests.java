package dorvefen.util.nif.test;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.nif.ner.NERConfig;
import dorvefen.util.nif.ner.NIFStreamingNER;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import opennlp.tools.chunker.ChunkerME;
import opennlp.tools.chunker.ChunkerModel;
import opennlp.tools.postag.POSModel;
import opennlp.tools.postag.POSTaggerME;

/**
 * Unit tests for streaming named entity recognition.
 * 
 */
public class StreamingNERTests extends TestCase {

	private File idxXmlFile;

	/**
	 * Constructor
	 * 
	 * @param testName
	 *            the test name
	 */
	public StreamingNERTests(String testName) {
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
	 * POS tags and chunks sentences with Open NLP, then tags named entities.
	 * 
	 * @throws Exception
	 */
	public void testStreamingNER() throws Exception {
		InputStream pin = null;
		InputStream cin = null;
		POSModel model = null;
		ChunkerModel chunkerModel = null;
		NERConfig config = new NERConfig();
		config.setTagMode(NERConfig.TagMode.ALL);
		String caseNo = "case1";
		config.setCaseNo(caseNo);

		NIFStreamingNER nerTagger = new NIFStreamingNER(config);
		try {
			// Initialization failures are printed and swallowed, so the test goes on with a tagger
			// that may not be usable and fails later in tagNamedEntities.
			nerTagger.initialize();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		try {
			pin = this.getClass().getClassLoader().getResourceAsStream(
					"opennlp/models/en-pos-maxent.bin");
			// Both models come from the classpath; if one is missing, the stream is null and the
			// model constructor fails, while finally still closes whichever stream was opened.
			cin = this.getClass().getClassLoader().getResourceAsStream(
					"opennlp/models/en-chunker.bin");

			model = new POSModel(pin);
			chunkerModel = new ChunkerModel(cin);
			POSTaggerME tagger = new POSTaggerME(model);
			ChunkerME chunker = new ChunkerME(chunkerModel);
			String[] tags = null;
			if (idxXmlFile != null) {
				FileInfo fi = new FileInfo(idxXmlFile.getAbsolutePath(),
						CharSetEncoding.UTF8);
				long start = System.currentTimeMillis();
				int count = 0;
				for (DocumentInfo di : fi.getDiList()) {
					for (SentenceInfo si : di.getSiList()) {
						String sentence = si.getText().getText();
						String toks[] = sentence.split("\\s+");
						tags = tagger.tag(toks);
						// Chunking needs the POS tags from the step before, and the NER tagger
						// needs tokens, POS tags and chunk tags together, so these three steps
						// must keep this order.
						String[] ctags = chunker.chunk(toks, tags);
						String[] iobTags = nerTagger.tagNamedEntities(toks,
								tags, ctags);
						// Only sentences with at least one entity are printed, but every sentence
						// is counted for timing.
						if (hasNamedEntities(iobTags)) {
							System.out.println(GenUtils.formatText(
									toIOBSentence(toks, iobTags), 100));
							System.out.println();
						}
						count++;
					}
					// The cap is checked after a whole document, so count can go past 500.
					if (count >= 500)
						break;
				}
				long elapsed = System.currentTimeMillis() - start;
				System.out.println("Elapsed time (msecs):" + elapsed + " for "
						+ count + " sentences.");
				// With no sentences, count is 0 and the average prints as NaN.
				double avg = (double) elapsed / count;
				System.out.println("Avg per sentence (msecs):" + avg);
			}
		} finally {
			FileUtils.close(pin);
			FileUtils.close(cin);
		}
	}

	/**
	 * prep toks and iobTags as sentence ( tok1|iobtag1 tok2|iobtag2 ...)
	 * 
	 * @param toks
	 *            array of tokens
	 * @param iobTags
	 *            array of iob named entity tags
	 * @return string containing token-iobtag pairs
	 */
	public static String toIOBSentence(String[] toks, String[] iobTags) {
		StringBuilder sb = new StringBuilder(256);
		// iobTags must be at least as long as toks. Example: toks {"IL","USA"}, iobTags
		// {"B-LOC","B-LOC"} gives "IL|B-LOC USA|B-LOC".
		for (int i = 0; i < toks.length; i++) {
			sb.append(toks[i]).append('|').append(iobTags[i]).append(' ');
		}
		return sb.toString().trim();
	}

	/**
	 * If iob tags has any named entities other than 'O', returns true. Returns
	 * false otherwise.
	 * 
	 * @param iobTags
	 *            a series of iob tags representing named entity tags.
	 * @return true if at least one named entity pattern is found, false
	 *         otherwise.
	 */
	public static boolean hasNamedEntities(String[] iobTags) {
		boolean found = false;
		for (String tag : iobTags) {
			// Any tag other than exactly "O" counts as an entity; an empty array returns false,
			// and a null element throws NullPointerException.
			if (!tag.equals("O")) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Compose the test suite.
	 * 
	 * @return
	 */
	public static TestSuite suite() {
		TestSuite suite = new TestSuite();
		suite.addTest(new StreamingNERTests("testStreamingNER"));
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

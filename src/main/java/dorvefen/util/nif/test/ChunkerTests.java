/*
 * Exercises OpenNLP part-of-speech tagging and chunking on sentences from an index XML file whose
 * path comes from test.properties. setUp reads the path. Each test loads the maxent POS and
 * chunker models from the classpath, splits each sentence on whitespace, tags, chunks and prints
 * the result, then prints total and average time. testChunking prints token_chunkTag pairs, and
 * testChunking2IOBForTagging prints word:{POS,NPC} tokens that mark noun-phrase members. When the
 * property is missing, both tests only load the models.
 */
package dorvefen.util.nif.test;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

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

public class ChunkerTests extends TestCase {
	/**
	 * Null when test.properties has no test.idx.xml.file entry; the tests then skip sentence
	 * processing.
	 */
	private File idxXmlFile;
	
	public ChunkerTests(String testName) {
		super(testName);
	}
	
	@Override
	protected void setUp() throws Exception {
		Properties props = FileUtils.loadProperties("test.properties");
		String path = props.getProperty("test.idx.xml.file");
		if (path != null)
			idxXmlFile = new File(path);
		super.setUp();
	}

	public void testChunking() throws Exception {
		// Create a Model
		InputStream pin = null;
		InputStream cin = null;
		POSModel model = null;
		ChunkerModel cmodel = null;
		try {
			// getResourceAsStream returns null when the model is not on the classpath.
			pin = getClass().getClassLoader().getResourceAsStream(
					"opennlp/models/en-pos-maxent.bin");
			cin = getClass().getClassLoader().getResourceAsStream(
					"opennlp/models/en-chunker.bin");
			model = new POSModel(pin);
			cmodel = new ChunkerModel(cin);
			// Create the Tagger
			POSTaggerME tagger = new POSTaggerME(model);
			ChunkerME chunker = new ChunkerME(cmodel);
			String[] tags = null;
			if (idxXmlFile != null) {
				FileInfo fi = new FileInfo(idxXmlFile.getAbsolutePath(), CharSetEncoding.UTF8);
				long start = System.currentTimeMillis();
				String[] ctags;
				int count = 0;
				for (DocumentInfo di : fi.getDiList()) {
					for (SentenceInfo si : di.getSiList()) {
						String sentence = si.getText().getText();
						// Whitespace splitting keeps toks, tags and ctags aligned index by index.
						String[] toks = sentence.split("\\s+");
						tags = tagger.tag(toks);
						ctags = chunker.chunk(toks, tags);
						// prepSentence is given the chunk tags here, not the POS tags.
						System.out.println(GenUtils.formatText(prepSentence(toks, ctags), 100));
						count++;
					}
					// The limit is checked only between documents, so the count can pass ten: a
					// first document of 25 sentences has all 25 processed.
					if (count >= 10)
						break;
				}
				long elapsed = System.currentTimeMillis() - start;
				System.out.println("Elapsed time (msecs):" + elapsed + " for "
						+ count + " sentences.");
				// If no sentence was processed, count is 0 and avg is NaN or Infinity rather than
				// an exception.
				double avg = (double) elapsed / (double) count;
				System.out.println("Avg per sentence (msecs):" + avg);
			}
		} finally {
			FileUtils.close(pin);
			FileUtils.close(cin);
		}
	}

	public void testChunking2IOBForTagging() throws Exception {
		// Create a Model
		InputStream pin = null;
		InputStream cin = null;
		POSModel model = null;
		ChunkerModel cmodel = null;
		try {
			pin = getClass().getClassLoader().getResourceAsStream(
					"opennlp/models/en-pos-maxent.bin");
			cin = getClass().getClassLoader().getResourceAsStream(
					"opennlp/models/en-chunker.bin");
			model = new POSModel(pin);
			cmodel = new ChunkerModel(cin);
			// Create the Tagger
			POSTaggerME tagger = new POSTaggerME(model);
			ChunkerME chunker = new ChunkerME(cmodel);
			String[] tags = null;
			if (idxXmlFile != null) {
				FileInfo fi = new FileInfo(idxXmlFile.getAbsolutePath(), CharSetEncoding.UTF8);
				long start = System.currentTimeMillis();
				String[] ctags;
				int count = 0;
				for (DocumentInfo di : fi.getDiList()) {
					for (SentenceInfo si : di.getSiList()) {
						String sentence = si.getText().getText();
						String[] toks = sentence.split("\\s+");
						tags = tagger.tag(toks);
						ctags = chunker.chunk(toks, tags);
						StringBuilder sb = new StringBuilder(200);
						for (int i = 0; i < toks.length; i++) {
							String iobTok = addNPC(toks[i], tags[i], ctags[i]);
							sb.append(iobTok).append(' ');
						}
						String iobSentence = sb.toString().trim();
						System.out.println(GenUtils.formatText(iobSentence, 100));
						count++;
					}
					if (count >= 10)
						break;
				}
				long elapsed = System.currentTimeMillis() - start;
				System.out.println("Elapsed time (msecs):" + elapsed + " for "
						+ count + " sentences.");
				double avg = (double) elapsed / (double) count;
				System.out.println("Avg per sentence (msecs):" + avg);
			}
		} finally {
			FileUtils.close(pin);
			FileUtils.close(cin);
		}
	}
	
	/**
	 * Joins each token to its tag as token_tag, separated by single spaces. tags must be at least
	 * as long as toks. For example, ["IL-6","antibody"] with ["B-NP","I-NP"] gives "IL-6_B-NP
	 * antibody_I-NP".
	 */
	public static String prepSentence(String[] toks, String[] tags) {
		StringBuilder sb = new StringBuilder(200);
		for (int i=0; i<toks.length; i++)
			sb.append(toks[i]).append('_').append(tags[i]).append(' ');
		return sb.toString().trim();
	}
	
	/**
	 * Formats a token as word:{POS} and adds ",NPC" when the chunk tag is B-NP or I-NP. For
	 * example, ("cells","NNS","I-NP") gives "cells:{NNS,NPC}" and ("was","VBD","B-VP") gives
	 * "was:{VBD}". chunkTag must not be null.
	 */
	public static String addNPC(String word, String posTag, String chunkTag) {
		StringBuilder buf = new StringBuilder();
		buf.append(word).append(":").append('{').append(posTag);
		if (chunkTag.equals("B-NP") || chunkTag.equals("I-NP")) 
			buf.append(',').append("NPC");
		buf.append('}');
		return buf.toString();
	}
	
	 /** Builds test suite
     *  @return a test suite
     */
    public static TestSuite suite() {
            TestSuite suite = new TestSuite();
            suite.addTest(new ChunkerTests("testChunking2IOBForTagging"));
            return suite;
    }
    
	public static void main(String[] args) {
		junit.textui.TestRunner.run(suite());
	}
}

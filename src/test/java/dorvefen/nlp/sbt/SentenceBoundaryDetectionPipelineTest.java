/*
 * Checks SentenceBoundaryDetectionPipeline end to end. A detector is trained into the default work
 * directory under a temporary user.home, a text file is run through the pipeline into an index XML
 * file, and that index is read back. setUp and tearDown swap user.home in and out around each
 * test, so the model and the copied config land only in the temporary home.
 */
package dorvefen.nlp.sbt;

import static org.junit.Assert.assertEquals;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.NLPFile;
import dorvefen.nlp.common.NLPFileTypes;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.SentenceInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Needs svm_learn and svm_classify (the stand-ins in stubs/bin) on the PATH.
 */
public class SentenceBoundaryDetectionPipelineTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The user.home from before the test, restored in tearDown.
	 */
	String userHome;

	@Before
	public void setUp() throws Exception {
		userHome = System.getProperty("user.home");
		SentenceBoundaryDetectorTest.prepHome(tmp.newFolder("home"));
	}

	@After
	public void tearDown() {
		System.setProperty("user.home", userHome);
	}

	@Test
	public void textFileBecomesAnIndexWithOneSentenceEach() throws Exception {
		// the pipeline reads the model of the default work directory, trained beforehand
		SentenceBoundaryDetectorTest.trainedDetector(null, 2);
		// The text written here holds the same four sentences as SENTENCES in
		// SentenceBoundaryDetectorTest, only wrapped differently over lines.
		File in = tmp.newFile("abstract.txt");
		// line breaks inside a sentence and blank lines do not matter
		Files.write(in.toPath(), Arrays.asList("Dr. Smith gave the rats 3.5 mg of the drug. Several drugs,",
				"  e.g. clozapine, were tested in 2009.", "", "What was the effect? Results are shown in Fig. 4",
				"and were confirmed by Dr. Evans."), StandardCharsets.UTF_8);
		File out = new File(tmp.getRoot(), "abstract_index.xml");

		new SentenceBoundaryDetectionPipeline(CharSetEncoding.UTF8).handle(new NLPFile(in.getPath(),
				NLPFileTypes.TEXT_FILE), NLPFile.createIndexXmlFile(out.getPath()));

		List<DocumentInfo> docs = new FileInfo(out.getPath(), CharSetEncoding.UTF8).getDiList();
		assertEquals(1, docs.size());
		// Documents are numbered from 1, while the sentences below are numbered from 0; each
		// sentence index is checked against the list size before it is added.
		assertEquals(1, docs.get(0).getDocIdx());
		List<String> texts = new ArrayList<String>();
		for (SentenceInfo si : docs.get(0).getSiList()) {
			assertEquals(texts.size(), si.getSentIdx());
			texts.add(si.getText().getText());
		}
		// Equality with SENTENCES shows that the line breaks were joined back with single spaces
		// and that no sentence was cut at an abbreviation.
		assertEquals(SentenceBoundaryDetectorTest.SENTENCES, texts);
	}
}

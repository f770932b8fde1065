/*
 * Runs the named entity jobs from their main methods under a temporary home built once per class.
 * trainWithBuilder redirects user.home, links the working directory's conf folder into
 * dev/java/dorvefen and dev/java/qametasearch, copies the /ner index resource into the home and
 * runs the builder in train-test mode, leaving a model and tagged files in work. Later tests read
 * those outputs or copy the work folder before running another mode, and most place their inputs
 * at the fixed paths under dv that each job reads, then check the written files by substring, line
 * count or entity count.
 */
package dorvefen.nlp.ner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.NLPFile;
import dorvefen.nlp.coreference.NERUtils;
import dorvefen.nlp.fn.xml.SentenceElementIterator;
import dorvefen.nlp.ie.pipeline.ner.NERConfig;
import dorvefen.nlp.ie.pipeline.ner.NamedEntityRecognizer;
import dorvefen.util.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.jdom.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The NER jobs, run from their starts under a temporary home: SchizoNERBuilder (train-test
 * pipeline, which trains the CRF model the other jobs tag with), NERUtils, NamedEntityRecognizer,
 * NERClassificationResultManager, NonRecursiveNPTagger, Preprocessor and UMLSSTHelper.
 */
public class NERJobsTest {
	static String oldHome;
	/**
	 * dv is the temporary home's dev/java/dorvefen; work holds the builder's outputs shared by all
	 * tests; index is the copied index that stripNEs and the test-mode tests read.
	 */
	static Path home, dv, work, index;

	@BeforeClass
	public static void trainWithBuilder() throws Exception {
		oldHome = System.getProperty("user.home");
		home = Files.createTempDirectory("nerhome");
		System.setProperty("user.home", home.toString());
		dv = home.resolve("dev/java/dorvefen");
		// the checkout's conf as ~/dev/java/{dorvefen,qametasearch}/conf
		Files.createDirectories(dv);
		Files.createSymbolicLink(dv.resolve("conf"), Paths.get("conf").toAbsolutePath());
		Files.createDirectories(home.resolve("dev/java/qametasearch"));
		Files.createSymbolicLink(home.resolve("dev/java/qametasearch/conf"), Paths.get("conf").toAbsolutePath());
		index = home.resolve("ner_index.xml");
		// No replace option is needed because the temporary home is new on every run.
		Files.copy(Paths.get(NERJobsTest.class.getResource("/ner/ner_index.xml").toURI()), index);
		work = home.resolve("work");
		// train-test mode trains training.crf in work and tags with it, leaving the model, tagged
		// IOB, corpus_pos.iob and an HTML report there.
		SchizoNERBuilder.main(new String[] { "default", work.toString(), index.toString(), "train-test" });
	}

	@AfterClass
	public static void restoreHome() {
		System.setProperty("user.home", oldHome);
	}

	@Test
	public void builderTrainsTagsAndReports() throws Exception {
		assertTrue(work.resolve("training.crf").toFile().isFile());
		// Tagging gives 36 lines in test_tagged.iob.
		assertEquals(36, FileUtils.readLines(work.resolve("test_tagged.iob").toString(), true,
				CharSetEncoding.UTF8).length);
		String html = new String(Files.readAllBytes(work.resolve("crfner_results.html")), "UTF-8");
		// The report counts 81 entities, all correct, with no false positives or negatives.
		assertTrue(html, html.contains("Num Correct: 81.0 # of NEs:81.0 # FP: 0.0 # FN: 0.0"));
	}

	@Test
	public void builderTestModeTagsTheGivenIndex() throws Exception {
		// a new index (the third document only), tagged in a copy of the trained work dir
		Path w = Files.createDirectories(home.resolve("work_test"));
		// Copying into a fresh folder lets test mode overwrite its outputs without touching work,
		// which other tests read in whatever order JUnit runs them.
		for (File f : work.toFile().listFiles()) {
			Files.copy(f.toPath(), w.resolve(f.getName()));
		}
		Path idx = home.resolve("doc3_index.xml");
		// Latin-1 maps each byte to one char, so reading and writing with it passes every byte
		// through unchanged whatever the file holds.
		String xml = new String(Files.readAllBytes(index), "ISO-8859-1");
		// (?s) lets . cross newlines and .* is greedy, so everything from document 1 up to the
		// last document 3 tag is cut and $1 puts that tag back: only document 3 and what follows
		// remain.
		Files.write(idx, xml.replaceAll("(?s)<document idx=\"1\">.*(<document idx=\"3\">)", "$1").getBytes("ISO-8859-1"));
		SchizoNERBuilder.main(new String[] { "default", w.toString(), idx.toString(), "test" });
		String[] tagged = FileUtils.readLines(w.resolve("test_tagged.iob").toString(), true, CharSetEncoding.UTF8);
		// The single remaining document tags into 12 lines, the first starting with a drug.
		assertEquals(12, tagged.length);
		assertTrue(tagged[0], tagged[0].startsWith("Olanzapine|B-DRUG reduces|O"));
	}

	@Test
	public void builderTestModeKeepsUtf8Text() throws Exception {
		// the index with a non-ASCII word, tagged in a copy of the trained work dir: every
		// sentence of the gold and tagged files still pairs up in the report
		Path w = Files.createDirectories(home.resolve("work_utf8"));
		for (File f : work.toFile().listFiles()) {
			Files.copy(f.toPath(), w.resolve(f.getName()));
		}
		Path idx = home.resolve("utf8_index.xml");
		String xml = new String(Files.readAllBytes(index), "ISO-8859-1");
		// Every ISO-8859-1 text in the file, such as its encoding declaration, becomes UTF-8, and
		// the file is written as UTF-8 bytes, so the declared encoding matches the bytes holding
		// the accented name.
		Files.write(idx, xml.replace("ISO-8859-1", "UTF-8").replace("Haloperidol", "H\u00e4l\u00f6peridol")
				.getBytes("UTF-8"));
		SchizoNERBuilder.main(new String[] { "default", w.toString(), idx.toString(), "test" });
		String html = new String(Files.readAllBytes(w.resolve("crfner_results.html")), "UTF-8");
		// The report still counts all 81 gold entities, so gold and tagged sentences still pair up
		// with the accented word present.
		assertTrue(html, html.contains("# of NEs:81.0"));
	}

	/**
	 * Writes a copy of the index without its entities under the given name in the temporary home
	 * and returns its path.
	 */
	static Path stripNEs(String name) throws Exception {
		Path in = home.resolve(name);
		String xml = new String(Files.readAllBytes(index), "ISO-8859-1");
		// (?m) makes ^ match at each line start; a line holding only one self-closing ne element
		// and its newline is removed, and a line ending in \r\n is left as it is.
		Files.write(in, xml.replaceAll("(?m)^\\s*<ne [^>]*/>\\n", "").getBytes("ISO-8859-1"));
		return in;
	}

	static int countNEs(Path p) throws Exception {
		String xml = new String(Files.readAllBytes(p), "ISO-8859-1");
		// Splitting with limit -1 gives one piece more than there are matches: a text with two ne
		// elements gives 3 pieces, so 2; the trailing space keeps longer tag names from counting.
		return xml.split("<ne ", -1).length - 1;
	}

	@Test
	public void nerUtilsCliTagsIndex() throws Exception {
		Path in = stripNEs("plain1.xml");
		Path out = home.resolve("out1.xml");
		String model = work.resolve("training.crf").toString();
		// The same trained model is passed as both the -crf and the -bio model.
		NERUtils.main(new String[] { "-i", in.toString(), "-o", out.toString(), "-crf", model, "-bio", model });
		// The input is left without entities, so the tags only reach the output file.
		assertEquals(0, countNEs(in));
		assertEquals(81, countNEs(out));
		assertTrue(new String(Files.readAllBytes(out), "ISO-8859-1").contains(
				"<ne start=\"0\" end=\"11\" type=\"drug\""));
	}

	@Test
	public void namedEntityRecognizerOverwritesWithBackup() throws Exception {
		Path in = stripNEs("plain2.xml");
		NERConfig config = new NERConfig();
		config.setCrfModelFile(work.resolve("training.crf").toString());
		config.setBioCrfModelFile(work.resolve("training.crf").toString());
		// Input and output name the same file; the job keeps the earlier content as a .bak beside
		// it.
		new NamedEntityRecognizer(config, CharSetEncoding.LATIN1).handle(
				NLPFile.createIndexXmlFile(in.toString()), NLPFile.createIndexXmlFile(in.toString()));
		assertEquals(0, countNEs(Paths.get(in + ".bak")));
		assertEquals(81, countNEs(in));
	}

	@Test
	public void resultManagerMainReportsPRF() throws Exception {
		// NERClassificationResultManager reads its gold and tagged files from this fixed folder
		// and writes ner_result.html to dv.
		Path ner = dv.resolve("srl/corpus/schizophrenia/ner");
		Files.createDirectories(ner);
		// The gold holds four entities: two drugs, Haloperidol and olanzapine, and two diseases,
		// schizophrenia and mania.
		String gold = "Haloperidol|B-DRUG reduces|O symptoms|O in|O patients|O with|O schizophrenia|B-DISEASE .|O\n"
				+ "The|O risk|O of|O mania|B-DISEASE was|O lower|O with|O olanzapine|B-DRUG .|O\n";
		Files.write(ner.resolve("test_gold.iob"), gold.getBytes("ISO-8859-1"));
		// The tagged copy drops Haloperidol (one false negative) and tags risk as a disease (one
		// false positive), leaving 3 of 4 correct.
		Files.write(ner.resolve("user_test_tagged2.iob"),
				gold.replace("Haloperidol|B-DRUG", "Haloperidol|O").replace("risk|O", "risk|B-DISEASE")
						.getBytes("ISO-8859-1"));
		NERClassificationResultManager.main(new String[0]);
		String html = new String(Files.readAllBytes(dv.resolve("ner_result.html")), "ISO-8859-1");
		assertTrue(html, html.contains("Num Correct: 3.0 # of NEs:4.0 # FP: 1.0 # FN: 1.0"));
		// For drug, the only predicted drug, olanzapine, is right, giving 1.0, while one of the
		// two gold drugs is found, giving 0.5.
		assertTrue(html, html.contains("<tr><td>drug</td><td>1.0</td><td>0.5</td>"));
		assertTrue(html, html.contains("background-color: #00ffff"));
	}

	@Test
	public void nonRecursiveNPTaggerMainMarksNPChunks() throws Exception {
		Path sz = dv.resolve("srl/corpus/schizophrenia");
		Files.createDirectories(sz.resolve("new_index"));
		Files.createDirectories(sz.resolve("ner/ner-bio_train1"));
		Files.copy(index, sz.resolve("new_index/doc_1_index_ne.xml"), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(work.resolve("corpus_pos.iob"), sz.resolve("ner/ner-bio_train1/corpus_pos.iob"),
				StandardCopyOption.REPLACE_EXISTING);
		// NonRecursiveNPTagger reads the index and corpus_pos.iob from the folders just filled and
		// writes corpus_pos_npc_test.iob beside the latter.
		NonRecursiveNPTagger.main(new String[0]);
		String[] lines = FileUtils.readLines(sz.resolve("ner/ner-bio_train1/corpus_pos_npc_test.iob").toString(),
				true, CharSetEncoding.LATIN1);
		assertEquals(36, lines.length);
		// Each token is written as word|label:{POS} with NPC added inside a noun chunk, so six
		// gets NPC and received does not.
		assertTrue(lines[1], lines[1].contains("six|O:{CD,NPC}") && lines[1].contains("received|O:{VBD} "));
	}

	@Test
	public void preprocessorMainTagsAgesAssessmentsDosagesAndDrugs() throws Exception {
		Path sz = dv.resolve("srl/corpus/schizophrenia");
		Files.createDirectories(sz.resolve("index"));
		Files.createDirectories(sz.resolve("ner/v2"));
		Files.copy(index, sz.resolve("index/doc_1_index_updated.xml"), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(Paths.get(getClass().getResource("/ner/preprocessor_pos_npc.iob").toURI()),
				sz.resolve("ner/v2/corpus_pos_npc.iob"), StandardCopyOption.REPLACE_EXISTING);
		// Preprocessor reads the updated index and ner/v2/corpus_pos_npc.iob and writes
		// ner/doc_1_pos_npc.iob with the pattern-based tags.
		Preprocessor.main(new String[0]);
		String[] lines = FileUtils.readLines(sz.resolve("ner/doc_1_pos_npc.iob").toString(), true,
				CharSetEncoding.LATIN1);
		assertTrue(lines[0], lines[0].contains("aged|B-AGE:{VBN} 18|I-AGE:{CD}"));
		assertTrue(lines[0], lines[0].contains("haloperidol|B-DRUG:{NN,NPC}"));
		assertTrue(lines[2], lines[2].contains("Stroop|B-ASSESSMENT:{NNP,NPC} test|I-ASSESSMENT:{NN,NPC}"));
		assertTrue(lines[3], lines[3].contains("5-10|B-DOSAGE:{CD,NPC} mg/day|I-DOSAGE:{NN,NPC}"));

		// a type with no patterns of its own (7) is passed over
		Path out = sz.resolve("ner/other_pos_npc.iob");
		// With type 7 passed over, the run still writes tagged lines for the list, so one type
		// without patterns does not stop the others.
		new Preprocessor().extractNamedEntities(sz.resolve("ner/v2/corpus_pos_npc.iob").toString(), new int[] { 7, 8 },
				false, out.toString());
		lines = FileUtils.readLines(out.toString(), true, CharSetEncoding.LATIN1);
		assertTrue(lines[0], lines[0].contains("aged|B-AGE:{VBN} 18|I-AGE:{CD}"));
	}

	@Test
	public void preprocessorTagsLocationsOfChunkedNounPhrases() throws Exception {
		// fnTBL base NP output (word, POS, I/O label); both sentences end inside a noun phrase,
		// and the last has no blank line after it
		Path chunks = home.resolve("loc_chunks.res");
		// Boston starts at char 14 of Patients from Boston and ends at 20, 14 plus its 6 letters;
		// London spans 17 to 23 of Patients visited London.
		Files.write(chunks, ("Patients NNS I\nfrom IN O\nBoston NNP I\n\n"
				+ "Patients NNS I\nvisited VBD O\nLondon NNP I\n").getBytes("ISO-8859-1"));
		// A minimal index tree, index/file/document/sentence/text, for the sentence iterator to
		// walk.
		Element doc = new Element("document");
		for (String text : new String[] { "Patients from Boston", "Patients visited London" }) {
			doc.addContent(new Element("sentence").addContent(new Element("text").setText(text)));
		}
		Element root = new Element("index").addContent(new Element("file").addContent(doc));
		// extractLocations adds ne children with character offsets to each sentence the iterator
		// yields, pairing chunk sentences with index sentences in order.
		new Preprocessor().extractLocations(chunks.toString(), new SentenceElementIterator(root));
		List<?> sentences = doc.getChildren("sentence");
		assertEquals("[14-20]", neRanges((Element) sentences.get(0)));
		assertEquals("[17-23]", neRanges((Element) sentences.get(1)));
	}

	/**
	 * Lists a sentence's ne elements as start-end pairs in List.toString form, such as [14-20].
	 */
	static String neRanges(Element sentence) {
		List<String> ranges = new ArrayList<String>();
		for (Object o : sentence.getChildren("ne")) {
			Element ne = (Element) o;
			ranges.add(ne.getAttributeValue("start") + "-" + ne.getAttributeValue("end"));
		}
		return ranges.toString();
	}

	@Test
	public void preprocessorPatternsMatchYearRangesAndMr() {
		// The patterns are public constants, so they are compiled and tried here directly with
		// case folding.
		assertTrue(Pattern.compile(Preprocessor.datePattern4, Pattern.CASE_INSENSITIVE)
				.matcher("treated from 1998 to 2001 .").find());
		assertTrue(Pattern.compile(Preprocessor.salutationPattern, Pattern.CASE_INSENSITIVE)
				.matcher("Mr").find());
	}

	@Test
	public void umlsSTHelperMainListsSemanticTypes() throws Exception {
		// the UMLS database of qametasearch.properties (SQLite under target/): schema shipped in
		// sql/umls_tables.sql, one hand-made concept
		new File("target").mkdirs();
		try (Connection con = DriverManager.getConnection("jdbc:sqlite:target/umls.db");
				Statement st = con.createStatement()) {
			// The schema is created only while MRCONSO is missing, so the database file under
			// target keeps its tables from run to run.
			ResultSet rs = st.executeQuery("select count(*) from sqlite_master where name='MRCONSO'");
			if (rs.getInt(1) == 0) {
				String ddl = new String(Files.readAllBytes(Paths.get("src/main/resources/sql/umls_tables.sql")), "UTF-8");
				// Comment lines starting with -- are blanked first, then the script is split at
				// each ; and blank pieces are skipped.
				for (String s : ddl.replaceAll("(?m)^--.*$", "").split(";")) {
					if (s.trim().length() > 0) st.execute(s);
				}
			}
			rs = st.executeQuery("select count(*) from MRXNS_ENG where NSTR='clozapine'");
			// The concept rows go in only once, so reruns against the kept database add no
			// duplicates.
			if (rs.getInt(1) == 0) {
				st.execute("insert into MRCONSO values('C0009079','ENG','P','L0009079','PF','S0009079','Y','A0009079',null,null,null,'MSH','MH','D003024','Clozapine',0,'N',null)");
				st.execute("insert into MRXNS_ENG values('ENG','clozapine','C0009079','L0009079','S0009079')");
				st.execute("insert into MRSTY values('C0009079','T121','A1.4.1.1.1','Pharmacologic Substance','AT0009079',null)");
			}
		}
		Path iob = dv.resolve("srl/corpus/schizophrenia/ner/ner-bio_train1/corpus_pos_npc.iob");
		Files.createDirectories(iob.getParent());
		// One tagged sentence at the path UMLSSTHelper reads, with clozapine as its only entity.
		Files.write(iob, "Patients|O:{NNS,NPC} received|O:{VBD} clozapine|B-DRUG:{NN,NPC} .|O:{.}\n".getBytes("ISO-8859-1"));
		java.io.PrintStream old = System.out;
		java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
		// Standard output goes to a UTF-8 buffer while the helper runs; the finally block puts the
		// old stream back even if main throws, so later tests still print normally.
		System.setOut(new java.io.PrintStream(bos, true, "UTF-8"));
		try {
			UMLSSTHelper.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		String out = bos.toString("UTF-8");
		// The semantic type name comes out with ST_ in front and underscores for spaces.
		assertTrue(out, out.contains("ST_Pharmacologic_Substance"));
	}
}

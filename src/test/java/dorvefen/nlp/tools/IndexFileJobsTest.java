/*
 * Runs the index-file command-line jobs through their mains on resource index files, with
 * user.home moved into a temporary folder and System.out captured. Each test then reads back the
 * file or printed text the job produced. The static helpers res, copy, read and texts are also
 * used by IndexFileConsoleToolsTest. copy puts a resource where a job looks for it, and texts
 * flattens an index into "docIdx:text" strings so a whole result can be compared as one list. Jobs
 * whose main takes no arguments find their input only through paths under ${home}, so each test
 * builds that layout first.
 */
package dorvefen.nlp.tools;

import static org.junit.Assert.*;

import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.SentenceInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The index-file command-line jobs run through their mains on hand-made index files; each output is
 * read back.
 */
public class IndexFileJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	String oldHome;
	File home;
	PrintStream oldOut;
	ByteArrayOutputStream out;

	@Before
	public void setUp() throws Exception {
		oldHome = System.getProperty("user.home");
		home = tmp.newFolder("home");
		// Set before each test and restored in tearDown, so jobs that resolve ${home} read and
		// write inside the temporary folder.
		System.setProperty("user.home", home.getPath());
		oldOut = System.out;
		out = new ByteArrayOutputStream();
		// UTF-8 with autoflush lets stdout() decode everything printed so far at any point in a
		// test.
		System.setOut(new PrintStream(out, true, "UTF-8"));
	}

	@After
	public void tearDown() {
		System.setOut(oldOut);
		System.setProperty("user.home", oldHome);
	}

	String stdout() {
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	static File res(String name) throws Exception {
		// Resources come from the test classpath. getResource gives null for a missing name, so a
		// wrong name fails here with a NullPointerException.
		return new File(IndexFileJobsTest.class.getResource(name).toURI());
	}

	/** copies a test resource to the path below the temporary home or folder */
	static String copy(String name, File dest) throws Exception {
		// Parent directories are created first, so a deep path below the home can be the target.
		dest.getParentFile().mkdirs();
		Files.copy(res(name).toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return dest.getPath();
	}

	static String read(String path) throws Exception {
		// ISO-8859-1 maps every byte to one char, so any file can be read without a decoding
		// error.
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1);
	}

	static List<String> texts(String indexFile) throws Exception {
		List<String> list = new ArrayList<String>();
		for (DocumentInfo di : new FileInfo(indexFile).getDiList()) {
			for (SentenceInfo si : di.getSiList()) {
				// The document index is part of each entry, so documents that are moved or
				// renumbered change the list. For example, "1:Patients received haloperidol for
				// six weeks."
				list.add(di.getDocIdx() + ":" + si.getText().getText());
			}
		}
		return list;
	}

	@Test
	public void mergerAddsMissingLabelsAndDocumentsInOrder() throws Exception {
		String first = res("/index/sample_index.xml").getPath();
		// Only the second index is copied, because the merged output is written beside it as
		// second.xml.merged.
		String second = copy("/tools/merger_second_index.xml", new File(tmp.getRoot(), "second.xml"));
		IndexFileMerger.main(new String[] { "-first", first, "-second", second });

		FileInfo fi = new FileInfo(second + ".merged");
		assertEquals(2, fi.getDiList().size());
		// the new document 2 goes after document 1
		assertEquals(1, fi.getDiList().get(0).getDocIdx());
		assertEquals(2, fi.getDiList().get(1).getDocIdx());
		// After the merge, the first sentence of document 1 carries two labels.
		assertEquals(2, fi.getDocument(1).getSiList().get(0).getLabelList().size());
		// The newlines in the expected text require the three counts on consecutive lines, in this
		// order.
		assertTrue(stdout().contains("New Doc Count: 1\nNew Sentence Count: 0\nMerge sentence count: 1"));
	}

	@Test
	public void extractorShowsAndSavesMatchingDocuments() throws Exception {
		// Two index files are placed in the schizophrenia new_index directory under the home,
		// where the extractor is expected to find its input.
		File dir = new File(home, "dev/java/qametasearch/srl/corpus/schizophrenia/new_index");
		copy("/index/sample_index.xml", new File(dir, "doc_1_index_ne.xml"));
		copy("/tools/edited_index.xml", new File(dir, "doc_2_index_ne.xml"));
		File outDir = new File(tmp.getRoot(), "out");

		// OR query: document 1 of both files matches "haloperidol", document 2 only "abcam"
		IndexFileExtractor.main(new String[] { "-q", "Haloperidol, abcam", "-c", "show" });
		assertTrue(stdout().contains("key:1_2_0_receive\nPatients received haloperidol for six weeks."));
		assertTrue(stdout().contains("Total # of matched abstracts:4"));

		// AND query: only the documents with both terms, renumbered from 0
		IndexFileExtractor.main(new String[] { "-q", "dopamine;memory", "-c", "save", "-o", outDir.getPath() });
		List<String> saved = texts(new File(outDir, "filtered_1_index_ne.xml").getPath());
		assertEquals(4, saved.size());
		assertEquals("0:Dopamine receptors regulate working memory in schizophrenia.", saved.get(0));
		assertEquals("1:Patients received haloperidol for six weeks.", saved.get(3));
		// The saved index records the source file and the original docIdx of a renumbered
		// document.
		assertTrue(read(new File(outDir, "filtered_1_index_ne.xml").getPath()).contains("source:doc_2_index_ne.xml docIdx:1"));
	}

	@Test
	public void diffGeneratorWritesHtmlReportFromTemplate() throws Exception {
		// the template that ships with the code, where the job looks for it
		copy("/conf/srl/srl_diff.vm", new File(home, "dev/java/qametasearch/conf/srl/srl_diff.vm"));
		String report = new File(tmp.getRoot(), "report.html").getPath();
		// The job may leave velocity.log in the working directory. It is deleted afterwards only
		// if it was not there before, so an existing log is kept.
		boolean hadLog = new File("velocity.log").exists();
		try {
			IndexFileDiffGenerator.main(new String[] { "-f", res("/index/sample_index.xml").getPath(), "-s",
					res("/tools/edited_index.xml").getPath(), "-r", report });
		} finally {
			if (!hadLog)
				new File("velocity.log").delete();
		}
		String html = read(report);
		assertTrue(html.contains("Sentences that differ: 3"));
		assertTrue(html.contains("Document 2, sentence 1"));
		assertTrue(html.contains("<td>Commerce_buy</td>") && html.contains("<td>Getting</td>"));
		// touching labels are both coloured
		assertTrue(html.contains("'>working memory</span>&nbsp;<span style='color:#000000; background-color:#87CEEB;'> in schizophrenia</span>&nbsp;."));
		assertTrue(html.contains("Recipient [0,8]"));
	}

	@Test
	public void sanityCheckerReportsBadSpansAndStripsNEs() throws Exception {
		String index = copy("/tools/edited_index.xml", new File(tmp.getRoot(), "edited_index.xml"));
		IndexFileSanityChecker.main(new String[] { "-i", index, "-ne", "-srl", "-ne_srl_overlap" });
		String s = stdout();
		// Each bad span is printed with its text. Here 18 - 5 = 13 characters give "ine
		// receptors", cut inside "Dopamine".
		assertTrue(s.contains("Bad NE boundary: NEInfo::[type=protein,start=5,end=18,status=done](ine receptors)"));
		// a span up to the last character is shown whole
		assertTrue(s.contains("Bad NE boundary: NEInfo::[type=disease,start=46,end=60,status=machine](schizophrenia.)"));
		assertFalse(s.contains("type=drug"));
		// The span 32 to 36 holds four characters, "Abca", one short of "Abcam".
		assertTrue(s.contains("Bad SRL boundary: LabelInfo::[fe=Seller,start=32,end=36](Abca)"));
		// The -ne_srl_overlap option reports a role that covers a named entity.
		assertTrue(s.contains("Role: 'The antibody' overlaps NE:antibody"));

		// -strip_ne writes edited_index-none.xml, putting -none.xml in place of the .xml
		// extension. The input file is left unchanged.
		IndexFileSanityChecker.main(new String[] { "-i", index, "-strip_ne" });
		String stripped = read(new File(tmp.getRoot(), "edited_index-none.xml").getPath());
		assertFalse(stripped.contains("<ne "));
		assertTrue(stripped.contains("<label fe=\"Place\""));
		assertTrue(stripped.contains("Generated by dorvefen.nlp.tools.IndexFileSanityChecker"));

		// an uppercase extension: the NEs of the input are kept, the output goes beside it
		String upper = copy("/tools/edited_index.xml", new File(tmp.getRoot(), "upper.XML"));
		IndexFileSanityChecker.main(new String[] { "-i", upper, "-strip_ne" });
		assertTrue(read(upper).contains("<ne "));
		assertFalse(read(upper + "-none.xml").contains("<ne "));
	}

	@Test
	public void normalizerWritesShiftedOffsets() throws Exception {
		// The normalizer takes no arguments. Its input orig_finished_doc_1_hand_index.xml and its
		// output x.xml are both in runs/common under the home.
		File dir = new File(home, "dev/java/qametasearch/runs/common");
		copy("/tools/normalize_index.xml", new File(dir, "orig_finished_doc_1_hand_index.xml"));
		IndexFileNormalizer.main(new String[0]);

		String xml = read(new File(dir, "x.xml").getPath());
		// Punctuation is split off with spaces, so offsets move. "Haloperidol ( HAL )" is 19
		// characters, which gives the Agent end 19 and HAL the range 14 to 17. "D2 receptors" is
		// 27 to 39.
		assertTrue(xml.contains(">Haloperidol ( HAL ) blocks D2 receptors , in rats .</text>"));
		assertTrue(xml.contains("<label fe=\"Agent\" feType=\"Core\" start=\"0\" end=\"19\""));
		assertTrue(xml.contains("<label fe=\"Patient\" feType=\"Core\" start=\"27\" end=\"39\""));
		assertTrue(xml.contains("<ne type=\"drug\" start=\"14\" end=\"17\""));
		// the second "D2" keeps its own place
		assertTrue(xml.contains("<label fe=\"Item\" feType=\"Core\" start=\"9\" end=\"11\""));
		assertTrue(xml.contains("<ne type=\"protein\" start=\"9\" end=\"11\""));
	}

	@Test
	public void parseTreeExchangerExtractsAndApplies() throws Exception {
		String index = res("/index/sample_index.xml").getPath();
		String pin = new File(tmp.getRoot(), "parse_in.txt").getPath();
		IndexFileParseTreeExchanger.main(new String[] { "-c", "extract", "-i", index, "-pin", pin });
		// Each sentence is written as "<s> text </s>", with a blank line between sentences.
		assertTrue(read(pin).startsWith("<s> Dopamine receptors regulate working memory in schizophrenia. </s>\n\n<s> Patients"));

		String outIndex = new File(tmp.getRoot(), "applied.xml").getPath();
		IndexFileParseTreeExchanger.main(new String[] { "-c", "apply", "-i", index, "-pout",
				res("/tools/parser_out.txt").getPath(), "-o", outIndex });
		// the sentence the parser output lacks is dropped, the others get its trees
		assertEquals("[1:Dopamine receptors regulate working memory in schizophrenia., 2:The antibody was purchased from Abcam.]",
				texts(outIndex).toString());
		// The applied tree is taken from parser_out.txt and stored in the output index.
		assertTrue(read(outIndex).contains("(VP (VBP regulate) (NP (VBG working) (NN memory))"));
	}

	@Test
	public void pasAnnotMergerSchizoAndBioprop() throws Exception {
		String first = res("/index/sample_index.xml").getPath();
		String second = res("/tools/pas_second_index.xml").getPath();
		String schizo = new File(tmp.getRoot(), "schizo.xml").getPath();
		PASAnnotIndexFileMerger.main(new String[] { "-c", "schizo", "-f", first, "-s", second, "-o", schizo });
		// sentence 3 joins document 1, document 2 is not doubled, document 5 is appended
		assertEquals("[1:Dopamine receptors regulate working memory in schizophrenia., 1:Patients received haloperidol for six weeks., "
				+ "1:Stress causes relapse., 2:The antibody was purchased from Abcam., 5:Clozapine treats psychosis.]",
				texts(schizo).toString());

		String bioprop = new File(tmp.getRoot(), "bioprop.xml").getPath();
		// The bioprop command runs on the same inputs as schizo but gives a different result.
		PASAnnotIndexFileMerger.main(new String[] { "-c", "bioprop", "-f", first, "-s", second, "-o", bioprop });
		List<String> t = texts(bioprop);
		assertEquals(6, t.size());
		// The last three sentences are numbered 3, 4 and 5 as separate documents, where schizo
		// merged Stress into document 1 and kept Abcam as document 2.
		assertEquals("[3:Stress causes relapse., 4:The antibody was purchased from Abcam., 5:Clozapine treats psychosis.]",
				t.subList(3, 6).toString());
	}

	@Test
	public void srlResultsDiffReportsEverySentence() throws Exception {
		// The main takes no arguments. It compares srl_results_fc.xml, the first document, with
		// srl_results.xml, the second, in runs/set3_fc/run1 under the home.
		File dir = new File(home, "dev/java/qametasearch/runs/set3_fc/run1");
		copy("/tools/srl_results_fc.xml", new File(dir, "srl_results_fc.xml"));
		copy("/tools/srl_results.xml", new File(dir, "srl_results.xml"));
		SRLResultsXMLDiffRepGen.main(new String[0]);
		String s = stdout();
		assertTrue(s.contains("Only in the second document :" + dir.getPath() + "/srl_results.xml\nSentenceResult::[lu=cause.v"));
		// Labels with the same fe but different starts, 0 and 4, are reported as differing, with
		// both versions printed.
		assertTrue(s.contains("*** Labels differ!\nFirst: SRL::[fe=Goods,start=0,end=12]\nSecond: SRL::[fe=Goods,start=4,end=12]"));
		assertTrue(s.contains("Missing in second doc: " + dir.getPath() + "/srl_results.xml\nSRL::[fe=Seller"));
		assertTrue(s.contains("Only in the first document : " + dir.getPath() + "/srl_results_fc.xml\nSentenceResult::[lu=receive.v"));
		// the last sentence is compared too, and the matched purchase.v sentence is not reported again
		assertTrue(s.contains("Different Frames\nFirst (srl_results_fc.xml) :SentenceResult::[lu=treat.v,frame=Cure"));
		// split with limit -1 keeps trailing empty pieces, so the count is exact even if the
		// phrase ends the output: the phrase appears exactly once.
		assertEquals(1, s.split("Only in the second document", -1).length - 1);

		// a second file sentence after the first file's last one is reported, whether or not the
		// first file has an unmatched sentence left
		String fc = dir + "/srl_results_fc.xml";
		File sleep = new File(dir, "sleep.xml"), mice = new File(dir, "mice.xml");
		// sleep.xml is the second file with an extra Sleep sentence after its last one. mice.xml
		// is the first file with an extra Self_motion sentence that nothing matches.
		Files.write(sleep.toPath(), read(dir + "/srl_results.xml").replace("</srl-results>",
				"<sentence frame=\"Sleep\" lu=\"sleep.v\"><text>Rats slept.</text></sentence></srl-results>").getBytes(StandardCharsets.ISO_8859_1));
		Files.write(mice.toPath(), read(fc).replace("</srl-results>",
				"<sentence frame=\"Self_motion\" lu=\"run.v\"><text>Mice ran.</text></sentence></srl-results>").getBytes(StandardCharsets.ISO_8859_1));
		// fc has no unmatched sentence after its last match, while mice has one left over. In both
		// cases the Sleep sentence must be reported.
		for (String firstFile : new String[] { fc, mice.getPath() }) {
			// Clearing the buffer makes each pass check only the output of its own comparison.
			out.reset();
			// The constructor takes the two files directly, skipping the fixed paths the main
			// uses.
			new SRLResultsXMLDiffRepGen(firstFile, sleep.getPath()).findDifferences();
			assertTrue(stdout().contains("Only in the second document :" + sleep + "\nSentenceResult::[lu=sleep.v"));
		}
	}
}

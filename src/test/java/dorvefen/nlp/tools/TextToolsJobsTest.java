package dorvefen.nlp.tools;

import static org.junit.Assert.*;

import dorvefen.Journal;
import dorvefen.SearchResult;
import dorvefen.learning.ISearchResultsAnalyzer;
import dorvefen.learning.em.DocumentModel;
import dorvefen.learning.em.Vocabulary;
import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.NEInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.types.NERSentence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The text, acronym, coreference, nominalization and parser-data jobs of dorvefen.nlp.tools, run
 * as a user runs them on hand-made data (src/test/resources/tools2) placed where the code looks for
 * it below a temporary ${home}.
 */
public class TextToolsJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	String oldHome;
	File home, qams;
	PrintStream oldOut;
	InputStream oldIn;
	ByteArrayOutputStream out;

	@Before
	public void setUp() throws Exception {
		oldHome = System.getProperty("user.home");
		home = tmp.newFolder("home");
		System.setProperty("user.home", home.getPath());
		qams = new File(home, "dev/java/qametasearch");
		oldOut = System.out;
		oldIn = System.in;
		out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
	}

	@After
	public void tearDown() {
		System.setOut(oldOut);
		System.setIn(oldIn);
		System.setProperty("user.home", oldHome);
	}

	String stdout() {
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** copies a classpath resource (e.g. "/tools2/x.xml" or "/conf/y.xml") to dest */
	static File copy(String resource, File dest) throws Exception {
		dest.getParentFile().mkdirs();
		Files.copy(new File(TextToolsJobsTest.class.getResource(resource).toURI()).toPath(),
				dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return dest;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
	}

	static List<String> lines(File f) throws Exception {
		return Files.readAllLines(f.toPath(), StandardCharsets.ISO_8859_1);
	}

	static List<String> texts(File indexFile) throws Exception {
		List<String> list = new ArrayList<String>();
		for (DocumentInfo di : new FileInfo(indexFile.getPath()).getDiList()) {
			for (SentenceInfo si : di.getSiList()) {
				list.add(di.getDocIdx() + ":" + si.getText().getIdx());
			}
		}
		return list;
	}

	@Test
	public void acronymExpansionToolPicksTheExpansionFoundInEachDocument() throws Exception {
		copy("/conf/acronym/acronyms.xml", new File(qams, "conf/acronym/acronyms.xml"));
		copy("/tools2/acronym_index.xml",
				new File(qams, "runs/common/finished_framenet_train__full_index_set2_revised.xml"));

		AcronymExpansionTool.main(new String[0]);

		AcronymExpansionTool aet = new AcronymExpansionTool();
		aet.loadExpansionInfo(new File(qams,
				"conf/acronym/acr_expansion_finished_framenet_train__full_index_set2_revised.xml").getPath());
		// ambiguous AD and CSF: the expansion seen in the abstract; MRI: its only expansion, seen in
		// the sentences; DA and APP: expansion absent, dropped
		assertEquals("Alzheimer's disease with cerebrospinal fluid",
				aet.expandAcronyms("AD with CSF", 1));
		assertEquals("magnetic resonance imaging", aet.expandIfAcronym("MRI", 2));
		assertEquals("DA", aet.expandIfAcronym("DA", 2));
		assertEquals("phencyclidine", aet.expandIfAcronym("PCP", 3));
		assertEquals("APP", aet.expandIfAcronym("APP", 3));
	}

	@Test
	public void corefExtractKeepsPronounSentencesAndAsksForPostFilteredOnes() throws Exception {
		copy("/conf/pronoun_rules.xml", new File(qams, "conf/pronoun_rules.xml"));
		copy("/conf/pronoun_post_filter_rules.xml", new File(qams, "conf/pronoun_post_filter_rules.xml"));
		File dir = new File(qams, "srl/corpus/schizophrenia/new_index");
		copy("/tools2/coref_ne_index.xml", new File(dir, "doc_1_index_ne.xml"));
		copy("/tools2/coref_ne_index.xml", new File(dir, "doc_2_index_ne.xml")); // out of range
		// "It is possible that ..." is rejected, "This study ..." accepted
		System.setIn(new ByteArrayInputStream("n\ny\n".getBytes("UTF-8")));

		CorefIndexFileTools.main(new String[] { "-e", "-r", "1:1" });

		assertFalse(new File(dir, "coref_index_2.xml").exists());
		File coref = new File(dir, "coref_index_1.xml");
		assertEquals(Arrays.asList("1:1", "1:3", "2:1"), texts(coref));
		DocumentInfo d1 = new FileInfo(coref.getPath()).getDiList().get(0);
		assertEquals(2, d1.getCorefList().size());
		assertEquals("36", d1.getCorefList().get(0).getAnaphor().getStartIdx()); // "it"
		assertEquals("38", d1.getCorefList().get(0).getAnaphor().getEndIdx());
		assertEquals("blue", d1.getCorefList().get(1).getAnaphor().getBgColor()); // 2nd chain
		assertTrue(stdout().contains("skipping document without abstract section:3"));
	}

	@Test
	public void corefAddMissingSentencesPullsInSentencesUpToTheLastAnaphor() throws Exception {
		File idx = copy("/tools2/coref_full_index.xml", tmp.newFile("doc_1_index.xml"));
		File coref = copy("/tools2/coref_index.xml", tmp.newFile("coref_index_1.xml"));

		CorefIndexFileTools.main(new String[] { "-a", "-i", idx.getPath(), "-c", coref.getPath() });

		// sentence 1 added; 0 (title) and 2 ("METHODS:") skipped; 4 lies after the anaphor
		assertEquals(Arrays.asList("1:1", "1:3"), texts(coref));
		assertEquals(Arrays.asList("1:3"), texts(new File(coref.getPath() + ".bak")));
	}

	@Test
	public void corefMergeShiftsDocumentsAndTheirCorefsByFile() throws Exception {
		File c1 = copy("/tools2/coref_index.xml", tmp.newFile("c1.xml"));
		File c2 = copy("/tools2/coref_index_2.xml", tmp.newFile("c2.xml"));
		File merged = new File(tmp.getRoot(), "merged.xml");

		CorefIndexFileTools.main(new String[] { "-m", "-l", c1 + "," + c2, "-o", merged.getPath(),
				"-offset", "10" });

		List<DocumentInfo> diList = new FileInfo(merged.getPath()).getDiList();
		assertEquals(11, diList.get(0).getDocIdx());
		assertEquals(1014, diList.get(1).getDocIdx());
		assertEquals("11", diList.get(0).getCorefList().get(0).getAnaphor().getAbstractIdx());
		assertEquals("1014", diList.get(1).getCorefList().get(0).getAnaphor().getAbstractIdx());
	}

	void setUpNomLex() throws Exception {
		copy("/nomlex/nomlex_sample.txt", new File(home, "dev/java/nlplib/conf/NOMLEX-2001.reg"));
	}

	@Test
	public void nominalizationStatsCountsCommonNounNominalizations() throws Exception {
		setUpNomLex();
		File idx = copy("/tools2/nom_index.xml", tmp.newFile("nom_index.xml"));

		NominalizationTools.main(new String[] { "-c", "stats", "-file", idx.getPath() });

		String s = stdout();
		assertTrue(s.contains("nomSet: 5"));
		assertTrue(s.contains("destruction (3)\nreliance (1)\n# matching nominalizations: 2"));
		assertFalse(s.contains("speaker (")); // only a proper noun (NNP) in the index
	}

	@Test
	public void nominalizationInteractiveRunsCommandsOnTheDefaultIndex() throws Exception {
		setUpNomLex();
		copy("/tools2/nom_index.xml", new File(qams, "runs/common/doc_2_index-stripped.xml"));
		System.setIn(new ByteArrayInputStream("show reliance\nstats\nshow Reliance\nquit\n".getBytes("UTF-8")));

		NominalizationTools.main(new String[] { "-i" });

		String s = stdout();
		assertTrue(s.contains("Loaded 2 documents from"));
		// show before stats prints nothing; stats lists the entry, and show after it prints it
		assertEquals(3, s.split("NomStats::\\[nom=reliance,frequency=1", -1).length);
		assertTrue(s.contains(">>NomStats::[nom=reliance,frequency=1\nTheir reliance on clozapine grew.]"));
	}

	@Test
	public void syntacticParserDataPrepWritesParserInputAndBuildsTheIndex() throws Exception {
		copy("/conf/ai_acronym.lst", new File(qams, "conf/ai_acronym.lst"));
		File corpus = new File(qams, "srl/corpus/schizophrenia");
		copy("/tools2/pubmed_doc_1.xml", new File(corpus, "xml/doc_1.xml"));
		new File(corpus, "new_in").mkdirs();

		SyntacticParserDataPrep.main(new String[] { "-c", "prep-parser-in", "-sc", "schizophrenia",
				"-s", "1", "-e", "1", "-i", "xml", "-o", "new_in" });

		assertEquals(Arrays.asList("<s> Clozapine in treatment-resistant schizophrenia. </s>",
				"<s> Clozapine was given to 20 patients. </s>",
				"<s> It reduced symptoms by 2.5 points in most cases. </s>", "<s> METHODS: </s>",
				"<s> Ratings were done weekly. </s>", "<s> Dopamine and memory. </s>"),
				lines(new File(corpus, "new_in/doc_1.in")));

		// the parser's output for that input, then the abstract parse tree index
		copy("/tools2/parser_doc_1.out", new File(corpus, "new_out/doc_1.out"));
		SyntacticParserDataPrep.main(new String[] { "-c", "create-apt-index", "-ias" });

		File index = new File(corpus, "doc_1_index.xml");
		assertEquals(Arrays.asList("0:0", "0:1", "0:2", "0:3", "0:4", "1:0"), texts(index));
		SentenceInfo si = new FileInfo(index.getPath()).getDiList().get(0).getSiList().get(2);
		assertEquals("It reduced symptoms by 2.5 points in most cases.", si.getText().getText());
		assertEquals(4, si.getPt().getIdx()); // line of the parser output
		assertTrue(read(index).contains("<s tidx=\"4\">Ratings were done weekly.</s>"));
	}

	@Test
	public void acronymListAddsUpTheAcronymsOfAllAbstractFiles() throws Exception {
		copy("/conf/ai_acronym.lst", new File(qams, "conf/ai_acronym.lst"));
		File dir = tmp.newFolder("acr");
		File a = new File(dir, "a.xml"), b = new File(dir, "b.xml"), lst = new File(dir, "acr.lst");
		Files.write(a.toPath(), Arrays.asList("<search-results><document><title>DSM criteria</title>"
				+ "<abstract>Data from the U.S. were used.</abstract></document></search-results>"), StandardCharsets.UTF_8);
		Files.write(b.toPath(), Arrays.asList("<search-results><document><title>Revision</title>"
				+ "<abstract>The DSM was revised.</abstract></document></search-results>"), StandardCharsets.UTF_8);
		new SyntacticParserDataPrep().batchExtractPossibleAcronyms(Arrays.asList(a.getPath(), b.getPath()), lst.getPath());
		assertEquals(Arrays.asList("DSM\t(2)", "U.S.\t(1)"), lines(lst));
	}

	@Test
	public void sbDetectionDiffReplacesTheTreeOfASplitSentence() throws Exception {
		File dir = tmp.newFolder("sbd");
		File oldIn = copy("/tools2/sbd_old.in", new File(dir, "old.in"));
		File newIn = copy("/tools2/sbd_new.in", new File(dir, "new.in"));
		File oldOut = copy("/tools2/sbd_old.out", new File(dir, "old.out"));
		File diffOut = copy("/tools2/sbd_diff.out", new File(dir, "diff.out"));
		copy("/conf/ai_acronym.lst", new File(qams, "conf/ai_acronym.lst"));

		SBDetectionDiffManager man = new SBDetectionDiffManager();
		new SyntacticParserDataPrep().prepSBDetectionDiffCharniakParserInput(oldIn.getPath(),
				newIn.getPath(), man);
		File diffIn = new File(dir, "diff.in");
		man.prepCharniakParserInput(diffIn.getPath());
		assertEquals(Arrays.asList("<s> Clozapine was given to 20 patients. </s>",
				"<s> It reduced symptoms by 2.5 points in most cases. </s>"), lines(diffIn));

		File newOut = new File(dir, "new.out");
		man.applyDiff2CharniakParserOutput(oldOut.getPath(), diffOut.getPath(), newOut.getPath());
		List<String> expected = new ArrayList<String>();
		List<String> o = lines(oldOut), d = lines(diffOut);
		for (String line : new String[] { o.get(0), d.get(0), d.get(1), o.get(2), o.get(3) }) {
			if (!expected.isEmpty())
				expected.add("");
			expected.add(line);
		}
		assertEquals(expected, lines(newOut));

		// the other way round: the two sentences merge again, after the unchanged title line
		SBDetectionDiffManager man2 = new SBDetectionDiffManager();
		new SyntacticParserDataPrep().prepSBDetectionDiffCharniakParserInput(newIn.getPath(),
				oldIn.getPath(), man2);
		File splitOut = new File(dir, "split.out"), mergedOut = new File(dir, "merged.out");
		Files.write(splitOut.toPath(), Arrays.asList(o.get(0), d.get(0), d.get(1), o.get(2), o.get(3)),
				StandardCharsets.ISO_8859_1);
		Files.write(mergedOut.toPath(), Arrays.asList(o.get(1)), StandardCharsets.ISO_8859_1);
		File match = new File(dir, "match.xml"), back = new File(dir, "back.out");
		man2.prepareCharniakParserInputOutputMatchIndices(newIn.getPath(), splitOut.getPath(), match.getPath());
		man2.applyDiff2CharniakParserOutput(splitOut.getPath(), mergedOut.getPath(), newIn.getPath(),
				match.getPath(), back.getPath());
		assertEquals(Arrays.asList(o.get(0), "", o.get(1), "", o.get(2), "", o.get(3)), lines(back));
	}

	@Test
	public void nerHelperMainStripsTheTestPartOfTheIOBFile() throws Exception {
		File ner = new File(qams, "srl/corpus/schizophrenia/ner");
		ner.mkdirs();
		List<String> iob = new ArrayList<String>();
		for (int i = 1; i <= 1802; i++) {
			iob.add("Sentence|O " + i + "|O uses|O clozapine|B-DRUG:{NN,NPC} .|O");
		}
		// a token without its tag: the line is reported as bad IOB and skipped, keeping its number
		iob.set(2, "Sentence|O 3 uses clozapine|B-DRUG:{NN,NPC} .|O");
		iob.set(1800, "Sentence|O 1801 uses clozapine|B-DRUG:{NN,NPC} .|O");
		assertNull(NERSentence.fromIOB(iob.get(2)));
		Files.write(new File(ner, "doc_1_index_training_pos_npc.iob").toPath(), iob,
				StandardCharsets.ISO_8859_1);

		NERHelper.main(new String[0]);

		assertEquals(Arrays.asList("Sentence 1802 uses clozapine ."),
				lines(new File(ner, "doc_1_index_1800_test.txt")));
	}

	@Test
	public void nerHelperPOSTagsAfterABadIOBLineGoToTheirOwnLine() throws Exception {
		File dir = tmp.newFolder("pos");
		File iob = new File(dir, "s.iob"), parsed = new File(dir, "s.out");
		Files.write(iob.toPath(), Arrays.asList("Clozapine|B-DRUG reduced|O symptoms|O .|O",
				"Bad line|O", "Ratings|O were|O weekly|O .|O"), StandardCharsets.ISO_8859_1);
		Files.write(parsed.toPath(), Arrays.asList(
				"(S1 (S (NP (NNP Clozapine)) (VP (VBD reduced) (NP (NNS symptoms))) (. .)))",
				"(S1 (S (NP (NNS Ratings)) (VP (VBD were) (ADJP (JJ weekly))) (. .)))"),
				StandardCharsets.ISO_8859_1);
		File pos = new File(dir, "s_pos.iob");
		NERHelper.prepIOBWithPOSTag(parsed.getPath(), iob.getPath(), new File(dir, "s.txt").getPath(),
				pos.getPath(), true, CharSetEncoding.LATIN1);
		assertEquals(Arrays.asList("Clozapine|B-DRUG:{NNP} reduced|O:{VBD} symptoms|O:{NNS} .|O:{.}",
				"Ratings|O:{NNS} were|O:{VBD} weekly|O:{JJ} .|O:{.}"), lines(pos));

		// comparing it with a tagged copy leaves the bad line out
		File tagged = new File(dir, "t.iob");
		Files.write(tagged.toPath(), Arrays.asList("Clozapine|B-DRUG reduced|O symptoms|B-SYMPTOM .|O",
				"Bad line|O", "Ratings|O were|O weekly|O .|O"), StandardCharsets.ISO_8859_1);
		NERHelper.findDifferingSentences(iob.getPath(), tagged.getPath());
		assertTrue(stdout(), stdout().contains("Mismatch count: 0\nnumGood: 1 numTagged: 2\n"));
	}

	@Test
	public void iobConversionRoundTripAddsTheTaggedEntitiesToTheIndex() throws Exception {
		File idx = copy("/index/sample_index.xml", tmp.newFile("sample_index.v1.xml"));
		File iobFile = new File(tmp.getRoot(), "sample.iob");
		IOBIndexXMLConversionManager man = new IOBIndexXMLConversionManager(idx.getPath(),
				iobFile.getPath(), CharSetEncoding.UTF8);
		man.createIOBFileFromIndex(false);

		List<String> iob = lines(iobFile);
		assertEquals("Patients|O received|O haloperidol|B-DRUG for|O six|O weeks.|O", iob.get(1));
		// an annotator tags a new entity that runs to the end of the sentence
		iob.set(1, "Patients|O received|O haloperidol|B-DRUG for|O six|B-DURATION weeks.|I-DURATION");
		Files.write(iobFile.toPath(), iob, StandardCharsets.ISO_8859_1);
		man.updateIndexXmlFromIOB(null); // default sample_index.v1-index2iob-mapping.xml

		SentenceInfo si = new FileInfo(new File(tmp.getRoot(), "sample_index.v1_updated.xml")
				.getPath()).getDiList().get(0).getSiList().get(1);
		List<String> nes = new ArrayList<String>();
		for (NEInfo ne : si.getNeList()) {
			nes.add(ne.getType() + ":" + ne.extractNE(si.getText().getText()));
		}
		assertEquals(Arrays.asList("drug:haloperidol", "duration:six weeks."), nes);

		// an I- tag right after another type starts an entity; a B- tag after an I- one starts the next
		iob.set(1, "Patients|O received|O haloperidol|B-DRUG for|I-DURATION six|I-DURATION weeks.|B-DURATION");
		Files.write(iobFile.toPath(), iob, StandardCharsets.ISO_8859_1);
		man.updateIndexXmlFromIOB(null);
		si = new FileInfo(new File(tmp.getRoot(), "sample_index.v1_updated.xml").getPath()).getDiList()
				.get(0).getSiList().get(1);
		nes.clear();
		for (NEInfo ne : si.getNeList()) {
			nes.add(ne.getType() + ":" + ne.extractNE(si.getText().getText()));
		}
		assertEquals(Arrays.asList("drug:haloperidol", "duration:for six", "duration:weeks."), nes);

		// the main checks the sentence lexer's offsets by assertions
		IOBIndexXMLConversionManager.main(new String[0]);
	}

	@Test
	public void nlpSearchResultsAnalyzerFromFactoryIndexesTaggedLemmas() throws Exception {
		copy("/conf/qams_acronyms.list", new File(qams, "conf/qams_acronyms.list"));
		copy("/conf/morph_lexicon.txt", new File(qams, "conf/morph_lexicon.txt"));
		NLPSearchResultsAnalyzer.initialize();
		List<SearchResult> srs = new ArrayList<SearchResult>();
		srs.add(new SearchResult("1", "Clozapine in schizophrenia",
				"Patients received clozapine. Symptoms were reduced in 20 patients.", "Doe J",
				new Journal("Schizophr Res", "89", "1", "2007")));
		srs.add(new SearchResult("2", "Memory in mice", "Mice were tested.", null, null));
		srs.add(new SearchResult("3", "Clozapine and patients", "No Abstract", null, null));
		NLPSearchResultsAnalyzerFactory factory = new NLPSearchResultsAnalyzerFactory();
		factory.setUseMorphologicalStemming(true);

		ISearchResultsAnalyzer an = factory.createSearchAnalyzer(srs, new int[] { 0, 2 }, true);
		List<DocumentModel> dms = an.index();
		NLPSearchResultsAnalyzer.shutdown();

		Vocabulary v = an.getVocabulary();
		int patient = v.addWord("patient"), mouse = v.addWord("mouse"), cd = v.addWord("20");
		// "patients" is lemmatized; it occurs in 2 of the 3 documents, once in the first
		assertEquals(Math.log(3.0 / 2), dms.get(0).getWordFreqMap().get(patient), 1e-6);
		assertTrue(dms.get(1).getWordFreqMap().containsKey(mouse));
		assertFalse(dms.get(0).getWordFreqMap().containsKey(cd)); // CD is not indexed
		assertEquals(Arrays.asList(dms.get(0), dms.get(2)), an.getGoodDocuments(dms));
		assertEquals(Arrays.asList(dms.get(1)), an.getBadDocuments(dms));
	}
}

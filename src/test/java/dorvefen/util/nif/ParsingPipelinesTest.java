package dorvefen.util.nif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.NLPFile;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.SentenceInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Text -> index XML through the sentence boundary detector and Stanford CoreNLP: in process
 * (Paper2XmlIdxConverter, JournalXmlConverter) and through bin/stanford_parser.sh
 * (StanfordParserManager, SyntacticParsingPipeline). See NifTestHome.
 */
public class ParsingPipelinesTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static String userHome;
	static File paper;
	static final List<String> SENTENCES = Arrays.asList("The mice were housed in cages .",
			"Sections were stained with rabbit anti-GFAP antibody ( Dako ) .");

	@BeforeClass
	public static void setUp() throws Exception {
		userHome = System.getProperty("user.home");
		NifTestHome.prepare(tmp.newFolder("home"));
		paper = tmp.newFile("paper.txt");
		// the line break inside the second sentence does not cut it
		Files.write(paper.toPath(), Arrays.asList("The mice were housed in cages. Sections were stained",
				"with rabbit anti-GFAP antibody (Dako)."), StandardCharsets.UTF_8);
	}

	@AfterClass
	public static void tearDown() {
		System.setProperty("user.home", userHome);
	}

	static List<String> texts(String idxFile) throws Exception {
		List<String> texts = new ArrayList<String>();
		for (DocumentInfo di : new FileInfo(idxFile, CharSetEncoding.UTF8).getDiList()) {
			for (SentenceInfo si : di.getSiList()) {
				assertTrue(si.getPt().getText().startsWith("(S1 "));
				texts.add(si.getText().getText());
			}
		}
		return texts;
	}

	@Test
	public void paper2XmlIdxConverter() throws Exception {
		File out = new File(tmp.getRoot(), "p2x_idx.xml");
		new Paper2XmlIdxConverter(tmp.newFolder("p2x").getPath(), CharSetEncoding.UTF8, false, false)
				.prepare(paper.getPath(), out.getPath());
		assertEquals(SENTENCES, texts(out.getPath()));
	}

	@Test
	public void stanfordParserManagerThroughTheScript() throws Exception {
		File out = new File(tmp.getRoot(), "spm_idx.xml");
		new StanfordParserManager(tmp.newFolder("spm").getPath(), CharSetEncoding.UTF8).prepare(paper.getPath(), out.getPath());
		assertEquals(SENTENCES, texts(out.getPath()));
	}

	@Test
	public void stanfordParserManagerMergesOnlyThisPapersSplits() throws Exception {
		// the whole-file parse fails, each half parses: a parser that writes one token per word
		StanfordParserManager spm = new StanfordParserManager(tmp.newFolder("spm2").getPath(), CharSetEncoding.UTF8) {
			@Override
			public int parse(String inFile, String outXmlFile) {
				if (!new File(inFile).getName().startsWith("in_")) {
					return 1;
				}
				try {
					StringBuilder sb = new StringBuilder("<root><document><sentences>");
					for (String line : Files.readAllLines(new File(inFile).toPath(), StandardCharsets.UTF_8)) {
						sb.append("<sentence><tokens>");
						for (String w : line.trim().split("\\s+")) {
							sb.append("<token><word>").append(w).append("</word></token>");
						}
						sb.append("</tokens><parse>(ROOT (X x))</parse></sentence>");
					}
					Files.write(new File(outXmlFile).toPath(), sb.append("</sentences></document></root>").toString()
							.getBytes(StandardCharsets.UTF_8));
					return 0;
				} catch (Exception e) {
					return -1;
				}
			}
		};
		File other = tmp.newFile("other.txt");
		Files.write(other.toPath(), Arrays.asList("The rats were weighed. Blood was collected. Brains were removed. "
				+ "Sections were cut."), StandardCharsets.UTF_8);
		spm.prepare(other.getPath(), new File(tmp.getRoot(), "other_idx.xml").getPath());
		File out = new File(tmp.getRoot(), "spm2_idx.xml");
		spm.prepare(paper.getPath(), out.getPath());
		assertEquals(spm.handleSBT(paper.getPath()), texts(out.getPath()));
	}

	@Test
	public void syntacticParsingPipelineThroughTheScript() throws Exception {
		File out = new File(tmp.getRoot(), "spp_idx.xml");
		new SyntacticParsingPipeline(tmp.newFolder("spp").getPath(), CharSetEncoding.UTF8).handle(
				new NLPFile(paper.getPath(), null), NLPFile.createIndexXmlFile(out.getPath()));
		assertEquals(SENTENCES, texts(out.getPath()));
	}

	@Test
	public void journalXmlConverterRunThenSkip() throws Exception {
		File root = tmp.newFolder("out");
		File art = ArticleXmlConditionerTest.putArticle(root, "NIF00000000000010", "S1", "article.xml");
		// conditioned articles carry the prefix declarations
		String text = new String(Files.readAllBytes(art.toPath()), StandardCharsets.UTF_8);
		Files.write(art.toPath(), text.replaceFirst("<article ", BadXmlConditioner.ARTICLE_NS).getBytes(StandardCharsets.UTF_8));
		File wd = tmp.newFolder("jxc");
		JournalXmlConverter jxc = new JournalXmlConverter(wd.getPath(), CharSetEncoding.UTF8);
		List<File> files = Arrays.asList(art);
		File out = new File(tmp.getRoot(), "jxc_idx.xml");
		jxc.prepareIndexXmlFile(files, out.getPath(), JournalXmlConverter.JXConfig.RUN_PIPELINE);
		assertTrue(new File(wd, "S1.xml").isFile());
		new JournalXmlConverter(wd.getPath(), CharSetEncoding.UTF8).prepareIndexXmlFile(files, out.getPath(),
				JournalXmlConverter.JXConfig.SKIP_PIPELINE);
		DocumentInfo di = new FileInfo(out.getPath(), CharSetEncoding.UTF8).getDiList().get(0);
		assertEquals("S1", di.getPMID());
		// only the methods section (with its sub-section) is taken
		assertEquals(Arrays.asList("Materials and methods .", "Immunohistochemistry .",
				"Sections were incubated with rabbit anti-GFAP antibody ( Dako , Z0334 ) .",
				"Images were analyzed with ImageJ software ."), texts(out.getPath()));
	}
}

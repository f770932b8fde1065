/*
 * Runs the information extraction tools end to end, mostly through their main methods, against
 * resources under /ie and a temporary home directory. makeHome points the user.home property at a
 * new temporary directory and links its dev/java/dorvefen/conf and dev/java/qametasearch/conf to
 * the working directory's conf folder, so jobs that build paths from the home find their
 * configuration there; restoreHome puts the old value back once all tests are done. Each job test
 * copies its input to the place that job reads from, runs it, then checks the written file or the
 * captured standard output for marker substrings. Some jobs read and write fixed paths under /tmp
 * instead of the temporary home.
 */
package dorvefen.nlp.ie;

import static dorvefen.CapturedOut.captureOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.NLPFile;
import dorvefen.nlp.common.Node;
import dorvefen.nlp.common.ParseTreeManager;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.common.index.TextInfo;
import dorvefen.nlp.ie.apposition.AppositionExtractor;
import dorvefen.nlp.ie.nominalization.IEPatternGenerator;
import dorvefen.nlp.ie.nominalization.ui.IEFrameWrapper;
import dorvefen.nlp.ie.nominalization.ui.IEVizHelper;
import dorvefen.nlp.ie.nominalization.ui.NomIEHelper;
import dorvefen.nlp.ie.pipeline.misc.AcronymInfoAdder;
import dorvefen.nlp.ie.pipeline.misc.Abstract2IndexXmlFileConverter;
import dorvefen.nlp.ie.pipeline.misc.PASLabelColorFixer;
import dorvefen.nlp.ie.pipeline.misc.PropBankDataSampler;
import dorvefen.nlp.ie.pipeline.misc.XmlSyntacticParseTreeRepAdder;
import dorvefen.nlp.ie.transducers.fsa.Compiler;
import dorvefen.nlp.morph.MorphDBLoader;
import dorvefen.nlp.sbt.SentenceBoundaryDetector;
import dorvefen.nlp.tools.NominalizationIETools;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The information extraction jobs run from their starts under a temporary home whose
 * dev/java/{dorvefen,qametasearch}/conf are the checkout's conf folder.
 */
public class IEJobsTest {
	/**
	 * The user.home value from before makeHome, kept so restoreHome can set it back; all tests in
	 * the class share the one temporary home.
	 */
	static String oldHome;
	/**
	 * home is the temporary directory used as user.home; qm is its dev/java/qametasearch folder,
	 * under which several jobs look for corpus and sample files.
	 */
	static Path home, qm;

	@BeforeClass
	public static void makeHome() throws Exception {
		oldHome = System.getProperty("user.home");
		home = Files.createTempDirectory("iehome");
		// This has to happen before any job reads user.home, which is why it is done once in the
		// class setup rather than in a test.
		System.setProperty("user.home", home.toString());
		// A relative path resolved against the working directory, so the tests only find conf when
		// run from the folder that holds it.
		Path conf = Paths.get("conf").toAbsolutePath();
		Files.createDirectories(home.resolve("dev/java/dorvefen"));
		qm = home.resolve("dev/java/qametasearch");
		Files.createDirectories(qm);
		// Symbolic links rather than copies, so edits to conf show up at once; createSymbolicLink
		// throws where the file system cannot make links.
		Files.createSymbolicLink(home.resolve("dev/java/dorvefen/conf"), conf);
		Files.createSymbolicLink(qm.resolve("conf"), conf);
	}

	@AfterClass
	public static void restoreHome() {
		System.setProperty("user.home", oldHome);
	}

	static Path res(String name) throws Exception {
		// Turns a classpath resource under /ie into a file path; getResource gives null for a
		// missing name, so a wrong name fails here, and Paths.get only works while resources are
		// plain files rather than jar entries.
		return Paths.get(IEJobsTest.class.getResource("/ie/" + name).toURI());
	}

	static String read(Path p) throws Exception {
		// Reads the whole file at once and decodes it as UTF-8.
		return new String(Files.readAllBytes(p), "UTF-8");
	}

	static Path put(String resName, Path to) throws Exception {
		// Makes the parent folders first and replaces any file already there, so the same target
		// can be written again on a later run without FileAlreadyExistsException; returns the
		// target path.
		Files.createDirectories(to.getParent());
		return Files.copy(res(resName), to, StandardCopyOption.REPLACE_EXISTING);
	}

	@Test
	public void compilerMainDumpsSymbols() throws Exception {
		// Captures what Compiler.main prints when given no arguments; the output must list an NN
		// symbol with ONE_OR_MORE and a productions symbol with ONE.
		String out = captureOut(() -> Compiler.main(new String[0]));
		assertTrue(out, out.contains("Symbol::[value=NN,cardinality=ONE_OR_MORE]"));
		assertTrue(out, out.contains("Symbol::[value=productions,cardinality=ONE]"));
		// a '+' after a group is the group's cardinality
		String plus = Compiler.compile("(big dog)+ barked").toString();
		assertTrue(plus, plus.startsWith("Pattern::[GroupSymbol::[cardinality=ONE_OR_MORE"));
	}

	/**
	 * The ten second limit turns a matcher that never finishes into a test failure instead of a
	 * hung build.
	 */
	@Test(timeout = 10000)
	public void patternWithOptionalFirstSymbolMatchesLaterTokens() throws Exception {
		Node tree = ParseTreeManager.asParseTree("(S1 (S (NP (DT the) (NN dog)) (VP (VBD barked))))");
		// The tokens are the dog barked; big? is optional and matches nothing, so the match starts
		// at dog, after the, and the matched text is dog barked.
		assertEquals("dog barked", Compiler.compile("big? dog barked").match(tree, false).getMatchedText());
		assertTrue(Compiler.compile("dog barked").matches(tree, false));
	}

	@Test
	public void caseInsensitiveWildcardStopsAtATokenOfOtherCase() throws Exception {
		Node tree = ParseTreeManager.asParseTree("(S1 (S (NP (DT the) (JJ big) (NN dog)) (VP (VBD barked))))");
		// Only requires that a match exists: the uppercase BARKED still has to meet the token
		// barked once .+ has covered big dog.
		assertNotNull(Compiler.compile("the .+ BARKED").match(tree, false));
	}

	@Test
	public void patternGetsWordAfterQuantifiedAlternative() throws Exception {
		Node tree = ParseTreeManager.asParseTree("(S1 (S (NP (DT the) (JJ big) (NN dog)) (VP (VBD barked))))");
		// On the big dog barked, the alternative big|bigger? takes big and the match goes on to
		// dog, so the quantifier does not swallow the next word.
		assertEquals("big dog", Compiler.compile("big|bigger? dog").match(tree, false).getMatchedText());
	}

	@Test
	public void patternsGeneratedThenAppliedByNominalizationIETools() throws Exception {
		Path ser = home.resolve("patterns.ser");
		// The gen command both prints the generated patterns and writes them to the -o file, which
		// NominalizationIETools then loads with -p.
		String out = captureOut(() -> IEPatternGenerator.main(new String[] { "-cmd", "gen", "-o", ser.toString() }));
		assertTrue(out, out.contains("treatment|treatments of (NP) with (NP)"));
		assertTrue(out, out.contains("binding of (NP) to (NP)"));
		Path ieIndex = home.resolve("nom_ie_index.xml");
		// Applies the saved patterns to every abstract in nom_index.xml and writes a new index
		// with matched elements to ieIndex.
		NominalizationIETools.main(new String[] { "-p", ser.toString(), "-index", res("nom_index.xml").toString(),
				"-save", ieIndex.toString() });
		String xml = read(ieIndex);
		// The matched text keeps the capitalization of the source, Treatment, even though the
		// pattern is lowercase.
		assertTrue(xml, xml.contains("<matched>Treatment of patients with haloperidol</matched>"));
		assertTrue(xml, xml.contains("<matched>binding of clozapine to receptors</matched>"));
	}

	/** What NomIEViewer's File->Open and its IEView tab's Apply do with the two index files. */
	@Test
	public void nomIEViewerLoadsFramesAndSRLFrames() throws Exception {
		NomIEHelper helper = new NomIEHelper();
		helper.loadIndexData(res("nom_srl_index.xml").toString());
		List<IEFrameWrapper> frames = helper.getFrameWrappers();
		// nom_srl_index.xml yields seven frame wrappers.
		assertEquals(7, frames.size());
		IEVizHelper viz = new IEVizHelper();
		viz.loadSRLIndexData(res("nom_srl_index.xml").toString());
		// SRL frames are looked up per abstract number: abstract 1 has two, abstract 2 has none
		// and gives an empty list, not null.
		assertEquals(2, viz.getSRLFramesForAbstract(1).size());
		assertEquals(0, viz.getSRLFramesForAbstract(2).size());
	}

	@Test
	public void acronymInfoAdderMainMarksKnownAcronyms() throws Exception {
		// AcronymInfoAdder takes its input from this fixed name under the qametasearch corpus
		// folder.
		put("acronym_index.xml", qm.resolve("srl/corpus/schizophrenia/new_index/doc_1_index_ne.xml"));
		AcronymInfoAdder.main(new String[0]);
		// The result goes under /tmp with the input's file name, outside the temporary home.
		String xml = read(Paths.get("/tmp/doc_1_index_ne.xml"));
		// Each acronym element carries the character offsets of the short form and its expansion;
		// SGA must stay unmarked.
		assertTrue(xml, xml.contains("<acronym text=\"PANSS\" start=\"68\" end=\"73\" exp=\"Positive and Negative Syndrome Scale\" />"));
		assertTrue(xml, xml.contains("<acronym text=\"MS\" start=\"16\" end=\"18\" exp=\"multiple sclerosis\" />"));
		assertTrue(xml, !xml.contains("text=\"SGA\""));
	}

	@Test
	public void pasLabelColorFixerMainRecolorsInPlace() throws Exception {
		Path idx = put("pas_index.xml", qm.resolve("srl/corpus/schizophrenia/new_index/doc_31_index_ne-stripped-srl-dep.xml"));
		// PASLabelColorFixer rewrites the file in place and leaves the previous version beside it
		// with a .bak suffix.
		PASLabelColorFixer.main(new String[0]);
		String xml = read(idx);
		assertTrue(xml, xml.contains("argName=\"A0\" start=\"0\" end=\"11\" fgColor=\"FFFFFF\" bgColor=\"FF0000\""));
		assertTrue(xml, xml.contains("argName=\"AM-XYZ\" start=\"29\" end=\"40\" fgColor=\"111111\" bgColor=\"222222\""));
		// The backup still has the old CCCCCC background, so the copy is made before the rewrite.
		assertTrue(read(Paths.get(idx + ".bak")).contains("bgColor=\"CCCCCC\""));
	}

	@Test
	public void xmlSyntacticParseTreeRepAdderMainAddsTrees() throws Exception {
		// The same acronym resource serves as input here, placed where
		// XmlSyntacticParseTreeRepAdder reads it.
		put("acronym_index.xml", qm.resolve("4sample/abstracts_pt_ne_abrv_dep_index.xml"));
		XmlSyntacticParseTreeRepAdder.main(new String[0]);
		// The output is written next to the input, with 1 added before .xml.
		String xml = read(qm.resolve("4sample/abstracts_pt_ne_abrv_dep_index1.xml"));
		// Parse trees land in spt elements whose node children carry tag and token attributes.
		assertTrue(xml, xml.contains("<spt>"));
		assertTrue(xml, xml.contains("<node tag=\"NNS\" token=\"Symptoms\" />"));
	}

	@Test
	public void abstractConverterSplitsSentencesAndSections() throws Exception {
		Path workDir = qm.resolve("preprocess");
		SentenceBoundaryDetector.Config config = new SentenceBoundaryDetector.Config(workDir.toString());
		// The training file is given by a ${home} path into dev/java/dorvefen/conf, the link
		// makeHome set up.
		config.setSbtTrainingFile("${home}/dev/java/dorvefen/conf/sbt/train2.txt");
		// Training runs first in the same work directory that the converter's Config names below,
		// so the converter can use what training left there.
		new SentenceBoundaryDetector(config, 2, CharSetEncoding.LATIN1).train();
		Path out = home.resolve("doc_5_index.xml");
		new Abstract2IndexXmlFileConverter(new SentenceBoundaryDetector.Config(workDir.toString())).handle(
				NLPFile.createAbstractXmlFile(res("abstracts.xml").toString()),
				NLPFile.createIndexXmlFile(out.toString()));
		String xml = read(out);
		// A section heading stands as its own numbered sentence, and a period inside an
		// abbreviation or a +/- sign does not split a sentence.
		assertTrue(xml, xml.contains("<text idx=\"1\">BACKGROUND:</text>"));
		assertTrue(xml, xml.contains("<text idx=\"3\">The plaques were counted by Dr. Smith in the cortex.</text>"));
		assertTrue(xml, xml.contains("<text idx=\"5\">Plaque counts rose by 12 +/- 3 percent.</text>"));
		assertTrue(xml, !xml.contains("10000006"));
	}

	@Test
	public void propBankDataSamplerMainKeepsVerbsWithEnoughSamples() throws Exception {
		// Fills the morphology database from morph_pb.txt before the sampler runs.
		MorphDBLoader.main(new String[] { res("morph_pb.txt").toString() });
		// PropBankDataSampler reads this fixed /tmp name and writes the sampled index next to it.
		Files.copy(res("pb_index.xml"), Paths.get("/tmp/elsevier_methods_pb_idx.xml"), StandardCopyOption.REPLACE_EXISTING);
		PropBankDataSampler.main(new String[0]);
		String xml = read(Paths.get("/tmp/elsevier_methods_pb_sampled_idx.xml"));
		// Counts occurrences by splitting with limit -1, which keeps trailing empty pieces: n
		// occurrences give n+1 pieces, so 7 pieces mean six show.v entries.
		assertEquals(6, xml.split("lu=\"show.v\"", -1).length - 1);
		// reduce.v is absent from the sampled output.
		assertTrue(xml, !xml.contains("reduce.v"));
		assertTrue(xml, xml.contains("place=\"1\" start=\"28\" end=\"34\""));
	}

	@Test
	public void appositionExtractorPrintsAppositive() throws Exception {
		// A sentence built by hand from its tokenized text and parse tree, with the appositive NP
		// between two commas.
		SentenceInfo si = new SentenceInfo(1, 1, new TextInfo("Haloperidol , a dopamine antagonist , reduced symptoms .", 1),
				new TextInfo("(S1 (S (NP (NP (NN Haloperidol)) (, ,) (NP (DT a) (NN dopamine) (NN antagonist)) (, ,)) "
						+ "(VP (VBD reduced) (NP (NNS symptoms))) (. .)))", 1));
		// extract prints what it finds, so the check works on captured standard output.
		String out = captureOut(() -> new AppositionExtractor().extract(si));
		assertNotNull(out);
		assertTrue(out, out.contains("Appositive: "));
		assertTrue(out, out.contains("a dopamine antagonist"));
	}
}

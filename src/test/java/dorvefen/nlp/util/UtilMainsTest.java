/*
 * Runs the main methods of several nlp.util classes with no arguments; each reads fixed paths
 * under user.home or /tmp. The class points user.home at a temporary directory once for all tests
 * and links dev/java/dorvefen/conf there to conf in the working directory. put copies a resource
 * from /nlputil/ to the place a main reads from. captureOut collects printed output, and
 * runWithInput also feeds console commands through System.in. Assertions check the printed or
 * written text.
 */
package dorvefen.nlp.util;

import static dorvefen.CapturedOut.captureOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dorvefen.CapturedOut.Job;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The nlp.util mains run from their starts under a temporary home, on hand-made inputs.
 */
public class UtilMainsTest {
	/**
	 * Saved before the first test and restored after the last, so later test classes see the real
	 * home.
	 */
	static String oldHome;
	static Path home;

	@BeforeClass
	public static void makeHome() throws Exception {
		oldHome = System.getProperty("user.home");
		home = Files.createTempDirectory("utilhome");
		System.setProperty("user.home", home.toString());
		Files.createDirectories(home.resolve("dev/java/dorvefen"));
		// Paths.get("conf") resolves against the working directory, so the link only reaches the
		// project's conf folder when the tests run from the project root.
		Files.createSymbolicLink(home.resolve("dev/java/dorvefen/conf"), Paths.get("conf").toAbsolutePath());
	}

	@AfterClass
	public static void restoreHome() {
		System.setProperty("user.home", oldHome);
	}

	/**
	 * Parent directories are created first, and REPLACE_EXISTING lets reruns overwrite. Paths.get
	 * on the resource URI works only when resources are plain files, not entries inside a jar.
	 */
	static Path put(String resName, Path to) throws Exception {
		Files.createDirectories(to.getParent());
		return Files.copy(Paths.get(UtilMainsTest.class.getResource("/nlputil/" + resName).toURI()), to,
				StandardCopyOption.REPLACE_EXISTING);
	}

	@Test
	public void unicodeNormalizerMainReplacesKnownEscapes() throws Exception {
		// These two /tmp paths lie outside the temporary home and are not cleaned up.
		put("escapes_index.xml", Paths.get("/tmp/doc_5_index_ascii.xml"));
		UnicodeNormalizer.main(new String[0]);
		String xml = new String(Files.readAllBytes(Paths.get("/tmp/doc_5_index_corrected.xml")), "UTF-8");
		// The double spaces in the expected text come from the replacements being written with
		// spaces around them.
		assertTrue(xml, xml.contains("TNF- alpha  levels rose by 12 +/- 3 % in  beta -cell cultures ."));
		// unknown escapes are dropped, text that is no escape stays
		assertTrue(xml, xml.contains("The address 0x7e/ and an unknown code  stay ."));
	}

	@Test
	public void htmlExtractionUtilsMainMakesLatexTable() throws Exception {
		Path ner = home.resolve("dev/java/qametasearch/srl/corpus/schizophrenia/ner");
		// All six run folders get the same results file; only the baseline_npc copy is then
		// changed.
		String[] runs = { "baseline_wn", "baseline_pos", "baseline_npc", "wn_npc", "wn_pos", "wn_loc" };
		for (String run : runs) {
			put("crfner_results.html", ner.resolve(run + "/crfner_results.html"));
		}
		Path npc = ner.resolve("baseline_npc/crfner_results.html");
		String html = new String(Files.readAllBytes(npc), "UTF-8");
		Files.write(npc, html.replace("<td>drug</td><td>1.0</td><td>1.0</td><td>1.0</td>",
				"<td>drug</td><td>1.0</td><td>0.5</td><td>0.6667</td>").getBytes("UTF-8"));
		String out = captureOut(() -> HTMLExtractionUtils.main(new String[0]));
		assertTrue(out, out.contains("\\bf{+WN}  & \\bf{+POS}  & \\bf{+NPC}"));
		assertTrue(out, out.contains("Micro-averaged & 100.00 & 100.00 & 100.00"));
		// The altered cell 0.6667 appears as 66.67, scaled by 100 and rounded to two decimals.
		assertTrue(out, out.contains("drug & 100.00 & 100.00 & 66.67 & 100.00"));
	}

	@Test
	public void sanityCheckUtilsMainReportsMismatches() throws Exception {
		Path run1 = home.resolve("dev/java/qametasearch/runs/run1");
		put("sanity_training_di2xml_map.xml", run1.resolve("training_di2xml_map.xml"));
		put("sanity_test_di2xml_map.xml", run1.resolve("test_di2xml_map.xml"));
		String out = captureOut(() -> SanityCheckUtils.main(new String[0]));
		// Expects one test sentence absent from training and a headWord mismatch between patients
		// and patient.
		assertTrue(out, out.contains("# sentences in testing missing from training: 1"));
		assertTrue(out, out.contains("Feature mismatch: headWord  train value: patients test value:patient"));
		// the distance feature's idx may differ
		assertTrue(out, !out.contains("Feature mismatch: distance"));
	}

	@Test
	public void svmDebugUtilsMainWritesReadableFiles() throws Exception {
		Path svm = home.resolve(".SrlTool/classifier/svm");
		put("svm_training_di2xml_map.xml", home.resolve(".SrlTool/work/training_di2xml_map.xml"));
		put("train_Patient.dat", svm.resolve("train_Patient.dat"));
		// The model file holds only a version line.
		Files.write(svm.resolve("train_Patient.mdl"), "SVM-light Version V6.02\n".getBytes("UTF-8"));
		SVMDebugUtils.main(new String[0]);
		String hr = new String(Files.readAllBytes(svm.resolve("train_Patient.hr")), "UTF-8");
		// With limit -1, split keeps trailing empty pieces, so the piece count minus one equals
		// the number of "InstanceInfo::" occurrences; for example, "aXbX" splits into 3 pieces,
		// giving 2.
		assertEquals(2, hr.split("InstanceInfo::", -1).length - 1);
		assertTrue(hr, hr.startsWith("InstanceInfo::[instanceIdx=1,class=Patient,range=(14,22)\nPhrase:patients"));
	}

	static String runWithInput(String input, Job job) throws Exception {
		java.io.InputStream oldIn = System.in;
		// System.in is replaced by the given text and restored in finally, even if the job throws.
		System.setIn(new java.io.ByteArrayInputStream(input.getBytes("UTF-8")));
		try {
			return captureOut(job);
		} finally {
			System.setIn(oldIn);
		}
	}

	@Test
	public void indexXMLUtilsConsoleFindsCachesAndChecks() throws Exception {
		Path runs = home.resolve("dev/java/dorvefen/runs");
		Files.createDirectories(runs.resolve("common"));
		Files.copy(Paths.get(getClass().getResource("/ie/nom_srl_index.xml").toURI()),
				runs.resolve("common/finished_framenet_train_index.xml"), StandardCopyOption.REPLACE_EXISTING);
		put("ne_training_di2xml_map.xml", runs.resolve("run1/training_di2xml_map.xml"));
		// Each line is one console command, and the input ends with quit.
		String out = runWithInput("idx\nhaloperidol\nq\ndi show-ne list\ncache\ncheck\nquit\n",
				() -> IndexXMLUtils.main(new String[0]));
		assertTrue(out, out.contains("L:Treatment of patients with haloperidol (0,38) fe:A0"));
		assertTrue(out, out.contains("I: 'psychosis' head:psychosis cw:psychosis nes:disease"));
		assertTrue(out, out.contains("Labels accounted for:3 Missing:0 Total:3"));
		// Besides the printed lines, a data.ser file must now exist under runs/common.
		assertTrue(Files.isRegularFile(runs.resolve("common/data.ser")));
	}

	@Test
	public void srlErrorAnalysisConsoleMatchesPhrases() throws Exception {
		Path run32 = home.resolve("dev/java/qametasearch/runs/run32");
		Files.createDirectories(run32);
		// The first list holds the shorter phrase "Treatment of patients" and the second the full
		// phrase with haloperidol; both share the same sentence.
		java.util.List<dorvefen.nlp.types.SentenceFeatures> ai = new java.util.ArrayList<>(), labeled = new java.util.ArrayList<>();
		String s = "Treatment of patients with haloperidol improved psychosis .";
		ai.add(sentenceFeatures(s, "Treatment of patients", "psychosis"));
		labeled.add(sentenceFeatures(s, "Treatment of patients with haloperidol", "psychosis"));
		dorvefen.util.GenUtils.serialize(ai, run32.resolve("AIfilteredSFList.ser").toString());
		dorvefen.util.GenUtils.serialize(labeled, run32.resolve("srl_test_phrases.ser").toString());
		String out = runWithInput("f haloperidol\nll\nlm patients with haloperidol\nq\n",
				() -> SRLErrorAnalysis.main(new String[0]));
		assertTrue(out, out.contains(">>" + s));
		assertTrue(out, out.contains("===> Treatment of patients with haloperidol"));
		assertTrue(out, out.contains("Matched: Treatment of patients with haloperidol"));
	}

	/**
	 * The sentence is also set as the text, and each phrase feature has only its phrase filled.
	 */
	static dorvefen.nlp.types.SentenceFeatures sentenceFeatures(String s, String... phrases) {
		dorvefen.nlp.types.SentenceFeatures sf = new dorvefen.nlp.types.SentenceFeatures(s, 1, 1, 0);
		sf.setText(s);
		for (String p : phrases) {
			dorvefen.nlp.types.PhraseFeatures pf = new dorvefen.nlp.types.PhraseFeatures();
			pf.setPhrase(p);
			sf.addPhraseFeatures(pf);
		}
		return sf;
	}
}

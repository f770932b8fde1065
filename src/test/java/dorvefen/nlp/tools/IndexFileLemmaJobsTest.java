package dorvefen.nlp.tools;

import static org.junit.Assert.*;

import dorvefen.nlp.morph.MorphDBLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * IndexFileUpdater and SRLPrepTools, which find verbs through the Lemmanizer database that
 * nlp.properties names (loaded first from a small hand-made morphology file).
 */
public class IndexFileLemmaJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void loadMorphDB() throws Exception {
		// This runs once before the class's tests and fills the database named by nlp.properties
		// from the small morphology file.
		MorphDBLoader.main(new String[] { IndexFileJobsTest.res("/tools/morph_tools.txt").getPath() });
	}

	/** runs IndexFileUpdater on the file and returns its "_updated.xml" output, which is removed */
	String update(String index, String... args) throws Exception {
		// "-i index" is appended after the given arguments.
		String[] all = new String[args.length + 2];
		System.arraycopy(args, 0, all, 0, args.length);
		all[args.length] = "-i";
		all[args.length + 1] = index;
		IndexFileUpdater.main(all);
		// The output name replaces the trailing ".xml" with "_updated.xml". It is deleted after
		// reading, so the next update cannot read a stale file.
		File updated = new File(index.replaceFirst("\\.xml$", "_updated.xml"));
		String xml = IndexFileJobsTest.read(updated.getPath());
		updated.delete();
		return xml;
	}

	@Test
	public void updaterCommands() throws Exception {
		String s = IndexFileJobsTest.copy("/index/sample_index.xml", new File(tmp.getRoot(), "s.xml"));
		String u = IndexFileJobsTest.copy("/tools/updater_index.xml", new File(tmp.getRoot(), "u.xml"));

		// split gives one piece more than there are matches, so subtracting 1 counts src="ch"
		// attributes: 5.
		assertEquals(5, update(s, "-c", "apls", "-args", "ch").split("src=\"ch\"").length - 1);

		String xml = update(s, "-c", "source", "-pt", "ch", "-pas", "pb");
		// \d matches a single digit, so only trees with idx 0 to 9 are counted.
		assertEquals(3, xml.split("<pt idx=\"\\d\" src=\"ch\">").length - 1);
		assertTrue(xml.contains("<pasLabel argName=\"AM-TMP\" start=\"30\" end=\"43\" fgColor=\"#000000\" bgColor=\"#87CEEB\" src=\"pb\" />"));

		xml = update(s, "-c", "apb");
		assertTrue(xml.contains("<sentence lu=\"regulate.v\" frame=\"Control\" place=\"0\" start=\"19\" end=\"27\">"));
		assertTrue(xml.contains("<sentence lu=\"receive.v\" place=\"0\" start=\"9\" end=\"17\">"));
		assertTrue(xml.contains("<sentence lu=\"purchase.v\" frame=\"Commerce_buy\" place=\"0\" start=\"17\" end=\"26\">"));

		xml = update(s, "-c", "rep");
		assertFalse(xml.contains("The antibody"));
		assertTrue(xml.contains("Patients received"));

		// filter keeps the sentence whose verb lemmatizes to a listed predicate; "purchased" is
		// tagged JJ in document 2, so that document goes
		xml = update(u, "-c", "filter", "-args", "treat, purchase");
		assertFalse(xml.contains("<document idx=\"2\""));
		assertTrue(xml.contains("<sentence lu=\"treat.v\" place=\"0\" start=\"10\" end=\"16\">"));

		// replace_pt takes the tree of the alternative index where no listed verb is found
		xml = update(u, "-c", "replace_pt", "-args", "purchase,treat", "-a", s);
		assertTrue(xml.contains("(VBD was) (VP (VBN purchased) (PP"));
		assertTrue(xml.contains("(VBZ treats)"));

		// stdout is captured only around the ascii command and restored in finally.
		PrintStream oldOut = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			IndexFileUpdater.main(new String[] { "-c", "ascii", "-i", u });
		} finally {
			System.setOut(oldOut);
		}
		String text = new String(out.toByteArray(), StandardCharsets.UTF_8);
		assertTrue(text.contains("key:3_1_0_treat\nClozapine treats psychosis in Z\u00fcrich.\n>> non ASCII char \u00fcr (252)"));
		assertTrue(text.contains("# of sentences with non ASCII chars:1"));
	}

	@Test
	public void srlPrepToolsKeepsSentencesOfAllowedVerbs() throws Exception {
		String oldHome = System.getProperty("user.home");
		File home = tmp.newFolder("home");
		File predList = new File(home, "dev/java/asvmtools/conf/srl/finished_hand_tagged_srl_predicates_set2.list");
		predList.getParentFile().mkdirs();
		// The predicate list sits at a fixed path under the home; it is written before user.home
		// is switched.
		Files.write(predList.toPath(), "purchase\ntreat\ncause\n".getBytes(StandardCharsets.ISO_8859_1));
		File inDir = tmp.newFolder("in");
		IndexFileJobsTest.copy("/index/sample_index.xml", new File(inDir, "doc_1_index.xml"));
		IndexFileJobsTest.copy("/tools/pas_second_index.xml", new File(inDir, "doc_2_index.xml"));
		IndexFileJobsTest.copy("/index/sample_index.xml", new File(inDir, "doc_3_index.xml"));
		String merged = new File(tmp.getRoot(), "merged.xml").getPath();
		// user.home is switched only around main and restored in finally, even when main throws.
		System.setProperty("user.home", home.getPath());
		try {
			// -s 1 -e 2 selects doc_1 and doc_2 of the input directory.
			SRLPrepTools.main(new String[] { "-id", inDir.getPath(), "-s", "1", "-e", "2", "-o", merged });
		} finally {
			System.setProperty("user.home", oldHome);
		}
		String xml = new String(Files.readAllBytes(new File(merged).toPath()), StandardCharsets.UTF_8);
		// the second file's documents are shifted by 1000; doc_3 is out of range
		assertEquals(4, xml.split("<document ").length - 1);
		assertTrue(xml.contains("<document idx=\"2\">"));
		// (?s) lets .* cross newlines, so matches() spans the whole document.
		assertTrue(xml.matches("(?s).*<document idx=\"1001\">\\s*<sentence lu=\"cause.v\" place=\"0\" start=\"7\" end=\"13\">.*"));
		assertTrue(xml.contains("<sentence lu=\"treat.v\" place=\"0\" start=\"10\" end=\"16\">"));
		assertTrue(xml.contains("<pt idx=\"1\" src=\"ch\">(S1 (S (NP (NN Clozapine))"));
		assertFalse(xml.contains("regulate.v"));

		// single-file form with a predicate file
		File preds = tmp.newFile("preds.list");
		Files.write(preds.toPath(), "regulate\nreceive\n".getBytes(StandardCharsets.UTF_8));
		String out = new File(tmp.getRoot(), "single.xml").getPath();
		// This runs with the original user.home, and the predicates come from the -pred file
		// instead.
		SRLPrepTools.main(new String[] { "-i", new File(inDir, "doc_1_index.xml").getPath(), "-o", out, "-pred", preds.getPath() });
		xml = new String(Files.readAllBytes(new File(out).toPath()), StandardCharsets.UTF_8);
		assertTrue(xml.contains("<sentence lu=\"regulate.v\" frame=\"Control\" place=\"0\" start=\"19\" end=\"27\">"));
		assertTrue(xml.contains("<sentence lu=\"receive.v\" place=\"0\" start=\"9\" end=\"17\">"));
		assertFalse(xml.contains("purchase.v"));
	}
}

/*
 * Tests the prep command of UMLSTools end to end. Each test serializes a list of SentenceFeatures
 * with phrase features and runs main with -cmd prep. It then reads back the XML written to -o and
 * checks its psti elements and their st children. Before every test the SQLite UMLS database is
 * rebuilt by deleting its file and running two SQL scripts through DBUtils' UMLS connection. The
 * acronym test also points user.home at a temporary folder so that a copied acronyms.xml is found
 * there, and it passes an expansion file with -a.
 */
package dorvefen.nlp.tools;

import static org.junit.Assert.*;

import dorvefen.nlp.types.PhraseFeatures;
import dorvefen.nlp.types.SentenceFeatures;
import dorvefen.util.DBUtils;
import dorvefen.util.GenUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * UMLSTools -cmd prep over the UMLS database of qametasearch.properties (SQLite
 * target/umls.db), created from the shipped schema and loaded with a few hand-made rows.
 */
public class UMLSToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Whole-line "--" comments are removed with a multiline regex. The text is then split at each
	 * semicolon followed by optional whitespace and a newline, so a semicolon that ends a line
	 * ends a statement, while one inside a line stays in it. Blank pieces, such as the text after
	 * the last semicolon, are not executed.
	 */
	static void runScript(Statement st, String resource) throws Exception {
		String sql = new String(UMLSToolsTest.class.getResourceAsStream(resource).readAllBytes(),
				StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
		for (String s : sql.split(";\\s*\n")) {
			if (s.trim().length() > 0)
				st.execute(s);
		}
	}

	/**
	 * Sets only the phrase, its content word and that word's POS tag, the three fields these prep
	 * inputs need.
	 */
	static PhraseFeatures pf(String phrase, String cw, String pos) {
		PhraseFeatures pf = new PhraseFeatures();
		pf.setPhrase(phrase);
		pf.setContentWord(cw);
		pf.setContentWordPOS(pos);
		return pf;
	}

	@Before
	public void createDB() throws Exception {
		new File("target").mkdirs();
		// Deleting target/umls.db before connecting gives each test a database built only by the
		// two scripts below, with nothing left from an earlier test.
		new File("target/umls.db").delete();
		Connection con = DBUtils.getUMLSConnection();
		Statement st = con.createStatement();
		// The schema script runs before the rows script because the inserts need the tables.
		runScript(st, "/sql/umls_tables.sql");
		runScript(st, "/tools/umls/umls_rows.sql");
		st.close();
		con.close();
	}

	@Test
	public void prepFindsSemanticTypesOfNounHeads() throws Exception {
		List<SentenceFeatures> sfList = new ArrayList<SentenceFeatures>();
		// Of the four phrases, the test expects psti output only for "Dopamine" and "schizophrenia
		// patients", in input order. The verb phrase and the anti-inflammatory phrase must yield
		// no psti.
		SentenceFeatures sf = new SentenceFeatures("Dopamine levels were raised in schizophrenia patients .", 0, 1, 0);
		sf.addPhraseFeatures(pf("Dopamine", "Dopamine", "NN"));
		sf.addPhraseFeatures(pf("were raised", "raised", "VBN"));
		sf.addPhraseFeatures(pf("schizophrenia patients", "patients", "NNS"));
		sf.addPhraseFeatures(pf("anti-inflammatory treatment", "anti-inflammatory", "NN"));
		sfList.add(sf);
		File ser = new File(tmp.getRoot(), "sf.ser");
		GenUtils.serialize(sfList, ser.getPath());
		File out = new File(tmp.getRoot(), "umls.xml");

		UMLSTools.main(new String[] { "-cmd", "prep", "-s", ser.getPath(), "-o", out.getPath() });

		List<?> pstis = GenUtils.loadXML(out.getPath()).getChildren("psti");
		assertEquals(2, pstis.size());
		Element dopamine = (Element) pstis.get(0);
		assertEquals("Dopamine", dopamine.getAttributeValue("cw"));
		// Dopamine must carry two semantic types, and the second phrase's first type must be
		// Pathologic Function.
		assertEquals(2, dopamine.getChildren("st").size());
		Element st2 = (Element) ((Element) pstis.get(1)).getChildren("st").get(0);
		assertEquals("Pathologic Function", st2.getAttributeValue("sty"));
	}

	@Test
	public void acronymIsLookedUpByItsExpansion() throws Exception {
		String oldHome = System.getProperty("user.home");
		// The acronyms file is looked up under user.home, so home is redirected to the temporary
		// folder. It is restored in finally so that later tests see the real home even if an
		// assertion fails.
		System.setProperty("user.home", tmp.getRoot().getPath());
		try {
			File acrFile = new File(tmp.getRoot(), "dev/java/qametasearch/conf/acronym/acronyms.xml");
			acrFile.getParentFile().mkdirs();
			Files.copy(getClass().getResourceAsStream("/conf/acronym/acronyms.xml"), acrFile.toPath());
			File acrExp = new File(tmp.getRoot(), "acr_exp.xml");
			// The doc element carries docIdx 4, and the sentence below is built with 4 as its
			// second argument; the expansion maps SZ to Schizophrenia.
			Files.write(acrExp.toPath(), ("<acronym-expansions><doc docIdx=\"4\"><acronym text=\"SZ\">"
					+ "<expansion>Schizophrenia</expansion></acronym></doc></acronym-expansions>").getBytes(StandardCharsets.UTF_8));
			List<SentenceFeatures> sfList = new ArrayList<SentenceFeatures>();
			SentenceFeatures sf = new SentenceFeatures("SZ patients were treated .", 0, 4, 0);
			sf.addPhraseFeatures(pf("SZ", "SZ", "NN"));
			sfList.add(sf);
			File ser = new File(tmp.getRoot(), "sf.ser");
			GenUtils.serialize(sfList, ser.getPath());
			File out = new File(tmp.getRoot(), "umls.xml");

			UMLSTools.main(new String[] { "-cmd", "prep", "-s", ser.getPath(), "-o", out.getPath(), "-a", acrExp.getPath() });

			Element psti = GenUtils.loadXML(out.getPath()).getChild("psti");
			// SZ itself is not in the database rows, so the expected CUI can only come from
			// looking up the expansion.
			assertEquals("C0036341", psti.getChild("st").getAttributeValue("cui"));
		} finally {
			System.setProperty("user.home", oldHome);
		}
	}
}

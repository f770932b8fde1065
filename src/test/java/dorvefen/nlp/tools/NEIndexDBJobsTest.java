package dorvefen.nlp.tools;

import static dorvefen.CapturedOut.captureOut;
import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import org.jdom.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The PostgreSQL-backed NE index jobs on hand-made files, with the tables of
 * sql/ner_index_map.sql in the qametasearch database on localhost. What a test adds there (the
 * tables too, if they were not there before) it takes away again.
 */
public class NEIndexDBJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Connection con;
	NEAbstractIndexMerger merger;
	InputStream oldIn;
	boolean tablesWereThere;

	@Before
	public void setUp() throws Exception {
		Properties p = FileUtils.loadProperties("qametasearch.properties");
		con = DriverManager.getConnection(p.getProperty("db.url"), p.getProperty("db.user"), p.getProperty("db.pwd"));
		String ddl = new String(getClass().getResourceAsStream("/sql/ner_index_map.sql").readAllBytes(),
				StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
		Statement st = con.createStatement();
		ResultSet rs = st.executeQuery("select to_regclass('ne_index_map') is not null");
		rs.next();
		tablesWereThere = rs.getBoolean(1);
		for (String sql : ddl.split(";")) {
			if (sql.trim().length() > 0)
				st.execute(sql);
		}
		st.close();
		oldIn = System.in;
	}

	@After
	public void tearDown() throws Exception {
		System.setIn(oldIn);
		if (merger != null) {
			merger.shutdown();
			Statement st = con.createStatement();
			for (String t : new String[] { "ne_index_map", "abner_index_map", "ner_idx_file_info" })
				st.executeUpdate("delete from " + t + " where file_id = " + merger.theFileID);
			st.close();
		}
		if (!tablesWereThere)
			con.createStatement().execute("drop table ne_index_map, abner_index_map, ner_idx_file_info");
		con.close();
	}

	File copy(String name) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.copy(getClass().getResourceAsStream("/tools/ner/" + name), f.toPath());
		return f;
	}

	@Test
	public void bioMergeStoresPairsAndAddsTheEntities() throws Exception {
		File iob = copy("doc_1_pos_npc.iob");
		File index = copy("doc_1_index.xml");
		merger = new NEAbstractIndexMerger(iob.getPath(), index.getPath());
		merger.startup();
		merger.createMatchingIndexPairs(true);
		assertEquals("{0=0, 1=2}", merger.getBioIndexMap().toString());
		merger.merge(true);

		List<?> sentences = GenUtils.loadXML(index.getPath()).getChild("file").getChild("document")
				.getChildren("sentence");
		assertEquals(0, ((Element) sentences.get(1)).getChildren("ne").size());
		List<?> nes = ((Element) sentences.get(2)).getChildren("ne");
		assertEquals(2, nes.size());
		Element ne = (Element) nes.get(1);
		assertEquals("symptom", ne.getAttributeValue("type"));
		assertEquals("22", ne.getAttributeValue("start"));
		assertEquals("39", ne.getAttributeValue("end"));
	}

	/** Two tagged drugs in a sentence whose index holds one drug ne: the second gets its own. */
	@Test
	public void neFixAddsTheSecondEntityOfAType() throws Exception {
		File iob = new File(tmp.getRoot(), "two.iob"), index = new File(tmp.getRoot(), "two_index.xml");
		Files.write(iob.toPath(), ("Clozapine|B-drug:{NN,NPC} and|O:{CC} haloperidol|B-drug:{NN,NPC} reduced|O:{VBD} "
				+ "symptoms|O:{NNS} .|O:{.}\n").getBytes(StandardCharsets.ISO_8859_1));
		Files.write(index.toPath(), ("<index><file xml=\"two.xml\" in=\"two.in\" out=\"two.out\"><document idx=\"1\"><sentence>"
				+ "<text idx=\"0\">Clozapine and haloperidol reduced symptoms.</text><ne type=\"drug\" start=\"0\" end=\"4\" status=\"init\" />"
				+ "</sentence></document></file></index>").getBytes(StandardCharsets.UTF_8));
		IndexFileNERangeFixer fixer = new IndexFileNERangeFixer(iob.getPath(), index.getPath());
		merger = fixer;
		fixer.startup();
		fixer.createMatchingIndexPairs(true);
		fixer.fix2(true, index.getPath());

		List<?> nes = GenUtils.loadXML(index.getPath()).getChild("file").getChild("document")
				.getChild("sentence").getChildren("ne");
		assertEquals(2, nes.size());
		assertEquals("0", ((Element) nes.get(0)).getAttributeValue("start"));
		assertEquals("9", ((Element) nes.get(0)).getAttributeValue("end"));
		assertEquals("14", ((Element) nes.get(1)).getAttributeValue("start"));
		assertEquals("25", ((Element) nes.get(1)).getAttributeValue("end"));
	}

	@Test
	public void labelFixTakesTheCorrectedRange() throws Exception {
		File index = copy("labels_index.xml");
		System.setIn(new ByteArrayInputStream("i\nc\n22,39\ny\n".getBytes(StandardCharsets.UTF_8)));
		IndexFileNERangeFixer fixer = new IndexFileNERangeFixer(new File(tmp.getRoot(), "none.iob").getPath(),
				index.getPath());
		merger = fixer;
		fixer.startup();
		fixer.sanityCheck4Labels(index.getPath(), true, true);

		List<?> labels = GenUtils.loadXML(index.getPath()).getChild("file").getChild("document")
				.getChild("sentence").getChildren("label");
		assertEquals("9", ((Element) labels.get(0)).getAttributeValue("end"));
		assertEquals("22", ((Element) labels.get(1)).getAttributeValue("start"));
		assertEquals("39", ((Element) labels.get(1)).getAttributeValue("end"));
	}

	/**
	 * The main's NE path at its fixed place: on a table without pairs for the file it stores them
	 * first, then prints each pair. The files are made there only if they are not there yet.
	 */
	@Test
	public void neMainStoresThePairsItPrints() throws Exception {
		File dir = new File("/home/jdoe/dev/java/qametasearch/srl/corpus/schizophrenia");
		File made = dir;
		while (!made.getParentFile().exists())
			made = made.getParentFile();
		assumeFalse("the main's files are there already", dir.exists());
		PreparedStatement pst = con.prepareStatement("select file_id from ner_idx_file_info where index_file = ?");
		pst.setString(1, dir + "/new_index/doc_1_index.xml");
		assumeFalse("the main's file pair is stored already", pst.executeQuery().next());
		try {
			new File(dir, "ner").mkdirs();
			new File(dir, "new_index").mkdirs();
			Files.copy(getClass().getResourceAsStream("/tools/ner/doc_1_pos_npc.iob"), new File(dir, "ner/doc_1_pos_npc.iob").toPath());
			Files.copy(getClass().getResourceAsStream("/tools/ner/doc_1_index.xml"), new File(dir, "new_index/doc_1_index.xml").toPath());
			String out = captureOut(() -> NEAbstractIndexMerger.main(new String[0]));
			assertTrue(out, out.contains("I: Dopamine levels were raised in 40 patients.\n"));
			assertTrue(out, out.contains("I: Clozapine reduced the positive symptoms.\n"));
			assertFalse(out, out.contains("I: The study"));
		} finally {
			ResultSet rs = pst.executeQuery();
			if (rs.next()) {
				merger = new NEAbstractIndexMerger("", "");
				merger.theFileID = rs.getInt(1);
			}
			pst.close();
			FileUtils.deleteRecursively(made);
		}
	}
}

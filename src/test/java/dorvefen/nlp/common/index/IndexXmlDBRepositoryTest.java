/*
 * Runs IndexXmlDBRepository.main against a temporary home holding a sample index XML, then opens
 * the SQLite file main wrote and checks row counts and joins between sentences, named entities,
 * labels and text. The helpers run a query and collect its first column as strings: values reads
 * every row, single requires exactly one, column formats the list.
 */
package dorvefen.nlp.common.index;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IndexXmlDBRepositoryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs the main as a user would, with ${home} pointing at a temporary home that holds the
	 * index XML at the path main reads.
	 */
	@Test
	public void mainLoadsIndexXmlIntoSQLite() throws Exception {
		File home = tmp.getRoot();
		File ieDir = new File(home, "dev/java/qametasearch/ie");
		ieDir.mkdirs();
		// The db directory is made here, so the database file main writes under it has a place to
		// go.
		new File(home, "dev/java/qametasearch/db").mkdirs();
		try (InputStream in = getClass().getResourceAsStream("/index/sample_index.xml")) {
			// The copied name, doc_1_index_ie.xml, is what file_info must record.
			Files.copy(in, new File(ieDir, "doc_1_index_ie.xml").toPath());
		}
		String oldHome = System.getProperty("user.home");
		// user.home points at the temporary folder only during main and is restored in finally.
		System.setProperty("user.home", home.getAbsolutePath());
		try {
			IndexXmlDBRepository.main(new String[0]);
		} finally {
			System.setProperty("user.home", oldHome);
		}

		File dbFile = new File(home, "dev/java/qametasearch/db/index_xml.db");
		try (Connection con = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
				Statement st = con.createStatement()) {
			assertEquals("doc_1_index_ie.xml", single(st, "select xml from file_info"));
			assertEquals("2", single(st, "select count(*) from document_info"));
			assertEquals("3", single(st, "select count(*) from sentence_info"));
			assertEquals("6", single(st, "select count(*) from text_info"));
			// NEs and labels are linked to the sentence they belong to
			assertEquals("[disease, drug, protein]", column(st, "select n.type from named_entity n join sentence_info s on n.si_id = s.id"
					+ " where s.doc_idx = 1 order by n.type"));
			// SQLite's || joins fe, start and end, for example "Goods:0-12".
			assertEquals("[Goods:0-12, Seller:32-37]", column(st, "select l.fe || ':' || l.start || '-' || l.end from label_info l"
					+ " join sentence_info s on l.si_id = s.id where s.doc_idx = 2 order by l.fe"));
			assertEquals("Patients received haloperidol for six weeks.", single(st, "select t.text_st from text_info t"
					+ " join sentence_info s on t.si_id = s.id where s.doc_idx = 1 and s.sent_idx = 2 and t.name = 'text'"));
		}
	}

	/**
	 * Fails unless the query returns exactly one row.
	 */
	private static String single(Statement st, String sql) throws Exception {
		List<String> values = values(st, sql);
		assertEquals(1, values.size());
		return values.get(0);
	}

	private static String column(Statement st, String sql) throws Exception {
		// List.toString gives the "[a, b]" form the checks compare against.
		return values(st, sql).toString();
	}

	private static List<String> values(Statement st, String sql) throws Exception {
		List<String> values = new ArrayList<String>();
		// Each result set is closed after use, so one Statement can run every query.
		try (ResultSet rs = st.executeQuery(sql)) {
			while (rs.next())
				values.add(rs.getString(1));
		}
		return values;
	}
}

/*
 * Builds an in-memory SQLite database from the WSD schema script and saves two AbstractStats
 * records, ids 7 and 8, that share the word "haloperidol" and the category "drug". Each record is
 * read back by id to check that word counts, word categories and categories stay with their own
 * abstract.
 */
package dorvefen.nlp.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gnu.trove.TObjectIntHashMap;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Test;

/**
 * AbstractStats saved to and read back from the WSD statistics tables (schema sql/wsd_tables.sql).
 */
public class AbstractStatsDBTest {

	@Test
	public void roundTripThroughDB() throws Exception {
		// The in-memory database lasts only as long as this connection, which try-with-resources
		// closes.
		try (Connection con = DriverManager.getConnection("jdbc:sqlite::memory:")) {
			try (Statement st = con.createStatement()) {
				String ddl = new String(Files.readAllBytes(Paths.get("src/main/resources/sql/wsd_tables.sql")), "UTF-8");
				// Comment lines are removed before splitting, so a ";" inside a comment cannot cut
				// a statement; each piece is run alone, and blank pieces such as the one after the
				// last ";" are skipped.
				for (String s : ddl.replaceAll("(?m)^--.*$", "").split(";")) {
					if (s.trim().length() > 0) st.execute(s);
				}
			}
			AbstractStats as = new AbstractStats(7);
			as.addCategory("mental disorder");
			as.addCategory("drug");
			TObjectIntHashMap freqs = new TObjectIntHashMap();
			freqs.put("haloperidol", 3);
			freqs.put("patient", 5);
			as.setWordFreqMap(freqs);
			as.addWordCategory("haloperidol", "drug");
			as.toDB(con);
			// a second abstract sharing a word and a category
			AbstractStats as2 = new AbstractStats(8);
			as2.addCategory("drug");
			TObjectIntHashMap freqs2 = new TObjectIntHashMap();
			freqs2.put("haloperidol", 1);
			as2.setWordFreqMap(freqs2);
			as2.addWordCategory("haloperidol", "drug");
			as2.toDB(con);

			AbstractStats back = AbstractStats.fromDB(con, 7);
			assertEquals(3, back.getWordFreqMap().get("haloperidol"));
			assertEquals(5, back.getWordFreqMap().get("patient"));
			assertTrue(back.hasCategory("haloperidol", "drug"));
			assertTrue(back.getCategories().contains("drug"));
			// Abstract 8 reads back 1 while abstract 7 still reads 3, so saving the shared word
			// for 8 did not overwrite 7's row.
			assertEquals(1, AbstractStats.fromDB(con, 8).getWordFreqMap().get("haloperidol"));
		}
	}
}

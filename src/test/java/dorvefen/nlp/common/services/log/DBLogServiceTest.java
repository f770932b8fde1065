package dorvefen.nlp.common.services.log;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dorvefen.nlp.util.UnicodeNormalizer;

public class DBLogServiceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * As Abstract2IndexXmlFileConverter uses it: the "unicode" log in the directory that
	 * qametasearch.properties names (${home} pointed at a temporary home), written by
	 * UnicodeNormalizer for an escape it cannot map, then shut down and read back.
	 */
	@Test
	public void unmappedEscapeIsLoggedToSQLite() throws Exception {
		String oldHome = System.getProperty("user.home");
		System.setProperty("user.home", tmp.getRoot().getAbsolutePath());
		try {
			DBLogService log = DBLogService.getInstance("unicode");
			UnicodeNormalizer.handleUnicodeEscapes4Text("a private 0xe000 sign", log);
			log.logInfo("done", "Abstract2IndexXmlFileConverter", "doc_5.xml");
		} finally {
			DBLogService.shutdown("unicode");
			System.setProperty("user.home", oldHome);
		}

		File db = new File(tmp.getRoot(), "dev/java/dorvefen/db/log/unicode.db");
		StringBuilder sb = new StringBuilder();
		try (Connection con = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
				Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select msg, src, log_type, on_input, time_stamp is not null from logs order by id")) {
			while (rs.next()) {
				sb.append(rs.getString(1)).append('|').append(rs.getString(2)).append('|').append(rs.getString(3))
						.append('|').append(rs.getString(4)).append('|').append(rs.getInt(5)).append('\n');
			}
		}
		assertEquals("Unrecognized unicode (hex):0xe000|UnicodeNormalizer|info|null|1\n"
				+ "done|Abstract2IndexXmlFileConverter|info|doc_5.xml|1\n", sb.toString());
	}
}

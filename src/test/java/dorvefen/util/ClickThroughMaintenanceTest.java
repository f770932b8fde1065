package dorvefen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Needs the PostgreSQL database qametasearch on localhost, reached as the job reaches it (user
 * postgres, no password; .ci/services sets that up). The field table is made anew from the DDL
 * that ships with the code; a field table that was there is set aside and put back afterwards.
 */
public class ClickThroughMaintenanceTest {
	private boolean fieldWasThere;

	private Connection connect() throws Exception {
		// These credentials are the same ones given in the class comment.
		return DriverManager.getConnection("jdbc:postgresql://localhost/qametasearch", "postgres", "");
	}

	@Before
	public void freshFieldTable() throws Exception {
		String ddl;
		try (InputStream in = getClass().getResourceAsStream("/persistent/field_schema.sql")) {
			ddl = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		try (Connection con = connect(); Statement st = con.createStatement()) {
			// to_regclass gives null instead of an error when no such table exists, so this check
			// also works on a database without field.
			ResultSet rs = st.executeQuery("select to_regclass('field') is not null");
			rs.next();
			fieldWasThere = rs.getBoolean(1);
			if (fieldWasThere)
				st.execute("alter table field rename to field_before_test");
			st.execute(ddl);
		}
	}

	@After
	public void restoreFieldTable() throws Exception {
		try (Connection con = connect(); Statement st = con.createStatement()) {
			// The test table is dropped before the rename, which frees the name field for the
			// table set aside.
			st.execute("drop table field");
			if (fieldWasThere)
				st.execute("alter table field_before_test rename to field");
		}
	}

	private String fields() throws Exception {
		StringBuilder sb = new StringBuilder();
		try (Connection con = connect(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select name, description from field order by field_id")) {
			while (rs.next()) {
				sb.append(rs.getString(1)).append('=').append(rs.getString(2)).append(';');
			}
		}
		return sb.toString();
	}

	@Test
	public void mainSeedsTheThreeFields() throws Exception {
		ClickThroughMaintenance.main(new String[0]);
		assertEquals("title=title of the document;"
				+ "journal=Scientific Journal the document is published;"
				+ "abstract=The abstract of the document;", fields());
	}

	/** A failing third insert takes back the first two: the seeding is one transaction. */
	@Test
	public void failedInsertRollsBackTheOthers() throws Exception {
		try (Connection con = connect(); Statement st = con.createStatement()) {
			// abstract is the third name main seeds, so its third insert meets this name already
			// in the table.
			st.executeUpdate("insert into field (name, description) values ('abstract', 'kept')");
		}
		try {
			ClickThroughMaintenance.main(new String[0]);
			fail("duplicate field name was accepted");
		} catch (SQLException expected) {
		}
		// title and journal were inserted before the failure, and they are gone again. Only the
		// row made before main remains.
		assertEquals("abstract=kept;", fields());
	}
}

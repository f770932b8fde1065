/*
 * Reads the rows of one database table, opened with JDBC settings taken from nif.properties, and
 * either prints them or writes them as an XML lookup file. Both readers switch the schema search
 * path to dv before querying, and they close only their statements, leaving the connection to the
 * caller, as main does.
 */
package dorvefen.util.nif;

import dorvefen.nlp.util.StringUtils;
import dorvefen.util.DBUtils;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.jdom.Element;

public class OrganismLookupUtils {

	/**
	 * Uses the disco.jdbc.url, disco.jdbc.user and disco.jdbc.pwd properties; the caller owns the
	 * returned connection and must close it.
	 */
	public static Connection getDiscoConnection() throws Exception {
		// the database is a setting (nif.properties)
		Properties props = FileUtils.loadProperties("nif.properties");
		String dbURL = props.getProperty("disco.jdbc.url");
		String dbUser = props.getProperty("disco.jdbc.user");
		String dbPwd = props.getProperty("disco.jdbc.pwd");
		Connection con = DriverManager.getConnection(dbURL, dbUser, dbPwd);
		return con;
	}

	public static void listOrganismNames(Connection con) throws SQLException {
		PreparedStatement pst = null;
		try {
			// Sets the search path so the unqualified table name below resolves in schema dv.
			pst = con.prepareStatement("set search_path to 'dv'");
			pst.executeUpdate();
			pst.close();

			pst = con
					.prepareStatement("select name, database, species, catalog_id from nif_0000_08137_1");
			ResultSet rs = pst.executeQuery();

			while (rs.next()) {
				// Prints species first, then name, database and catalog id, unlike the column
				// order of the query.
				System.out
						.println(rs.getString(3) + "," + rs.getString(1) + ", " + rs.getString(2)
								+ ", " + rs.getString(4));
			}
			rs.close();
		} finally {
			DBUtils.close(pst);
		}
	}

	public static void prepLookupTable(Connection con, File outFile) throws Exception {
		PreparedStatement pst = null;
		// Each row becomes an "ar" element under the "animals" root, with the name stripped of
		// HTML and attributes db, species and catId added only when the column is not null.
		Element rootEl = new Element("animals");

		try {
			pst = con.prepareStatement("set search_path to 'dv'");
			pst.executeUpdate();
			pst.close();

			pst = con
					.prepareStatement("select name, database, species, catalog_id from nif_0000_08137_1");
			ResultSet rs = pst.executeQuery();

			while (rs.next()) {
				String name = rs.getString(1);
				String database = rs.getString(2);
				String species = rs.getString(3);
				String catalogId = rs.getString(4);

				name = StringUtils.stripHTMLSimple(name);

				System.out.println(species + "," + name + ", " + database + ", " + catalogId);
				Element el = new Element("ar");
				el.setAttribute("name", name);
				if (database != null)
					el.setAttribute("db", database);
				if (species != null)
					el.setAttribute("species", species);
				if (catalogId != null)
					el.setAttribute("catId", catalogId);
				rootEl.addContent(el);
			}
			rs.close();

			// save to file
			GenUtils.saveXML(rootEl, outFile.getAbsolutePath());
		} finally {
			DBUtils.close(pst);
		}
	}

	public static void main(String[] args) throws Exception {

		String homeDir = System.getProperty("user.home");
		Connection con = null;
		try {
			con = getDiscoConnection();
			// The lookup file is written to ner_nif/animal_lt.xml under the user's home directory.
			prepLookupTable(con, new File(homeDir + "/ner_nif/animal_lt.xml"));
		} finally {
			DBUtils.closeConnection(con);
		}
	}

}

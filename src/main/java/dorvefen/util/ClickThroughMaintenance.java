/*
 * Opens a JDBC connection to a local PostgreSQL database, inserts three Field rows in one
 * transaction, and closes the connection. startup must run before prepFields, since con is null
 * until then. shutdown skips closing when no connection was made.
 */
package dorvefen.util;

import dorvefen.persistent.Field;
import dorvefen.persistent.FieldDAO;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Helper class for click-through maintenance tasks.
 * 
 */
public class ClickThroughMaintenance {
	Connection con;

	public void startup() throws Exception {
		Class.forName("org.postgresql.Driver").newInstance();
		String dbURL = "jdbc:postgresql://localhost/qametasearch";
		con = DriverManager.getConnection(dbURL, "postgres", "");
	}
	public void shutdown() {
		if (con != null) {
			try {
				con.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	public void prepFields() throws Exception {
		FieldDAO dao = new FieldDAO();
		try {
			// With autocommit off, the three inserts are committed together. Any failure rolls all
			// of them back, and the exception is then rethrown.
			con.setAutoCommit(false);
			Field field = new Field("title", "title of the document");
			dao.insert(con, field);
			field = new Field("journal", "Scientific Journal the document is published");
			dao.insert(con, field);
			field = new Field("abstract", "The abstract of the document");
			dao.insert(con, field);
			con.commit();
		} catch(Exception x) {
			con.rollback();
			throw x;
		}
	}
	public static void main(String[] args) throws Exception {
		ClickThroughMaintenance man = new ClickThroughMaintenance();
		// The finally block closes the connection even when startup or an insert fails.
		try {
			man.startup();
			man.prepFields();
		} finally {
			man.shutdown();
		}
	}
}

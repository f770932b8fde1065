package dorvefen.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * JDBC helpers: quiet closing and the UMLS database connection.
 */
public class DBUtils {
	protected DBUtils() {
	}

	/**
	 * A failing close is swallowed, so this can sit in a finally block without replacing the
	 * exception already in flight.
	 */
	public static void close(Statement st) {
		if (st != null) {
			try {
				st.close();
			} catch (SQLException x) {
				// ignore
			}
		}
	}

	public static void closeConnection(Connection con) {
		if (con != null) {
			try {
				con.close();
			} catch (SQLException x) {
				// ignore
			}
		}
	}

	/**
	 * Opens the UMLS database named by umls.jdbc.url, umls.jdbc.user and umls.jdbc.pwd in
	 * qametasearch.properties.
	 */
	public static Connection getUMLSConnection() throws Exception {
		// The properties file is read again on every call. The caller owns the returned connection
		// and must close it. An unset user or password is passed on as null.
		Properties props = FileUtils.loadProperties("qametasearch.properties");
		String url = props.getProperty("umls.jdbc.url");
		if (url == null) {
			throw new Exception("umls.jdbc.url is not set in qametasearch.properties");
		}
		return DriverManager.getConnection(url, props.getProperty("umls.jdbc.user"),
				props.getProperty("umls.jdbc.pwd"));
	}
}

package dorvefen.nlp.coreference.wsd.db;

import dorvefen.util.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Shared JDBC plumbing of the WSD statistics DAOs.
 */
public abstract class BaseDAO {
	/**
	 * DAOs never close this connection. The caller owns its lifetime and its transactions.
	 */
	protected Connection con;

	protected BaseDAO(Connection con) {
		this.con = con;
	}

	/** Runs an update with int/String parameters. */
	protected int update(String sql, Object... params) throws SQLException {
		PreparedStatement st = null;
		try {
			st = prepare(sql, params);
			return st.executeUpdate();
		} finally {
			DBUtils.close(st);
		}
	}

	/** @return the int in the first column of the first row, or null if there is no row */
	protected Integer queryInt(String sql, Object... params) throws SQLException {
		PreparedStatement st = null;
		try {
			st = prepare(sql, params);
			ResultSet rs = st.executeQuery();
			// getInt reads a SQL NULL as 0, so a row holding NULL gives 0. Only a missing row
			// gives null.
			Integer value = rs.next() ? Integer.valueOf(rs.getInt(1)) : null;
			rs.close();
			return value;
		} finally {
			DBUtils.close(st);
		}
	}

	protected PreparedStatement prepare(String sql, Object... params) throws SQLException {
		PreparedStatement st = con.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			// JDBC parameters are 1-based. Any parameter that is not an Integer reaches the String
			// cast, so other types throw ClassCastException.
			if (params[i] instanceof Integer) st.setInt(i + 1, (Integer) params[i]);
			else st.setString(i + 1, (String) params[i]);
		}
		return st;
	}

	/** A new id for the table: one above the largest so far. */
	protected int nextId(String table) throws SQLException {
		// On an empty table max(id) returns one row holding NULL, which queryInt reads as 0, so
		// the first id is 1. A maximum of 41 gives 42.
		Integer max = queryInt("select max(id) from " + table);
		return max == null ? 1 : max + 1;
	}
}

package dorvefen.nlp.coreference.wsd.db;

import dorvefen.util.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Table wsd_categories: category names and their ids.
 */
public class WSDCategoriesDAO extends BaseDAO {

	public WSDCategoriesDAO(Connection con) {
		super(con);
	}

	/**
	 * Saves the category unless already stored.
	 * 
	 * @return the category's id
	 */
	public int save(String category) throws SQLException {
		// An existing category returns its stored id, so save also serves as get-or-create.
		Integer id = queryInt("select id from wsd_categories where category = ?", category);
		if (id != null) return id;
		// A new id is one above the current maximum, or 1 for an empty table.
		int newId = nextId("wsd_categories");
		update("insert into wsd_categories (id, category) values (?, ?)", newId, category);
		return newId;
	}

	/**
	 * @throws SQLException if the category is not stored
	 */
	public int getCategoryId(String category) throws SQLException {
		Integer id = queryInt("select id from wsd_categories where category = ?", category);
		// Unlike getCategory, an unknown category is an error here rather than null.
		if (id == null) throw new SQLException("Unknown category:" + category);
		return id;
	}

	/** @return the category name, or null if there is none with the id */
	public String getCategory(int categoryId) throws SQLException {
		PreparedStatement st = null;
		try {
			st = prepare("select category from wsd_categories where id = ?", categoryId);
			ResultSet rs = st.executeQuery();
			String category = rs.next() ? rs.getString(1) : null;
			rs.close();
			return category;
		} finally {
			DBUtils.close(st);
		}
	}
}

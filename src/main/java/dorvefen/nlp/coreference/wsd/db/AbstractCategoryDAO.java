package dorvefen.nlp.coreference.wsd.db;

import dorvefen.util.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Table wsd_abstract_categories: the categories of the words of an abstract.
 */
public class AbstractCategoryDAO extends BaseDAO {

	public AbstractCategoryDAO(Connection con) {
		super(con);
	}

	/** Stores the word's category in the abstract unless already stored. */
	public void save(int categoryId, int abstractId, int wordId) throws SQLException {
		// A non-null result means the triple is already stored, so repeated saves leave a single
		// row.
		if (queryInt("select category_id from wsd_abstract_categories where category_id = ? and abstract_id = ? and word_id = ?",
				categoryId, abstractId, wordId) == null) {
			update("insert into wsd_abstract_categories (category_id, abstract_id, word_id) values (?, ?, ?)",
					categoryId, abstractId, wordId);
		}
	}

	/** @return the ids of the categories of the abstract's words, ascending */
	public List<Integer> getCategoryIdsForAbstract(int abstractId) throws SQLException {
		PreparedStatement st = null;
		try {
			// distinct: a category shared by several words of the abstract is listed once.
			st = prepare("select distinct category_id from wsd_abstract_categories where abstract_id = ? order by category_id",
					abstractId);
			// An abstract without rows gives an empty list, not null.
			ResultSet rs = st.executeQuery();
			List<Integer> list = new ArrayList<Integer>();
			while (rs.next()) {
				list.add(rs.getInt(1));
			}
			rs.close();
			return list;
		} finally {
			// Closing the statement also closes its result set when an exception skips rs.close().
			DBUtils.close(st);
		}
	}

	/** @return word id to the ids of its categories in the abstract */
	public Map<Integer, List<Integer>> getWordCategoriesForAbstract(int abstractId) throws SQLException {
		PreparedStatement st = null;
		try {
			st = prepare("select word_id, category_id from wsd_abstract_categories where abstract_id = ? order by word_id, category_id",
					abstractId);
			ResultSet rs = st.executeQuery();
			// This is a HashMap, so the word_id order of the query is lost across keys. Each
			// word's list keeps its category ids in ascending order.
			Map<Integer, List<Integer>> map = new HashMap<Integer, List<Integer>>();
			while (rs.next()) {
				List<Integer> catIds = map.get(rs.getInt(1));
				if (catIds == null) {
					catIds = new ArrayList<Integer>(2);
					map.put(rs.getInt(1), catIds);
				}
				catIds.add(rs.getInt(2));
			}
			rs.close();
			return map;
		} finally {
			DBUtils.close(st);
		}
	}
}

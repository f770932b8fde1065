package dorvefen.nlp.coreference.wsd.db;

import dorvefen.util.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Table wsd_words: word lemmas and their ids.
 */
public class WordDAO extends BaseDAO {

	public WordDAO(Connection con) {
		super(con);
	}

	/**
	 * Saves the lemma unless already stored.
	 * 
	 * @return the lemma's id
	 */
	public int save(String lemma) throws SQLException {
		// The lookup is by exact string, so case or form variants of a lemma get ids of their own.
		Integer id = queryInt("select id from wsd_words where lemma = ?", lemma);
		if (id != null) return id;
		// Ids continue from the table's largest id and start at 1 when the table is empty.
		int newId = nextId("wsd_words");
		update("insert into wsd_words (id, lemma) values (?, ?)", newId, lemma);
		return newId;
	}

	/**
	 * @return the lemma with the given word id, or null if there is none
	 */
	public String getLemma(int wordId) throws SQLException {
		PreparedStatement st = null;
		try {
			st = prepare("select lemma from wsd_words where id = ?", wordId);
			ResultSet rs = st.executeQuery();
			String lemma = rs.next() ? rs.getString(1) : null;
			rs.close();
			return lemma;
		} finally {
			DBUtils.close(st);
		}
	}
}

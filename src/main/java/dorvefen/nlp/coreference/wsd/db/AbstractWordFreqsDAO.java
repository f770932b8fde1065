/*
 * Writes and reads per-abstract word frequencies through BaseDAO's update and prepare helpers.
 * save overwrites one word's count, and getAbstractWordFreqRecords returns all of an abstract's
 * counts as AWFreq rows sorted by word id.
 */
package dorvefen.nlp.coreference.wsd.db;

import dorvefen.util.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Table wsd_abstract_word_freqs: the frequency of each word in an abstract.
 */
public class AbstractWordFreqsDAO extends BaseDAO {

	public AbstractWordFreqsDAO(Connection con) {
		super(con);
	}

	/** Stores (or replaces) the word's frequency in the abstract. */
	public void save(int wordId, int abstractId, int freq) throws SQLException {
		// Deleting first means that saving the same word and abstract twice leaves one row,
		// holding the latest frequency.
		update("delete from wsd_abstract_word_freqs where word_id = ? and abstract_id = ?", wordId, abstractId);
		update("insert into wsd_abstract_word_freqs (word_id, abstract_id, freq) values (?, ?, ?)", wordId,
				abstractId, freq);
	}

	public List<AWFreq> getAbstractWordFreqRecords(int abstractId) throws SQLException {
		PreparedStatement st = null;
		try {
			st = prepare("select word_id, freq from wsd_abstract_word_freqs where abstract_id = ? order by word_id",
					abstractId);
			ResultSet rs = st.executeQuery();
			List<AWFreq> list = new ArrayList<AWFreq>();
			while (rs.next()) {
				// The abstract id comes from the argument, not from the row. An abstract with no
				// rows gives an empty list.
				list.add(new AWFreq(rs.getInt(1), abstractId, rs.getInt(2)));
			}
			rs.close();
			return list;
		} finally {
			// Runs whether the query succeeds or throws, so the statement is closed on both paths.
			DBUtils.close(st);
		}
	}

	/** One row: a word's frequency in an abstract. */
	public static class AWFreq {
		protected int wordId;
		protected int abstractId;
		protected int freq;

		public AWFreq(int wordId, int abstractId, int freq) {
			this.wordId = wordId;
			this.abstractId = abstractId;
			this.freq = freq;
		}

		public int getWordId() {
			return wordId;
		}

		public int getFreq() {
			return freq;
		}
	}
}

package dorvefen.nlp.coreference.wsd.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Table wsd_abstracts: the abstracts (by document index) whose statistics are stored.
 */
public class AbstractInfoDAO extends BaseDAO {

	public AbstractInfoDAO(Connection con) {
		super(con);
	}

	/** Saves the abstract unless already stored. */
	public void save(int docIdx) throws SQLException {
		// The document index itself is the row id, so saving the same docIdx twice stores it once.
		if (queryInt("select id from wsd_abstracts where id = ?", docIdx) == null) {
			update("insert into wsd_abstracts (id) values (?)", docIdx);
		}
	}
}

package dorvefen.nlp.coreference.wsd.db;

import java.sql.Connection;

/**
 * Creates the data access objects of the word sense disambiguation statistics tables
 * (sql/wsd_tables.sql) over a JDBC connection.
 */
public class DAOFactory {

	/**
	 * Each call builds a new DAO over the given connection. Nothing is cached.
	 */
	public static WordDAO getWordDAO(Connection con) {
		return new WordDAO(con);
	}

	public static AbstractWordFreqsDAO getAbstractWordFreqsDAO(Connection con) {
		return new AbstractWordFreqsDAO(con);
	}

	public static WSDCategoriesDAO getWSDCategoriesDAO(Connection con) {
		return new WSDCategoriesDAO(con);
	}

	public static AbstractCategoryDAO getAbstractCategoryDAO(Connection con) {
		return new AbstractCategoryDAO(con);
	}

	public static AbstractInfoDAO getAbstractInfoDAO(Connection con) {
		return new AbstractInfoDAO(con);
	}
}

package dorvefen.nlp.common.services.datasource;

/**
 * A look-up in a data source (a database or a data file) failed.
 */
public class DataSourceException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * message names the look-up; cause keeps the underlying error.
	 */
	public DataSourceException(String message, Throwable cause) {
		super(message, cause);
	}
}

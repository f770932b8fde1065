package dorvefen.nlp.event;

/**
 * Receives the log messages that an {@link dorvefen.util.OutputMultiplexer} generates.
 */
public interface LogListener {

	/**
	 * msg is the text of one log message.
	 */
	public void logGenerated(String msg);
}

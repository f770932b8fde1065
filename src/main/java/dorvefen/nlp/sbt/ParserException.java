package dorvefen.nlp.sbt;

/**
 * Thrown by {@link Parser} on malformed input, such as a broken <code>&lt;EOS&gt;</code> label.
 */
public class ParserException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Carries only a message, with no cause attached.
	 */
	public ParserException(String message)
	{
		super(message);
	}
}

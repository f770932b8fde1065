package dorvefen.nlp.tools.sentence;

/**
 * A finer SentenceLexer for aligning a sentence with other tokenizations (parse tree leaves,
 * IOB tokens): a word is a run of letters and digits only, and every other character is a token
 * by itself. "IL-2." gives "IL", "-", "2", "."; the aligners join such pieces back into the
 * coarser tokens of the other side.
 */
public class SentenceLexer2 extends SentenceLexer {

	public SentenceLexer2(String sentence) {
		super(sentence);
	}

	@Override
	protected boolean isConnector(char prev, char c, char next) {
		return false;
	}

	@Override
	protected boolean isRepeatable(char c) {
		return false;
	}
}

package dorvefen.nlp.sbt;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayDeque;

/**
 * Tokenizer of the simple biomedical text parser. Token codes returned by {@link #nextToken()}:
 * <pre>
 *   -1  end of input
 *  100  word (letters and digits, starting with a letter or holding one)
 *  200  number (digits, with '.' or ',' between digits, e.g. 3.5 or 1,000)
 * 1100  blank (a run of spaces and tabs)
 * 1500  special (ASCII punctuation) character, refined by {@link #getScTokCode()}
 * 2000  any other character
 * 5000  newline (its value is a blank: the classifiers join token values into one sentence a line)
 * </pre>
 * Special character sub-codes: 1 ',' 2 '.' 3 ':' 4 ';' 5 '!' 6 '?' 7 '&lt;' 8 '&gt;' 9 '[' 10 ']'
 * 11 '(' 12 ')' 13 '{' 14 '}' 15 '-', then the other ASCII punctuation characters from 16 on.
 * Tokens given back with <code>pushback</code> are returned again, the last one given back first.
 */
public class Lexer
{
	private static final int TT_EOF = -1;
	private static final int TT_WORD = 100;
	private static final int TT_NUMBER = 200;
	private static final int TT_BLANK = 1100;
	private static final int TT_SPECIAL = 1500;
	private static final int TT_OTHER = 2000;
	private static final int TT_NEWLINE = 5000;

	/** the special characters; a character's sub-code is its position + 1 */
	private static final String SPECIAL_CHARS = ",.:;!?<>[](){}-\"'/\\&%+=*#@$^_`|~";

	private BufferedReader in;
	/** characters read ahead and not consumed yet */
	private StringBuilder charBuf = new StringBuilder();

	private int scTokCode = 0;
	private String tokValue;

	/** tokens given back; the last one comes back first */
	private ArrayDeque<Token> pushedBack = new ArrayDeque<Token>();

	public Lexer(BufferedReader in)
	{
		this.in = in;
	}

	public int nextToken() throws IOException
	{
		// Tokens that were given back are returned before any new input is read.
		if (!pushedBack.isEmpty())
		{
			Token t = pushedBack.pop();
			scTokCode = t.scTokCode;
			tokValue = t.tokValue;
			return t.tok;
		}
		scTokCode = 0;
		int c = peek(0);
		if (c == -1)
		{
			tokValue = null;
			return TT_EOF;
		}
		if (c == '\n' || c == '\r')
		{
			next();
			// CR LF gives one newline token, and a lone CR is also a newline.
			if (c == '\r' && peek(0) == '\n')
			{
				next();
			}
			tokValue = " ";
			return TT_NEWLINE;
		}
		StringBuilder buf = new StringBuilder();
		if (isBlank(c))
		{
			while (isBlank(peek(0)))
			{
				buf.append((char) next());
			}
			tokValue = buf.toString();
			return TT_BLANK;
		}
		if (Character.isLetterOrDigit(c))
		{
			boolean allDigits = true;
			while (true)
			{
				int ch = peek(0);
				if (Character.isLetterOrDigit(ch))
				{
					// A run holding any letter is a word. Only all-digit runs are numbers, so
					// "p53" is a word and "53" is a number.
					allDigits &= Character.isDigit(ch);
					buf.append((char) next());
				}
				else if (allDigits && (ch == '.' || ch == ',') && isDigit(peek(1)))
				{
					// decimal point or thousands separator inside a number
					buf.append((char) next());
				}
				else
				{
					// A '.' or ',' with no digit after it ends the run, so "3." at a sentence end
					// gives the number 3 and then the period.
					break;
				}
			}
			tokValue = buf.toString();
			return allDigits ? TT_NUMBER : TT_WORD;
		}
		next();
		tokValue = String.valueOf((char) c);
		// The sub-code is the position in SPECIAL_CHARS plus one, so '(' gives 11, '-' gives 15
		// and '"' gives 16. Inserting or reordering characters shifts the codes of all characters
		// after them.
		int idx = SPECIAL_CHARS.indexOf(c);
		if (idx != -1)
		{
			scTokCode = idx + 1;
			return TT_SPECIAL;
		}
		// Used for characters outside the list, such as non-ASCII symbols.
		return TT_OTHER;
	}

	public String getTokenValue()
	{
		return tokValue;
	}

	/**
	 * @return the sub-code of the current special character token, 0 for other tokens
	 */
	public int getScTokCode()
	{
		return scTokCode;
	}

	/**
	 * Gives the current token back, so the next {@link #nextToken()} returns it again.
	 */
	public void pushback(int tok)
	{
		// This takes the current sub-code and value, so it must be called before the next
		// nextToken().
		pushback(tok, scTokCode, tokValue);
	}

	/**
	 * Gives back a token read earlier, with its sub-code and value.
	 */
	public void pushback(int tok, int scTokCode, String tokValue)
	{
		pushedBack.push(new Token(tok, scTokCode, tokValue));
	}

	private static class Token
	{
		int tok, scTokCode;
		String tokValue;

		Token(int tok, int scTokCode, String tokValue)
		{
			this.tok = tok;
			this.scTokCode = scTokCode;
			this.tokValue = tokValue;
		}
	}

	private static boolean isBlank(int c)
	{
		// Newlines are left out so they stay tokens of their own. isSpaceChar also takes no-break
		// spaces, which isWhitespace does not.
		return c != -1 && c != '\n' && c != '\r' && (Character.isWhitespace(c) || Character.isSpaceChar(c));
	}

	private static boolean isDigit(int c)
	{
		return c != -1 && Character.isDigit(c);
	}

	/** @return the character i places ahead, or -1 at the end of input */
	private int peek(int i) throws IOException
	{
		// Reads only enough characters to see i places ahead. At the end of input, fewer stay
		// buffered.
		while (charBuf.length() <= i)
		{
			int c = in.read();
			if (c == -1)
			{
				return -1;
			}
			charBuf.append((char) c);
		}
		return charBuf.charAt(i);
	}

	private int next() throws IOException
	{
		int c = peek(0);
		if (c != -1)
		{
			// The buffer stays small because the lexer peeks at most one place ahead.
			charBuf.deleteCharAt(0);
		}
		return c;
	}
}

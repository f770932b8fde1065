// Stand-in for the old MALLET 0.4 API (edu.umass.cs.mallet.base), which no registry serves: the called members, handing on to cc.mallet 2.0.8.
package edu.umass.cs.mallet.base.types;

/**
 * A token's text with its named features.
 */
public class Token extends cc.mallet.types.Token {
	private static final long serialVersionUID = 1L;

	public Token(String text) {
		super(text);
	}
}

// Stand-in for the old MALLET 0.4 API (edu.umass.cs.mallet.base), which no registry serves: the called members, handing on to cc.mallet 2.0.8.
package edu.umass.cs.mallet.base.types;

/**
 * A list of tokens making up one sentence.
 */
public class TokenSequence extends cc.mallet.types.TokenSequence {
	private static final long serialVersionUID = 1L;

	public TokenSequence(int capacity) {
		super(capacity);
	}
}

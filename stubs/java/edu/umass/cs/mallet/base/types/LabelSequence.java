// Stand-in for the old MALLET 0.4 API (edu.umass.cs.mallet.base), which no registry serves: the called members, handing on to cc.mallet 2.0.8.
package edu.umass.cs.mallet.base.types;

/**
 * The label of each token of a sentence; add(Object) enters a label into the alphabet.
 */
public class LabelSequence extends cc.mallet.types.LabelSequence {
	private static final long serialVersionUID = 1L;

	public LabelSequence(LabelAlphabet dict, int capacity) {
		super(dict, capacity);
	}
}

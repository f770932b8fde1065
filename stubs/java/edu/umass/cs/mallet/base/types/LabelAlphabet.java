// Stand-in for the old MALLET 0.4 API (edu.umass.cs.mallet.base), which no registry serves: the called members, handing on to cc.mallet 2.0.8.
package edu.umass.cs.mallet.base.types;

/**
 * Dictionary of output labels; made by a pipe from its class (see Pipe(Class, Class)).
 */
public class LabelAlphabet extends cc.mallet.types.LabelAlphabet {
	private static final long serialVersionUID = 1L;

	public LabelAlphabet() {
		super();
	}
}

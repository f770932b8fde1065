// Stand-in for the old MALLET 0.4 API (edu.umass.cs.mallet.base), which no registry serves: the called members, handing on to cc.mallet 2.0.8.
package edu.umass.cs.mallet.base.pipe.tsf;

import edu.umass.cs.mallet.base.pipe.Pipe;
import edu.umass.cs.mallet.base.types.Instance;

/**
 * Adds to each token the feature prefix + the first prefixLength characters of its text.
 * The work is done by cc.mallet's TokenTextCharPrefix.
 */
public class TokenTextCharPrefix extends Pipe {
	private static final long serialVersionUID = 1L;

	protected cc.mallet.pipe.tsf.TokenTextCharPrefix ccPipe;

	public TokenTextCharPrefix(String prefix, int prefixLength) {
		ccPipe = new cc.mallet.pipe.tsf.TokenTextCharPrefix(prefix, prefixLength);
	}

	public Instance pipe(Instance carrier) {
		ccPipe.pipe(carrier);
		return carrier;
	}
}

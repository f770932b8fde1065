// Stand-in for the old MALLET 0.4 API (edu.umass.cs.mallet.base), which no registry serves: the called members, handing on to cc.mallet 2.0.8.
package edu.umass.cs.mallet.base.pipe.tsf;

import edu.umass.cs.mallet.base.pipe.Pipe;
import edu.umass.cs.mallet.base.types.Instance;

/**
 * Adds to each token the features of the tokens at the given offsets (e.g. {{-1},{1}}), suffixed with the offset.
 * The work is done by cc.mallet's OffsetConjunctions.
 */
public class OffsetConjunctions extends Pipe {
	private static final long serialVersionUID = 1L;

	protected cc.mallet.pipe.tsf.OffsetConjunctions ccPipe;

	public OffsetConjunctions(int[][] conjunctions) {
		ccPipe = new cc.mallet.pipe.tsf.OffsetConjunctions(conjunctions);
	}

	public Instance pipe(Instance carrier) {
		ccPipe.pipe(carrier);
		return carrier;
	}
}

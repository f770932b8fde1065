// Stand-in for the old MALLET 0.4 API (edu.umass.cs.mallet.base), which no registry serves: the called members, handing on to cc.mallet 2.0.8.
package edu.umass.cs.mallet.base.types;

import cc.mallet.types.Alphabet;
import cc.mallet.util.PropertyList;

/**
 * The feature vector of one token. Features missing from a dictionary that may not grow are left
 * out.
 */
public class AugmentableFeatureVector extends cc.mallet.types.AugmentableFeatureVector {
	private static final long serialVersionUID = 1L;

	public AugmentableFeatureVector(Alphabet dict, PropertyList features, boolean binary,
			boolean growAlphabet) {
		super(dict, features, binary, growAlphabet);
	}
}

// Stand-in for the old MALLET 0.4 API (edu.umass.cs.mallet.base), which no registry serves: the called members, handing on to cc.mallet 2.0.8.
package edu.umass.cs.mallet.base.types;

import cc.mallet.types.Alphabet;
import cc.mallet.types.FeatureVector;

/**
 * The feature vectors of a sentence's tokens: the input a CRF4 trains on and tags.
 */
public class FeatureVectorSequence extends cc.mallet.types.FeatureVectorSequence implements Sequence {
	private static final long serialVersionUID = 1L;

	/** At least one vector; the dictionary is taken from the first. */
	public FeatureVectorSequence(FeatureVector[] vectors) {
		super(vectors);
	}

	/** An empty sequence over the given dictionary (a line without tokens). */
	public FeatureVectorSequence(Alphabet dict) {
		super(dict, new cc.mallet.types.TokenSequence(0));
	}
}

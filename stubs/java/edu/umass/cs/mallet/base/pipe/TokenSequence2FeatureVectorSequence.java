// Stand-in for the old MALLET 0.4 API (edu.umass.cs.mallet.base), which no registry serves: the called members, handing on to cc.mallet 2.0.8.
package edu.umass.cs.mallet.base.pipe;

import cc.mallet.types.Alphabet;
import cc.mallet.types.FeatureVector;
import cc.mallet.types.Token;
import cc.mallet.types.TokenSequence;

import edu.umass.cs.mallet.base.types.AugmentableFeatureVector;
import edu.umass.cs.mallet.base.types.FeatureVectorSequence;
import edu.umass.cs.mallet.base.types.Instance;

/**
 * Turns the token features of a TokenSequence into a FeatureVectorSequence over this pipe's data
 * dictionary. Once the dictionary has stopped growing (after training) unknown features are
 * dropped.
 */
public class TokenSequence2FeatureVectorSequence extends Pipe {
	private static final long serialVersionUID = 1L;

	protected boolean binary;
	protected boolean augmentable;

	public TokenSequence2FeatureVectorSequence(boolean binary, boolean augmentable) {
		super(Alphabet.class, null);
		this.binary = binary;
		this.augmentable = augmentable;
	}

	public Instance pipe(Instance carrier) {
		TokenSequence ts = (TokenSequence) carrier.getData();
		Alphabet dict = getDataAlphabet();
		boolean grow = !dict.growthStopped();
		FeatureVector[] vectors = new FeatureVector[ts.size()];
		for (int i = 0; i < vectors.length; i++) {
			Token t = ts.get(i);
			if (augmentable) {
				vectors[i] = new AugmentableFeatureVector(dict, t.getFeatures(), binary, grow);
			} else {
				vectors[i] = new FeatureVector(dict, t.getFeatures(), binary, grow);
			}
		}
		carrier.setData(vectors.length == 0 ? new FeatureVectorSequence(dict)
				: new FeatureVectorSequence(vectors));
		return carrier;
	}
}

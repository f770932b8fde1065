// Stand-in for the old MALLET 0.4 API (edu.umass.cs.mallet.base), which no registry serves: the called members, handing on to cc.mallet 2.0.8.
package edu.umass.cs.mallet.base.types;

/**
 * An indexed sequence, such as the feature vectors of a sentence or the labels a CRF assigns to
 * them.
 */
public interface Sequence {

	int size();

	Object get(int index);
}

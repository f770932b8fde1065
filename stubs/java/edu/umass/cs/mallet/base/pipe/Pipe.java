// Stand-in for the old MALLET 0.4 API (edu.umass.cs.mallet.base), which no registry serves: the called members, handing on to cc.mallet 2.0.8.
package edu.umass.cs.mallet.base.pipe;

import cc.mallet.types.Alphabet;

import edu.umass.cs.mallet.base.types.Instance;

/**
 * One processing step applied to an instance. Subclasses override pipe(Instance); the data and
 * target dictionaries are made from the classes given to the constructor.
 */
public abstract class Pipe extends cc.mallet.pipe.Pipe {
	private static final long serialVersionUID = 1L;

	protected Pipe() {
		super();
	}

	/**
	 * @param dataDictClass   class of the data dictionary to create, or null for none
	 * @param targetDictClass class of the target dictionary to create, or null for none
	 */
	public Pipe(Class<?> dataDictClass, Class<?> targetDictClass) {
		super(newDict(dataDictClass), newDict(targetDictClass));
	}

	protected Pipe(Alphabet dataDict, Alphabet targetDict) {
		super(dataDict, targetDict);
	}

	private static Alphabet newDict(Class<?> dictClass) {
		if (dictClass == null) return null;
		try {
			return (Alphabet) dictClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot create a dictionary of " + dictClass, e);
		}
	}

	/** Processes the carrier and returns it (or its replacement). */
	public abstract Instance pipe(Instance carrier);
}

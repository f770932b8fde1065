// Stand-in for the old MALLET 0.4 API (edu.umass.cs.mallet.base), which no registry serves: the called members, handing on to cc.mallet 2.0.8.
package edu.umass.cs.mallet.base.types;

/**
 * A data/target/name/source carrier; the old name for a cc.mallet instance.
 */
public class Instance extends cc.mallet.types.Instance {
	private static final long serialVersionUID = 1L;

	public Instance(Object data, Object target, Object name, Object source) {
		super(data, target, name, source);
	}
}

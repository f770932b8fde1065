// Stand-in for the old MALLET 0.4 API (edu.umass.cs.mallet.base), which no registry serves: the called members, handing on to cc.mallet 2.0.8.
package edu.umass.cs.mallet.base.types;

import edu.umass.cs.mallet.base.pipe.Pipe;

import java.util.Iterator;

/**
 * Instances that went through one pipe, sharing its dictionaries.
 */
public class InstanceList extends cc.mallet.types.InstanceList {
	private static final long serialVersionUID = 1L;

	public InstanceList(Pipe pipe) {
		super(pipe);
	}

	/**
	 * Sends each instance of the iterator through this list's pipe and adds the result.
	 */
	public void add(Iterator<Instance> instances) {
		Pipe pipe = (Pipe) getPipe();
		while (instances.hasNext()) {
			add(pipe.pipe(instances.next()));
		}
	}

	public Instance getInstance(int index) {
		return (Instance) get(index);
	}
}

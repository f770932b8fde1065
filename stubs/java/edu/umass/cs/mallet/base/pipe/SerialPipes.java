// Stand-in for the old MALLET 0.4 API (edu.umass.cs.mallet.base), which no registry serves: the called members, handing on to cc.mallet 2.0.8.
package edu.umass.cs.mallet.base.pipe;

import cc.mallet.types.Alphabet;

import edu.umass.cs.mallet.base.types.Instance;

/**
 * Applies its pipes in order. Its dictionaries are the last data and target dictionaries found
 * among the pipes, i.e. those of the final representation.
 */
public class SerialPipes extends Pipe {
	private static final long serialVersionUID = 1L;

	protected Pipe[] pipes;

	public SerialPipes(Pipe[] pipes) {
		super(lastDataDict(pipes), lastTargetDict(pipes));
		this.pipes = pipes;
	}

	private static Alphabet lastDataDict(Pipe[] pipes) {
		Alphabet dict = null;
		for (Pipe p : pipes) {
			if (p.getDataAlphabet() != null) dict = p.getDataAlphabet();
		}
		return dict;
	}

	private static Alphabet lastTargetDict(Pipe[] pipes) {
		Alphabet dict = null;
		for (Pipe p : pipes) {
			if (p.getTargetAlphabet() != null) dict = p.getTargetAlphabet();
		}
		return dict;
	}

	public Pipe getPipe(int index) {
		return pipes[index];
	}

	public Instance pipe(Instance carrier) {
		for (Pipe p : pipes) {
			carrier = p.pipe(carrier);
		}
		return carrier;
	}
}

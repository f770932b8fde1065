// Stand-in for the old MALLET 0.4 API (edu.umass.cs.mallet.base), which no registry serves: the called members, handing on to cc.mallet 2.0.8.
package edu.umass.cs.mallet.base.fst;

import cc.mallet.fst.CRF;
import cc.mallet.fst.CRFTrainerByLabelLikelihood;
import cc.mallet.fst.TransducerEvaluator;

import edu.umass.cs.mallet.base.pipe.Pipe;
import edu.umass.cs.mallet.base.types.InstanceList;
import edu.umass.cs.mallet.base.types.Sequence;

import java.util.Random;

/**
 * A linear-chain CRF over the feature vector sequences its input pipe makes; cc.mallet's CRF with
 * the old training and Viterbi calls. Written whole (with its pipe) by write(File).
 */
public class CRF4 extends CRF {
	private static final long serialVersionUID = 1L;

	/** Prior variance of the weights, as the project's cc.mallet trainer (NIFCRFNERTrainer2) uses. */
	static final double GAUSSIAN_PRIOR_VARIANCE = 10.0;

	public CRF4(Pipe inputPipe, Pipe outputPipe) {
		super(inputPipe, outputPipe);
	}

	@Override
	public Pipe getInputPipe() {
		return (Pipe) inputPipe;
	}

	/**
	 * Maximum label likelihood training with a Gaussian prior. For each training proportion a
	 * random part of that size is trained on first for at most numIterationsPerProportion
	 * iterations; then the whole set for at most numIterations, stopping at convergence. The evaluator, if any, is run by the
	 * cc.mallet trainer on its own instance lists, so validation and testing are not read here.
	 * Afterwards the input dictionary stops growing, so features unseen in training are dropped
	 * when tagging.
	 *
	 * @return whether the last round converged
	 */
	public boolean train(InstanceList training, InstanceList validation, InstanceList testing,
			TransducerEvaluator eval, int numIterations, int numIterationsPerProportion,
			double[] trainingProportions) {
		if (trainingProportions != null) {
			Random r = new Random(1);
			for (double p : trainingProportions) {
				cc.mallet.types.InstanceList part = training.split(r, new double[] { p, 1 - p })[0];
				if (part.size() > 0) newTrainer(eval).train(part, numIterationsPerProportion);
			}
		}
		boolean converged = newTrainer(eval).train(training, numIterations);
		getInputAlphabet().stopGrowth();
		return converged;
	}

	/**
	 * A trainer starting from the current weights; one per stage: a cc.mallet trainer moved to
	 * another instance list keeps its optimizer's state and was seen to stop far from the optimum.
	 */
	protected CRFTrainerByLabelLikelihood newTrainer(TransducerEvaluator eval) {
		CRFTrainerByLabelLikelihood trainer = new CRFTrainerByLabelLikelihood(this);
		trainer.setGaussianPriorVariance(GAUSSIAN_PRIOR_VARIANCE);
		if (eval != null) trainer.addEvaluator(eval);
		return trainer;
	}

	/**
	 * The most likely label sequence for the input (a FeatureVectorSequence from the input pipe).
	 */
	public ViterbiPath viterbiPath(Sequence input) {
		if (input.size() == 0) return new ViterbiPath(new Object[0]);
		cc.mallet.types.Sequence<?> best = transduce((cc.mallet.types.Sequence<?>) input);
		Object[] labels = new Object[best.size()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = best.get(i);
		}
		return new ViterbiPath(labels);
	}

	/**
	 * The best label path for an input.
	 */
	public static class ViterbiPath {
		protected Sequence output;

		ViterbiPath(final Object[] labels) {
			this.output = new Sequence() {
				public int size() {
					return labels.length;
				}

				public Object get(int index) {
					return labels[index];
				}
			};
		}

		/** The labels, one per input position. */
		public Sequence output() {
			return output;
		}
	}
}

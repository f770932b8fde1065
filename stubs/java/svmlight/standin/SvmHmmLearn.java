// Stand-in for SVM-hmm's svm_hmm_learn program, which no registry serves: learns a sequence tagger
// from an SVM-hmm data file by handing on to cc.mallet's CRF (label-likelihood training, Gaussian
// prior whose variance is C), with first- (-t 1) or second-order (-t 2) tag transitions. The model
// file is the serialized CRF, read by the stand-in svm_hmm_classify.
// usage: svm_hmm_learn [-c C] [-t 1|2] example_file model_file
package svmlight.standin;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import cc.mallet.fst.CRF;
import cc.mallet.fst.CRFTrainerByLabelLikelihood;
import cc.mallet.types.Alphabet;
import cc.mallet.types.InstanceList;
import cc.mallet.types.LabelAlphabet;

public class SvmHmmLearn
{
	public static void main(String[] args) throws Exception
	{
		Options opts = new Options("svm_hmm_learn", args, new HashSet<String>(Arrays.asList("c", "t")), 2,
				"svm_hmm_learn [-c C] [-t 1|2] example_file model_file");
		PrintStream realErr = HmmData.quietMallet();
		try
		{
			run(opts);
		}
		catch (Exception e)
		{
			realErr.println("svm_hmm_learn (stand-in): " + e);
			System.exit(1);
		}
	}

	static void run(Options opts) throws Exception
	{
		HmmData data = new HmmData(opts.files.get(0));
		InstanceList train = data.toInstances(new Alphabet(), new LabelAlphabet(), true);
		System.out.println("Reading training examples...done (" + data.sequences.size() + " sequences, " + data.tags.size() + " tokens, "
				+ train.getTargetAlphabet().size() + " tags)");
		CRF crf = new CRF(train.getDataAlphabet(), train.getTargetAlphabet());
		// Any -t other than 2 gives first-order transitions, though svm_hmm_learn's -t also takes
		// 0 and 3.
		int order = opts.getInt("t", 1);
		if (order == 2)
		{
			crf.addFullyConnectedStatesForBiLabels();
		}
		else
		{
			crf.addFullyConnectedStatesForLabels();
		}
		crf.setWeightsDimensionAsIn(train, false);
		CRFTrainerByLabelLikelihood trainer = new CRFTrainerByLabelLikelihood(crf);
		if (opts.has("c"))
		{
			trainer.setGaussianPriorVariance(opts.getDouble("c", 1));
		}
		long start = System.currentTimeMillis();
		boolean converged = trainer.train(train, 500);
		System.out.println("Training " + (converged ? "converged" : "stopped") + " after " + trainer.getIteration() + " iterations");
		System.out.println(String.format(Locale.ROOT, "Runtime in cpu-seconds: %.2f", (System.currentTimeMillis() - start) / 1000.0));
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(opts.files.get(1)));
		try
		{
			out.writeObject(crf);
		}
		finally
		{
			out.close();
		}
		System.out.println("Writing learned model...done");
	}
}

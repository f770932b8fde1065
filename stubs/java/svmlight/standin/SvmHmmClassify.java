// Stand-in for SVM-hmm's svm_hmm_classify program, which no registry serves: tags the sequences of
// an SVM-hmm data file with a model of the stand-in svm_hmm_learn (a serialized cc.mallet CRF),
// writes one tag per token line to the output file and prints the average loss (share of wrongly
// tagged tokens) over the tokens whose tag the model knows.
// usage: svm_hmm_classify example_file model_file output_file
package svmlight.standin;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.Locale;

import cc.mallet.fst.CRF;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;
import cc.mallet.types.LabelAlphabet;
import cc.mallet.types.Sequence;

public class SvmHmmClassify
{
	public static void main(String[] args) throws Exception
	{
		Options opts = new Options("svm_hmm_classify", args, Collections.<String>emptySet(), 3,
				"svm_hmm_classify example_file model_file output_file");
		PrintStream realErr = HmmData.quietMallet();
		try
		{
			run(opts);
		}
		catch (Exception e)
		{
			realErr.println("svm_hmm_classify (stand-in): " + e);
			System.exit(1);
		}
	}

	static void run(Options opts) throws Exception
	{
		CRF crf;
		ObjectInputStream oin = new ObjectInputStream(new FileInputStream(opts.files.get(1)));
		try
		{
			crf = (CRF) oin.readObject();
		}
		finally
		{
			oin.close();
		}
		System.out.println("Reading model...done");
		HmmData data = new HmmData(opts.files.get(0));
		LabelAlphabet labels = (LabelAlphabet) crf.getOutputAlphabet();
		InstanceList test = data.toInstances(crf.getInputAlphabet(), labels, false);
		int tok = 0, errors = 0, counted = 0;
		BufferedWriter out = new BufferedWriter(new FileWriter(opts.files.get(2)));
		try
		{
			for (Instance inst : test)
			{
				Sequence<?> pred = crf.transduce((Sequence<?>) inst.getData());
				for (int t = 0; t < pred.size(); t++)
				{
					String tag = pred.get(t).toString();
					out.write(tag);
					out.newLine();
					String gold = data.tags.get(tok++);
					if (labels.lookupIndex(gold, false) >= 0)
					{
						counted++;
						if (!gold.equals(tag))
						{
							errors++;
						}
					}
				}
			}
		}
		finally
		{
			out.close();
		}
		System.out.println("Classifying test examples...done (" + test.size() + " sequences, " + tok + " tokens)");
		if (counted > 0)
		{
			System.out.println(String.format(Locale.ROOT, "Average loss per token: %.4f", (double) errors / counted));
		}
	}
}

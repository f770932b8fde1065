// Stand-in for SVM-multiclass's svm_multiclass_classify program, which no registry serves:
// classifies an SVMlight data file with a model of the stand-in svm_multiclass_learn (libsvm's
// model file format). Each output line holds the predicted class, then one score per class in
// ascending class order (the sum of its one-against-one decision values). It prints the
// zero/one error over the labelled instances.
// usage: svm_multiclass_classify example_file model_file output_file
package svmlight.standin;

import com.buraksoft.mllib.supervised.numeric.svm.smo.SMOWSO2Trainer;

import dorvefen.learning.data.DataReader;
import dorvefen.learning.data.ExtFeatureVector;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Collections;
import java.util.Locale;

import libsvm.svm;
import libsvm.svm_model;

public class SvmMulticlassClassify
{
	public static void main(String[] args) throws Exception
	{
		Options opts = new Options("svm_multiclass_classify", args, Collections.<String>emptySet(), 3,
				"svm_multiclass_classify example_file model_file output_file");
		svm_model model = svm.svm_load_model(opts.files.get(1));
		int k = svm.svm_get_nr_class(model);
		int[] labels = new int[k];
		svm.svm_get_labels(model, labels);
		// position of each model class in ascending class order
		Integer[] order = new Integer[k];
		for (int i = 0; i < k; i++)
		{
			order[i] = i;
		}
		java.util.Arrays.sort(order, (a, b) -> Integer.compare(labels[a], labels[b]));
		System.out.println("Reading model...done (" + k + " classes)");
		int correct = 0, incorrect = 0;
		BufferedWriter out = new BufferedWriter(new FileWriter(opts.files.get(2)));
		try
		{
			double[] dec = new double[k * (k - 1) / 2];
			for (ExtFeatureVector fv : new DataReader(opts.files.get(0)).loadInstances(false))
			{
				int pred = (int) svm.svm_predict_values(model, SMOWSO2Trainer.toNodes(fv.getVector()), dec);
				double[] scores = new double[k];
				int p = 0;
				for (int i = 0; i < k; i++)
				{
					for (int j = i + 1; j < k; j++)
					{
						scores[i] += dec[p];
						scores[j] -= dec[p];
						p++;
					}
				}
				StringBuilder buf = new StringBuilder();
				buf.append(pred);
				for (int i = 0; i < k; i++)
				{
					buf.append(' ').append(scores[order[i]]);
				}
				out.write(buf.toString());
				out.newLine();
				if (fv.getLabel() != 0)
				{
					if (pred == fv.getLabel())
					{
						correct++;
					}
					else
					{
						incorrect++;
					}
				}
			}
		}
		finally
		{
			out.close();
		}
		int total = correct + incorrect;
		System.out.println("Classifying test examples...done");
		if (total > 0)
		{
			System.out.println(String.format(Locale.ROOT, "Zero/one-error on test set: %.2f%% (%d correct, %d incorrect, %d total)",
					100.0 * incorrect / total, correct, incorrect, total));
		}
	}
}

// Stand-in for SVMlight's svm_classify program, which no registry serves: classifies an SVMlight
// data file with an SVMlight-format model, writes one decision value per line to the output file
// and prints svm_classify's accuracy and precision/recall lines (over the labelled instances).
// usage: svm_classify example_file model_file output_file
package svmlight.standin;

import com.buraksoft.mllib.supervised.numeric.svm.Model;
import com.buraksoft.mllib.supervised.numeric.svm.TestStats;
import com.buraksoft.mllib.supervised.numeric.svm.smo.SVMClassifier;

import java.util.Collections;
import java.util.Locale;

public class SvmClassify
{
	public static void main(String[] args) throws Exception
	{
		Options opts = new Options("svm_classify", args, Collections.<String>emptySet(), 3, "svm_classify example_file model_file output_file");
		Model model = Model.fromModelFile(opts.files.get(1));
		System.out.println("Reading model...OK. (" + model.getSupportVectors().size() + " support vectors read)");
		long start = System.currentTimeMillis();
		SVMClassifier classifier = new SVMClassifier(model, opts.files.get(0), opts.files.get(2), true);
		TestStats ts = classifier.classify();
		System.out.println("Classifying test examples.." + classifier.getPredictions().size() + "..done");
		System.out.println(String.format(Locale.ROOT, "Runtime (without IO) in cpu-seconds: %.2f", (System.currentTimeMillis() - start) / 1000.0));
		int total = ts.getNumCorrect() + ts.getNumIncorrect();
		if (total > 0)
		{
			System.out.println(String.format(Locale.ROOT, "Accuracy on test set: %.2f%% (%d correct, %d incorrect, %d total)", ts.getAccuracy(),
					ts.getNumCorrect(), ts.getNumIncorrect(), total));
			System.out.println(String.format(Locale.ROOT, "Precision/recall on test set: %.2f%%/%.2f%%", ts.getPrecision(), ts.getRecall()));
		}
	}
}

// Stand-in for SVM-multiclass's svm_multiclass_learn program, which no registry serves: trains a
// multi-class SVM (libsvm's one-against-one C-SVM) on an SVMlight data file whose labels are the
// class numbers, and writes the model in libsvm's model file format, which the stand-in
// svm_multiclass_classify reads. C goes to libsvm as given.
// usage: svm_multiclass_learn [-c C] [-t 0|1|2|3] [-d degree] [-g gamma] [-s s] [-r r] data model
package svmlight.standin;

import com.buraksoft.mllib.supervised.numeric.svm.IKernel;
import com.buraksoft.mllib.supervised.numeric.svm.smo.SMOWSO2Trainer;

import dorvefen.learning.data.DataReader;
import dorvefen.learning.data.ExtFeatureVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import libsvm.svm;
import libsvm.svm_model;
import libsvm.svm_node;
import libsvm.svm_parameter;
import libsvm.svm_problem;

public class SvmMulticlassLearn
{
	static final String USAGE = "svm_multiclass_learn [-c C] [-t 0|1|2|3] [-d degree] [-g gamma] [-s s] [-r r] example_file model_file";

	public static void main(String[] args) throws Exception
	{
		Options opts = new Options("svm_multiclass_learn", args, new HashSet<String>(Arrays.asList("c", "t", "d", "g", "s", "r")), 2, USAGE);
		List<ExtFeatureVector> list = new ArrayList<ExtFeatureVector>();
		HashSet<Integer> classes = new HashSet<Integer>();
		for (ExtFeatureVector fv : new DataReader(opts.files.get(0)).loadInstances(false))
		{
			if (fv.getLabel() != 0)
			{
				list.add(fv);
				classes.add(fv.getLabel());
			}
		}
		System.out.println("Reading training examples...done (" + list.size() + " examples, " + classes.size() + " classes)");
		svm_problem prob = new svm_problem();
		prob.l = list.size();
		prob.y = new double[prob.l];
		prob.x = new svm_node[prob.l][];
		for (int i = 0; i < prob.l; i++)
		{
			prob.y[i] = list.get(i).getLabel();
			prob.x[i] = SMOWSO2Trainer.toNodes(list.get(i).getVector());
		}
		int t = opts.getInt("t", 0);
		svm_parameter param = new svm_parameter();
		param.svm_type = svm_parameter.C_SVC;
		param.kernel_type = SMOWSO2Trainer.toLibsvmKernelType(t);
		param.degree = opts.getInt("d", 3);
		param.gamma = t == IKernel.RBF ? opts.getDouble("g", 1) : opts.getDouble("s", 1);
		param.coef0 = opts.getDouble("r", 1);
		param.C = opts.getDouble("c", 1);
		param.cache_size = 40;
		param.eps = 0.001;
		param.shrinking = 1;
		param.weight_label = new int[0];
		param.weight = new double[0];
		String error = svm.svm_check_parameter(prob, param);
		if (error != null)
		{
			Options.fail("svm_multiclass_learn (stand-in): " + error);
		}
		svm.svm_set_print_string_function(s -> { });
		long start = System.currentTimeMillis();
		svm_model model = svm.svm_train(prob, param);
		System.out.println(String.format(Locale.ROOT, "Runtime in cpu-seconds: %.2f", (System.currentTimeMillis() - start) / 1000.0));
		System.out.println("Number of SV: " + model.l);
		svm.svm_save_model(opts.files.get(1), model);
		System.out.println("Writing learned model...done");
	}
}

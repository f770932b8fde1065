// Stand-in for SVMlight's svm_learn program, which no registry serves: trains a binary SVM on an
// SVMlight data file by handing on to libsvm (through the com.buraksoft.mllib stand-in's trainer),
// writes an SVMlight-format model file and prints svm_learn's summary lines (default C, number of
// SVs, XiAlpha estimates of error, recall and precision).
// usage: svm_learn [-c C] [-j costFactor] [-t 0|1|2] [-d degree] [-g gamma] [-s s] [-r r] data model
package svmlight.standin;

import com.buraksoft.mllib.collection.SparseVector;
import com.buraksoft.mllib.supervised.numeric.svm.CacheManager;
import com.buraksoft.mllib.supervised.numeric.svm.IKernel;
import com.buraksoft.mllib.supervised.numeric.svm.Model;
import com.buraksoft.mllib.supervised.numeric.svm.PolynomialKernel;
import com.buraksoft.mllib.supervised.numeric.svm.RBFKernel;
import com.buraksoft.mllib.supervised.numeric.svm.smo.SMOWSO2Trainer;

import dorvefen.learning.data.DataReader;
import dorvefen.learning.data.ExtFeatureVector;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class SvmLearn
{
	static final String USAGE = "svm_learn [-c C] [-j costFactor] [-t 0|1|2] [-d degree] [-g gamma] [-s s] [-r r] example_file model_file";

	public static void main(String[] args) throws Exception
	{
		Options opts = new Options("svm_learn", args, new HashSet<String>(Arrays.asList("c", "j", "t", "d", "g", "s", "r")), 2, USAGE);
		String dataFile = opts.files.get(0);
		String modelFile = opts.files.get(1);
		int t = opts.getInt("t", IKernel.LINEAR);
		IKernel kernel = null;
		if (t == IKernel.POLYNOMIAL)
		{
			kernel = new PolynomialKernel((float) opts.getDouble("s", 1), (float) opts.getDouble("r", 1), opts.getInt("d", 3));
		}
		else if (t == IKernel.RBF)
		{
			kernel = new RBFKernel((float) opts.getDouble("g", 1));
		}
		else if (t != IKernel.LINEAR)
		{
			Options.fail("svm_learn (stand-in): kernel type -t " + t + " is not supported");
		}
		Model kernelModel = new Model(kernel);

		System.out.println("Scanning examples...done");
		DataReader reader = new DataReader(dataFile);
		List<ExtFeatureVector> all = reader.loadInstances(true);
		System.out.println("Reading examples into memory...OK. (" + all.size() + " examples read)");

		double C;
		if (opts.has("c"))
		{
			C = opts.getDouble("c", 1);
		}
		else
		{
			// SVMlight's default: the inverse of the average K(x,x)
			double sum = 0;
			int n = 0;
			for (ExtFeatureVector fv : all)
			{
				if (fv.getLabel() != 0)
				{
					sum += kernelModel.kernel(fv.getVector(), fv.getVector());
					n++;
				}
			}
			C = (n == 0 || sum == 0) ? 1 : n / sum;
			System.out.println(String.format(Locale.ROOT, "Setting default regularization parameter C=%.4f", C));
		}
		double j = opts.getDouble("j", 1);

		long start = System.currentTimeMillis();
		// a 40 MB kernel cache, svm_learn's default
		SMOWSO2Trainer trainer = new SMOWSO2Trainer(reader, kernel, C, new CacheManager(40 * 1024, true, false), j);
		Model model = trainer.train(modelFile);
		double secs = (System.currentTimeMillis() - start) / 1000.0;

		List<ExtFeatureVector> trList = trainer.getTrainingList();
		double[] alphas = new double[trList.size()];
		int atBound = 0;
		for (Model.SupportVectorInfo svi : model.getSupportVectors())
		{
			alphas[svi.getIdx()] = svi.getAlpha();
			double bound = svi.getAlphaY() > 0 ? C * j : C;
			if (svi.getAlpha() >= bound * (1 - 1e-6))
			{
				atBound++;
			}
		}
		// XiAlpha estimate (rho=1): instance i may be a leave-one-out error if
		// alpha_i * R^2 + xi_i >= 1, with R^2 the largest K(x,x).
		double r2 = 0;
		for (ExtFeatureVector fv : trList)
		{
			SparseVector v = fv.getVector();
			r2 = Math.max(r2, model.kernel(v, v));
		}
		int misclassified = 0, pos = 0, looErrPos = 0, looErrNeg = 0;
		for (int i = 0; i < trList.size(); i++)
		{
			ExtFeatureVector fv = trList.get(i);
			int y = fv.getLabel() > 0 ? 1 : -1;
			double margin = y * model.classify(fv.getVector());
			if (margin <= 0)
			{
				misclassified++;
			}
			double xi = Math.max(0, 1 - margin);
			boolean looErr = alphas[i] * r2 + xi >= 1;
			if (y > 0)
			{
				pos++;
				if (looErr)
				{
					looErrPos++;
				}
			}
			else if (looErr)
			{
				looErrNeg++;
			}
		}
		int n = trList.size();
		double err = n == 0 ? 0 : 100.0 * (looErrPos + looErrNeg) / n;
		double recall = pos == 0 ? 0 : 100.0 * (pos - looErrPos) / pos;
		int predPos = pos - looErrPos + looErrNeg;
		double precision = predPos == 0 ? 0 : 100.0 * (pos - looErrPos) / predPos;

		System.out.println("Optimizing (libsvm)...done.");
		System.out.println("Optimization finished (" + misclassified + " misclassified).");
		System.out.println(String.format(Locale.ROOT, "Runtime in cpu-seconds: %.2f", secs));
		System.out.println("Number of SV: " + model.getSupportVectors().size() + " (including " + atBound + " at upper bound)");
		System.out.println("Computing XiAlpha-estimates...done");
		System.out.println(String.format(Locale.ROOT, "XiAlpha-estimate of the error: error<=%.2f%% (rho=1.00,depth=0)", err));
		System.out.println(String.format(Locale.ROOT, "XiAlpha-estimate of the recall: recall=>%.2f%% (rho=1.00,depth=0)", recall));
		System.out.println(String.format(Locale.ROOT, "XiAlpha-estimate of the precision: precision=>%.2f%% (rho=1.00,depth=0)", precision));
		System.out.println("Writing model file...done");
	}
}

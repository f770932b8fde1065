// Stand-in for the maker's ML library (com.buraksoft.mllib), not served by any registry: trains a
// binary C-SVM (SMO with second-order working set selection) by handing on to libsvm, and writes the
// model in SVMlight's model file format.
package com.buraksoft.mllib.supervised.numeric.svm.smo;

import com.buraksoft.mllib.collection.SparseVector;
import com.buraksoft.mllib.data.FeatureVector;
import com.buraksoft.mllib.supervised.numeric.svm.CacheManager;
import com.buraksoft.mllib.supervised.numeric.svm.IKernel;
import com.buraksoft.mllib.supervised.numeric.svm.Model;

import dorvefen.learning.data.DataReader;
import dorvefen.learning.data.ExtFeatureVector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import libsvm.svm;
import libsvm.svm_model;
import libsvm.svm_node;
import libsvm.svm_parameter;
import libsvm.svm_problem;

public class SMOWSO2Trainer
{
	DataReader reader;
	IKernel kernel;
	double C;
	CacheManager cm;
	double costFactor;
	boolean useFirstOrderWSS = false;
	boolean useShrinkage = true;
	List<ExtFeatureVector> trainingList;

	/**
	 * @param kernel null for the linear kernel
	 * @param C the trade-off between training error and margin
	 * @param cm null for (almost) no kernel cache
	 * @param costFactor the factor by which errors on positive instances cost more (SVMlight's -j)
	 */
	public SMOWSO2Trainer(DataReader reader, IKernel kernel, double C, CacheManager cm, double costFactor)
	{
		this.reader = reader;
		this.kernel = kernel;
		this.C = C;
		this.cm = cm;
		this.costFactor = costFactor;
	}

	/**
	 * libsvm always selects the working set with second-order information; the flag is only kept.
	 */
	public void setUseFirstOrderWSS(boolean useFirstOrderWSS)
	{
		this.useFirstOrderWSS = useFirstOrderWSS;
	}

	public void setUseShrinkage(boolean useShrinkage)
	{
		this.useShrinkage = useShrinkage;
	}

	/**
	 * Trains on the labelled instances (label 0 means unlabelled and is left out; labels above 0
	 * are the positive class), saves the model to modelFile and returns it.
	 */
	public Model train(String modelFile) throws IOException
	{
		trainingList = new ArrayList<ExtFeatureVector>();
		int maxIdx = 0;
		for (ExtFeatureVector fv : reader.loadInstances(false))
		{
			if (fv.getLabel() != 0)
			{
				trainingList.add(fv);
				maxIdx = Math.max(maxIdx, fv.getVector().getMaxIndex());
			}
		}
		svm_problem prob = new svm_problem();
		prob.l = trainingList.size();
		prob.y = new double[prob.l];
		prob.x = new svm_node[prob.l][];
		for (int i = 0; i < prob.l; i++)
		{
			ExtFeatureVector fv = trainingList.get(i);
			prob.y[i] = fv.getLabel() > 0 ? 1 : -1;
			prob.x[i] = toNodes(fv.getVector());
		}

		svm_parameter param = new svm_parameter();
		param.svm_type = svm_parameter.C_SVC;
		int type = kernel == null ? IKernel.LINEAR : kernel.getType();
		param.kernel_type = toLibsvmKernelType(type);
		if (kernel != null)
		{
			param.degree = kernel.getDegree();
			param.gamma = type == IKernel.RBF ? kernel.getGamma() : kernel.getS();
			param.coef0 = kernel.getR();
		}
		param.cache_size = cm == null ? 1 : Math.max(1, cm.getSizeMB());
		if (cm != null && cm.isVerbose())
		{
			System.out.println("SMO: kernel cache of " + param.cache_size + " MB");
		}
		param.eps = 0.001;
		param.C = C;
		param.nr_weight = 1;
		param.weight_label = new int[] {1};
		param.weight = new double[] {costFactor};
		param.shrinking = useShrinkage ? 1 : 0;
		param.probability = 0;
		String error = svm.svm_check_parameter(prob, param);
		if (error != null)
		{
			throw new IllegalArgumentException(error);
		}
		svm.svm_set_print_string_function(s -> { });
		svm_model m = svm.svm_train(prob, param);

		Model model = new Model(kernel);
		model.setHighestFeatureIndex(maxIdx);
		model.setNumTrainDocs(prob.l);
		if (m.nr_class < 2)
		{
			// one class only: no support vectors, the decision value is that class's sign
			model.setThreshold(prob.l > 0 && prob.y[0] > 0 ? -1 : 1);
		}
		else
		{
			// libsvm's decision value is positive for its first label
			double sign = m.label[0] == 1 ? 1 : -1;
			for (int k = 0; k < m.l; k++)
			{
				double alphay = sign * m.sv_coef[0][k];
				ExtFeatureVector tfv = trainingList.get(m.sv_indices[k] - 1);
				FeatureVector fv = new FeatureVector(alphay < 0 ? -1 : 1, tfv.getVector(), tfv.getComment(), tfv.getId());
				model.addSupportVector(new Model.SupportVectorInfo(Math.abs(alphay), m.sv_indices[k] - 1, fv));
			}
			model.setThreshold(sign * m.rho[0]);
		}
		model.save(modelFile);
		return model;
	}

	/**
	 * The labelled instances of the last train call, in file order.
	 */
	public List<ExtFeatureVector> getTrainingList()
	{
		return trainingList;
	}

	public static svm_node[] toNodes(SparseVector sv)
	{
		svm_node[] nodes = new svm_node[sv.size()];
		for (int i = 0; i < nodes.length; i++)
		{
			nodes[i] = new svm_node();
			nodes[i].index = sv.getIndex(i);
			nodes[i].value = sv.getValue(i);
		}
		return nodes;
	}

	public static int toLibsvmKernelType(int svmLightType)
	{
		switch (svmLightType)
		{
		case IKernel.LINEAR:
			return svm_parameter.LINEAR;
		case IKernel.POLYNOMIAL:
			return svm_parameter.POLY;
		case IKernel.RBF:
			return svm_parameter.RBF;
		case IKernel.SIGMOID:
			return svm_parameter.SIGMOID;
		default:
			throw new IllegalArgumentException("Unsupported kernel type:" + svmLightType);
		}
	}
}

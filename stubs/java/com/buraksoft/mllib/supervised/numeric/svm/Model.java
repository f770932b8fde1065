// Stand-in for the maker's ML library (com.buraksoft.mllib), not served by any registry: a binary
// SVM model kept and stored in SVMlight's model file format (header lines "value # name", the
// threshold b, then one line per support vector: "alpha*y idx:val ... #comment"). Its decision
// value for x is sum(alpha_i*y_i*K(sv_i,x)) - b.
package com.buraksoft.mllib.supervised.numeric.svm;

import com.buraksoft.mllib.collection.SparseVector;
import com.buraksoft.mllib.data.FeatureVector;

import dorvefen.learning.data.DataReader;
import dorvefen.learning.data.ExtFeatureVector;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Model implements Serializable
{
	private static final long serialVersionUID = 1L;
	int kernelType = IKernel.LINEAR;
	int degree = 3;
	double gamma = 1;
	double s = 1;
	double r = 1;
	String customParam = "empty";
	int highestFeatureIndex;
	int numTrainDocs;
	double b;
	List<SupportVectorInfo> svList = new ArrayList<SupportVectorInfo>();
	String trainingFile;
	transient double[] linearWeights;

	public Model(IKernel kernel)
	{
		if (kernel != null)
		{
			kernelType = kernel.getType();
			degree = kernel.getDegree();
			gamma = kernel.getGamma();
			s = kernel.getS();
			r = kernel.getR();
		}
	}

	public static Model fromModelFile(String modelFile) throws IOException
	{
		return fromSvmLightModelFile(modelFile, null);
	}

	/**
	 * Reads an SVMlight model file. If the training file is given, each support vector whose
	 * comment id matches an instance id there gets that instance's position as its index.
	 */
	public static Model fromSvmLightModelFile(String modelFile, String trainingFile) throws IOException
	{
		Model model;
		BufferedReader in = new BufferedReader(new FileReader(modelFile));
		try
		{
			model = read(in);
		}
		finally
		{
			in.close();
		}
		if (trainingFile != null && new File(trainingFile).isFile())
		{
			model.trainingFile = trainingFile;
			List<ExtFeatureVector> list = new DataReader(trainingFile).loadInstances(false);
			Map<Integer, Integer> id2IdxMap = new HashMap<Integer, Integer>();
			for (int i = 0; i < list.size(); i++)
			{
				id2IdxMap.put(list.get(i).getId(), i);
			}
			for (SupportVectorInfo svi : model.svList)
			{
				Integer idx = id2IdxMap.get(svi.fv.getId());
				if (svi.fv.getId() >= 0 && idx != null)
				{
					svi.idx = idx;
				}
			}
		}
		return model;
	}

	public static Model read(BufferedReader in) throws IOException
	{
		Model model = new Model(null);
		String line = in.readLine();
		if (line == null || !line.startsWith("SVM-light"))
		{
			throw new IOException("Not an SVMlight model file, first line:" + line);
		}
		boolean svPart = false;
		int lineNo = 1;
		while ((line = in.readLine()) != null)
		{
			lineNo++;
			if (svPart)
			{
				line = line.trim();
				if (line.length() == 0)
				{
					continue;
				}
				int idx = line.indexOf(' ');
				String first = idx == -1 ? line : line.substring(0, idx);
				String rest = idx == -1 ? "" : line.substring(idx + 1);
				double alphay = Double.parseDouble(first);
				FeatureVector fv = FeatureVector.parse(rest, false);
				fv.setLabel(alphay < 0 ? -1 : 1);
				model.svList.add(new SupportVectorInfo(Math.abs(alphay), -1, fv));
				continue;
			}
			int hash = line.indexOf('#');
			if (hash == -1)
			{
				throw new IOException("Bad model header line " + lineNo + ":" + line);
			}
			String value = line.substring(0, hash).trim();
			String name = line.substring(hash + 1);
			if (name.contains("kernel type"))
			{
				model.kernelType = Integer.parseInt(value);
			}
			else if (name.contains("parameter -d"))
			{
				model.degree = Integer.parseInt(value);
			}
			else if (name.contains("parameter -g"))
			{
				model.gamma = Double.parseDouble(value);
			}
			else if (name.contains("parameter -s"))
			{
				model.s = Double.parseDouble(value);
			}
			else if (name.contains("parameter -r"))
			{
				model.r = Double.parseDouble(value);
			}
			else if (name.contains("parameter -u"))
			{
				model.customParam = value;
			}
			else if (name.contains("highest feature index"))
			{
				model.highestFeatureIndex = Integer.parseInt(value);
			}
			else if (name.contains("number of training documents"))
			{
				model.numTrainDocs = Integer.parseInt(value);
			}
			else if (name.contains("threshold b"))
			{
				model.b = Double.parseDouble(value);
				svPart = true;
			}
		}
		if (!svPart)
		{
			throw new IOException("No threshold line in the model file");
		}
		return model;
	}

	public void save(String modelFile) throws IOException
	{
		BufferedWriter out = new BufferedWriter(new FileWriter(modelFile));
		try
		{
			write(out);
		}
		finally
		{
			out.close();
		}
	}

	public void write(Writer out) throws IOException
	{
		out.write("SVM-light Version V6.02\n");
		out.write(kernelType + " # kernel type\n");
		out.write(degree + " # kernel parameter -d \n");
		out.write(gamma + " # kernel parameter -g \n");
		out.write(s + " # kernel parameter -s \n");
		out.write(r + " # kernel parameter -r \n");
		out.write(customParam + "# kernel parameter -u \n");
		out.write(highestFeatureIndex + " # highest feature index \n");
		out.write(numTrainDocs + " # number of training documents \n");
		out.write((svList.size() + 1) + " # number of support vectors plus 1 \n");
		out.write(b + " # threshold b, each following line is a SV (starting with alpha*y)\n");
		for (SupportVectorInfo svi : svList)
		{
			out.write(String.valueOf(svi.getAlphaY()));
			if (svi.fv.getVector().size() > 0)
			{
				out.write(' ');
				out.write(svi.fv.getVector().toString());
			}
			out.write(" #");
			if (svi.fv.getComment() != null)
			{
				out.write(' ');
				out.write(svi.fv.getComment());
			}
			out.write('\n');
		}
	}

	public double kernel(SparseVector a, SparseVector c)
	{
		return IKernel.eval(kernelType, degree, gamma, s, r, a, c);
	}

	/**
	 * The SVMlight decision value: positive for the +1 class.
	 */
	public double classify(SparseVector x)
	{
		if (kernelType == IKernel.LINEAR)
		{
			if (linearWeights == null)
			{
				linearWeights = prepLinearWeights();
			}
			double sum = 0;
			for (int i = 0; i < x.size(); i++)
			{
				int idx = x.getIndex(i);
				if (idx < linearWeights.length)
				{
					sum += linearWeights[idx] * x.getValue(i);
				}
			}
			return sum - b;
		}
		double sum = 0;
		for (SupportVectorInfo svi : svList)
		{
			sum += svi.getAlphaY() * kernel(svi.fv.getVector(), x);
		}
		return sum - b;
	}

	double[] prepLinearWeights()
	{
		int max = 0;
		for (SupportVectorInfo svi : svList)
		{
			max = Math.max(max, svi.fv.getVector().getMaxIndex());
		}
		double[] w = new double[max + 1];
		for (SupportVectorInfo svi : svList)
		{
			SparseVector sv = svi.fv.getVector();
			double ay = svi.getAlphaY();
			for (int i = 0; i < sv.size(); i++)
			{
				w[sv.getIndex(i)] += ay * sv.getValue(i);
			}
		}
		return w;
	}

	public void addSupportVector(SupportVectorInfo svi)
	{
		svList.add(svi);
		linearWeights = null;
	}

	public List<SupportVectorInfo> getSupportVectors()
	{
		return svList;
	}

	public double getThreshold()
	{
		return b;
	}

	public void setThreshold(double b)
	{
		this.b = b;
	}

	public int getKernelType()
	{
		return kernelType;
	}

	public void setKernelType(int kernelType)
	{
		this.kernelType = kernelType;
		linearWeights = null;
	}

	public void setDegree(int degree)
	{
		this.degree = degree;
	}

	public void setHighestFeatureIndex(int highestFeatureIndex)
	{
		this.highestFeatureIndex = highestFeatureIndex;
	}

	public void setNumTrainDocs(int numTrainDocs)
	{
		this.numTrainDocs = numTrainDocs;
	}

	public String getTrainingFile()
	{
		return trainingFile;
	}

	/**
	 * A support vector: its alpha (> 0), its index in the training data (-1 if unknown) and the
	 * vector, whose label is the sign of alpha*y.
	 */
	public static class SupportVectorInfo implements Serializable
	{
		private static final long serialVersionUID = 1L;
		double alpha;
		int idx;
		FeatureVector fv;

		public SupportVectorInfo(double alpha, int idx, FeatureVector fv)
		{
			this.alpha = alpha;
			this.idx = idx;
			this.fv = fv;
		}

		public double getAlpha()
		{
			return alpha;
		}

		public double getAlphaY()
		{
			return fv.getLabel() < 0 ? -alpha : alpha;
		}

		public int getIdx()
		{
			return idx;
		}

		public FeatureVector getFeatureVector()
		{
			return fv;
		}
	}
}

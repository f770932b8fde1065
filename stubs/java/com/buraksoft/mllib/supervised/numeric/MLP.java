// Stand-in for the maker's ML library (com.buraksoft.mllib), not served by any registry: a
// multi-layer perceptron with one hidden layer of sigmoid units, trained by on-line
// back-propagation. Training file: the header lines "noInp=N", "noOut=M", "noHid=H", then two lines
// per instance, the N inputs and the M targets, separated by blanks.
package com.buraksoft.mllib.supervised.numeric;

import com.buraksoft.mllib.supervised.common.DataSeries;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MLP
{
	int noInp;
	int noHid;
	int noOut;
	double learningRate;
	MLPConfig config;
	/** hidden unit weights, [hidden][input], the last input column is the bias */
	double[][] wHid;
	/** output unit weights, [output][hidden], the last hidden column is the bias */
	double[][] wOut;
	List<double[]> inputs = new ArrayList<double[]>();
	List<double[]> targets = new ArrayList<double[]>();
	Random rnd = new Random(17);

	public MLP(String trainFile, MLPConfig config) throws MLPException, IOException
	{
		this.config = config;
		this.learningRate = config.getLearningRate();
		BufferedReader in = new BufferedReader(new FileReader(trainFile));
		try
		{
			noInp = readHeader(in, "noInp");
			noOut = readHeader(in, "noOut");
			noHid = readHeader(in, "noHid");
			String line;
			while ((line = in.readLine()) != null)
			{
				if (line.trim().length() == 0)
				{
					continue;
				}
				double[] x = parse(line, noInp);
				line = in.readLine();
				if (line == null)
				{
					throw new MLPException("No target line for instance " + (inputs.size() + 1) + " in " + trainFile);
				}
				inputs.add(x);
				targets.add(parse(line, noOut));
			}
		}
		finally
		{
			in.close();
		}
	}

	public MLP(int noInp, int noHid, int noOut, double learningRate)
	{
		this.noInp = noInp;
		this.noHid = noHid;
		this.noOut = noOut;
		this.learningRate = learningRate;
		this.config = new MLPConfig();
		config.setLearningRate(learningRate);
	}

	static int readHeader(BufferedReader in, String name) throws IOException, MLPException
	{
		String line = in.readLine();
		if (line == null || !line.trim().startsWith(name + "="))
		{
			throw new MLPException("Expected header '" + name + "=' but found:" + line);
		}
		return Integer.parseInt(line.trim().substring(name.length() + 1).trim());
	}

	static double[] parse(String line, int n) throws MLPException
	{
		String[] toks = line.trim().split("\\s+");
		if (toks.length != n)
		{
			throw new MLPException("Expected " + n + " values but found " + toks.length + ":" + line);
		}
		double[] v = new double[n];
		for (int i = 0; i < n; i++)
		{
			v[i] = Double.parseDouble(toks[i]);
		}
		return v;
	}

	/**
	 * Sets every weight to a random value in [-0.5, 0.5].
	 */
	public void initWeights()
	{
		wHid = new double[noHid][noInp + 1];
		wOut = new double[noOut][noHid + 1];
		for (double[] row : wHid)
		{
			for (int i = 0; i < row.length; i++)
			{
				row[i] = rnd.nextDouble() - 0.5;
			}
		}
		for (double[] row : wOut)
		{
			for (int i = 0; i < row.length; i++)
			{
				row[i] = rnd.nextDouble() - 0.5;
			}
		}
	}

	public void showWeights()
	{
		System.out.println("MLP " + noInp + "-" + noHid + "-" + noOut + " weights:");
		for (int h = 0; h < noHid; h++)
		{
			System.out.println("hidden " + h + ": " + toLine(wHid[h]));
		}
		for (int o = 0; o < noOut; o++)
		{
			System.out.println("output " + o + ": " + toLine(wOut[o]));
		}
	}

	static String toLine(double[] v)
	{
		StringBuilder buf = new StringBuilder(v.length * 12);
		for (int i = 0; i < v.length; i++)
		{
			if (i > 0)
			{
				buf.append(' ');
			}
			buf.append(v[i]);
		}
		return buf.toString();
	}

	static double sigmoid(double x)
	{
		return 1.0 / (1.0 + Math.exp(-x));
	}

	double[] hiddenOutputs(double[] x)
	{
		double[] hid = new double[noHid];
		for (int h = 0; h < noHid; h++)
		{
			double[] w = wHid[h];
			double sum = w[noInp];
			for (int i = 0; i < noInp; i++)
			{
				sum += w[i] * x[i];
			}
			hid[h] = sigmoid(sum);
		}
		return hid;
	}

	double[] outputs(double[] hid)
	{
		double[] out = new double[noOut];
		for (int o = 0; o < noOut; o++)
		{
			double[] w = wOut[o];
			double sum = w[noHid];
			for (int h = 0; h < noHid; h++)
			{
				sum += w[h] * hid[h];
			}
			out[o] = sigmoid(sum);
		}
		return out;
	}

	/**
	 * Runs up to numEpochs epochs (at most the configured maximum) over the training instances,
	 * adding each epoch's mean squared error to the series; stops early once that error is at most
	 * the configured stopping error.
	 */
	public void learn(int numEpochs, DataSeries dataSeries) throws MLPException
	{
		if (inputs.isEmpty())
		{
			throw new MLPException("No training instances");
		}
		if (wHid == null)
		{
			throw new MLPException("Weights are not initialized");
		}
		int epochs = Math.min(numEpochs, config.getMaxEpochs());
		double prevMSE = Double.MAX_VALUE;
		for (int epoch = 1; epoch <= epochs; epoch++)
		{
			double sse = 0;
			for (int n = 0; n < inputs.size(); n++)
			{
				double[] x = inputs.get(n);
				double[] t = targets.get(n);
				double[] hid = hiddenOutputs(x);
				double[] out = outputs(hid);
				double[] deltaOut = new double[noOut];
				for (int o = 0; o < noOut; o++)
				{
					double err = t[o] - out[o];
					sse += err * err;
					deltaOut[o] = err * out[o] * (1 - out[o]);
				}
				double[] deltaHid = new double[noHid];
				for (int h = 0; h < noHid; h++)
				{
					double sum = 0;
					for (int o = 0; o < noOut; o++)
					{
						sum += deltaOut[o] * wOut[o][h];
					}
					deltaHid[h] = sum * hid[h] * (1 - hid[h]);
				}
				for (int o = 0; o < noOut; o++)
				{
					double[] w = wOut[o];
					for (int h = 0; h < noHid; h++)
					{
						w[h] += learningRate * deltaOut[o] * hid[h];
					}
					w[noHid] += learningRate * deltaOut[o];
				}
				for (int h = 0; h < noHid; h++)
				{
					double[] w = wHid[h];
					double d = learningRate * deltaHid[h];
					if (d == 0)
					{
						continue;
					}
					for (int i = 0; i < noInp; i++)
					{
						w[i] += d * x[i];
					}
					w[noInp] += d;
				}
			}
			double mse = sse / (inputs.size() * noOut);
			if (dataSeries != null)
			{
				dataSeries.add(epoch, mse);
			}
			if (mse <= config.getStoppingMSE())
			{
				System.out.println("MLP: stopped after epoch " + epoch + " with MSE " + mse);
				return;
			}
			if (config.isAdaptive())
			{
				learningRate *= mse < prevMSE ? 1.05 : 0.7;
			}
			prevMSE = mse;
		}
		System.out.println("MLP: " + epochs + " epochs, MSE " + prevMSE);
	}

	/**
	 * Runs the net over its training instances and adds each first output, with its target, to the
	 * statistics.
	 */
	public void simulate(boolean showOutput, Stats stats)
	{
		for (int n = 0; n < inputs.size(); n++)
		{
			double[] out = outputs(hiddenOutputs(inputs.get(n)));
			double target = targets.get(n)[0];
			if (showOutput)
			{
				System.out.println("instance " + n + " target:" + target + " output:" + out[0]);
			}
			stats.add(target, out[0]);
		}
	}

	public double[] predict(double[] x, boolean showOutput)
	{
		double[] out = outputs(hiddenOutputs(x));
		if (showOutput)
		{
			System.out.println("output:" + toLine(out));
		}
		return out;
	}

	/**
	 * Writes "noInp noHid noOut", then one line of weights per hidden unit and per output unit.
	 */
	public void saveWeights(String weightFile) throws IOException
	{
		BufferedWriter out = new BufferedWriter(new FileWriter(weightFile));
		try
		{
			out.write(noInp + " " + noHid + " " + noOut);
			out.newLine();
			for (double[] row : wHid)
			{
				out.write(toLine(row));
				out.newLine();
			}
			for (double[] row : wOut)
			{
				out.write(toLine(row));
				out.newLine();
			}
		}
		finally
		{
			out.close();
		}
	}

	public void readWeights(String weightFile) throws IOException, MLPException
	{
		BufferedReader in = new BufferedReader(new FileReader(weightFile));
		try
		{
			String line = in.readLine();
			String expected = noInp + " " + noHid + " " + noOut;
			if (line == null || !line.trim().equals(expected))
			{
				throw new MLPException("Weight file " + weightFile + " is for a net '" + line + "', not '" + expected + "'");
			}
			wHid = new double[noHid][];
			for (int h = 0; h < noHid; h++)
			{
				wHid[h] = parse(nextLine(in, weightFile), noInp + 1);
			}
			wOut = new double[noOut][];
			for (int o = 0; o < noOut; o++)
			{
				wOut[o] = parse(nextLine(in, weightFile), noHid + 1);
			}
		}
		finally
		{
			in.close();
		}
	}

	static String nextLine(BufferedReader in, String file) throws IOException, MLPException
	{
		String line = in.readLine();
		if (line == null)
		{
			throw new MLPException("File " + file + " is cut short");
		}
		return line;
	}

	/**
	 * Counts of a thresholded single output against 0/1 targets.
	 */
	public static class Stats
	{
		double threshold;
		int numInstances;
		int tp, fp, tn, fn;
		double sse;

		public Stats(double threshold, int numInstances)
		{
			this.threshold = threshold;
			this.numInstances = numInstances;
		}

		public void add(double target, double output)
		{
			boolean actual = target > threshold;
			boolean predicted = output > threshold;
			if (predicted && actual)
			{
				tp++;
			}
			else if (predicted)
			{
				fp++;
			}
			else if (actual)
			{
				fn++;
			}
			else
			{
				tn++;
			}
			sse += (target - output) * (target - output);
		}

		public void showStats()
		{
			int seen = tp + fp + tn + fn;
			System.out.println("instances: " + seen + " of " + numInstances);
			System.out.println("correct: " + (tp + tn) + " incorrect: " + (fp + fn));
			System.out.println("accuracy: " + (seen == 0 ? 0 : 100.0 * (tp + tn) / seen) + "%");
			System.out.println("precision: " + (tp + fp == 0 ? 0 : 100.0 * tp / (tp + fp)) + "%  recall: "
					+ (tp + fn == 0 ? 0 : 100.0 * tp / (tp + fn)) + "%");
			System.out.println("MSE: " + (seen == 0 ? 0 : sse / seen));
		}
	}
}

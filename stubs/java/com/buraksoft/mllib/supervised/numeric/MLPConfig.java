// Stand-in for the maker's ML library (com.buraksoft.mllib), not served by any registry: the
// training settings of an MLP.
package com.buraksoft.mllib.supervised.numeric;

public class MLPConfig
{
	boolean adaptive = false;
	double learningRate = 0.1;
	int maxEpochs = 1000;
	double stoppingMSE = 0.01;

	public boolean isAdaptive()
	{
		return adaptive;
	}

	/**
	 * If true, the learning rate grows by 5% after an epoch whose error fell and is cut by 30%
	 * after one whose error rose.
	 */
	public void setAdaptive(boolean adaptive)
	{
		this.adaptive = adaptive;
	}

	public double getLearningRate()
	{
		return learningRate;
	}

	public void setLearningRate(double learningRate)
	{
		this.learningRate = learningRate;
	}

	public int getMaxEpochs()
	{
		return maxEpochs;
	}

	public void setMaxEpochs(int maxEpochs)
	{
		this.maxEpochs = maxEpochs;
	}

	public double getStoppingMSE()
	{
		return stoppingMSE;
	}

	/**
	 * Training stops after the first epoch whose mean squared error is at most this.
	 */
	public void setStoppingMSE(double stoppingMSE)
	{
		this.stoppingMSE = stoppingMSE;
	}
}

// Stand-in for the maker's ML library (com.buraksoft.mllib), not served by any registry: the RBF
// kernel exp(-gamma ||a-b||^2).
package com.buraksoft.mllib.supervised.numeric.svm;

public class RBFKernel implements IKernel
{
	float gamma;

	public RBFKernel(float gamma)
	{
		this.gamma = gamma;
	}

	public int getType()
	{
		return RBF;
	}

	public int getDegree()
	{
		return 3;
	}

	public double getGamma()
	{
		return gamma;
	}

	public double getS()
	{
		return 1;
	}

	public double getR()
	{
		return 1;
	}
}

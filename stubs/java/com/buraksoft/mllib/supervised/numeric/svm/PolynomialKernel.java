// Stand-in for the maker's ML library (com.buraksoft.mllib), not served by any registry: the
// polynomial kernel (s a*b + r)^d.
package com.buraksoft.mllib.supervised.numeric.svm;

public class PolynomialKernel implements IKernel
{
	float s;
	float r;
	int degree;

	public PolynomialKernel(float s, float r, int degree)
	{
		this.s = s;
		this.r = r;
		this.degree = degree;
	}

	public int getType()
	{
		return POLYNOMIAL;
	}

	public int getDegree()
	{
		return degree;
	}

	public double getGamma()
	{
		return 1;
	}

	public double getS()
	{
		return s;
	}

	public double getR()
	{
		return r;
	}
}

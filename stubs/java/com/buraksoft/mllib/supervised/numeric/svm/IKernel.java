// Stand-in for the maker's ML library (com.buraksoft.mllib), not served by any registry: an SVM
// kernel described by SVMlight's kernel type and parameters (-t, -d, -g, -s, -r).
package com.buraksoft.mllib.supervised.numeric.svm;

import com.buraksoft.mllib.collection.SparseVector;

public interface IKernel
{
	int LINEAR = 0;
	int POLYNOMIAL = 1;
	int RBF = 2;
	int SIGMOID = 3;

	/** SVMlight kernel type: 0 linear, 1 (s a*b+r)^d, 2 exp(-g ||a-b||^2), 3 tanh(s a*b + r) */
	int getType();

	int getDegree();

	double getGamma();

	double getS();

	double getR();

	static double eval(int type, int d, double g, double s, double r, SparseVector a, SparseVector b)
	{
		switch (type)
		{
		case LINEAR:
			return a.dot(b);
		case POLYNOMIAL:
			return Math.pow(s * a.dot(b) + r, d);
		case RBF:
			return Math.exp(-g * (a.dot(a) - 2 * a.dot(b) + b.dot(b)));
		case SIGMOID:
			return Math.tanh(s * a.dot(b) + r);
		default:
			throw new IllegalArgumentException("Unsupported kernel type:" + type);
		}
	}
}

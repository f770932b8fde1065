// Stand-in for the maker's ML library (com.buraksoft.mllib), not served by any registry: the
// results of classifying a labelled test file; accuracy, precision and recall in percent, as
// SVMlight's svm_classify reports them.
package com.buraksoft.mllib.supervised.numeric.svm;

public class TestStats
{
	double accuracy;
	int numCorrect;
	int numIncorrect;
	double precision;
	double recall;

	public TestStats(int numCorrect, int numIncorrect, int truePos, int falsePos, int falseNeg)
	{
		this.numCorrect = numCorrect;
		this.numIncorrect = numIncorrect;
		int total = numCorrect + numIncorrect;
		accuracy = total == 0 ? 0 : 100.0 * numCorrect / total;
		precision = truePos + falsePos == 0 ? 0 : 100.0 * truePos / (truePos + falsePos);
		recall = truePos + falseNeg == 0 ? 0 : 100.0 * truePos / (truePos + falseNeg);
	}

	public double getAccuracy()
	{
		return accuracy;
	}

	public int getNumCorrect()
	{
		return numCorrect;
	}

	public int getNumIncorrect()
	{
		return numIncorrect;
	}

	public double getPrecision()
	{
		return precision;
	}

	public double getRecall()
	{
		return recall;
	}
}

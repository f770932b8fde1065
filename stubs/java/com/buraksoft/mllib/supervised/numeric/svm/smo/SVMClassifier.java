// Stand-in for the maker's ML library (com.buraksoft.mllib), not served by any registry: classifies
// the instances of an SVMlight data file with a Model, like SVMlight's svm_classify, keeping each
// instance's decision value.
package com.buraksoft.mllib.supervised.numeric.svm.smo;

import com.buraksoft.mllib.data.FeatureVector;
import com.buraksoft.mllib.supervised.numeric.svm.Model;
import com.buraksoft.mllib.supervised.numeric.svm.TestStats;

import dorvefen.learning.data.DataReader;

import gnu.trove.TDoubleArrayList;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SVMClassifier
{
	Model model;
	String testFile;
	String predFile;
	boolean savePredictions;
	List<FeatureVector> fvList;
	TDoubleArrayList predictions;

	/**
	 * @param savePredictions if true, classify() writes the decision values to predFile, one per
	 *            line in the order of the test file
	 */
	public SVMClassifier(Model model, String testFile, String predFile, boolean savePredictions)
	{
		this.model = model;
		this.testFile = testFile;
		this.predFile = predFile;
		this.savePredictions = savePredictions;
	}

	/**
	 * Classifies every instance; the statistics count only labelled instances (label != 0), a
	 * decision value above 0 meaning the positive class.
	 */
	public TestStats classify() throws IOException
	{
		fvList = new ArrayList<FeatureVector>(new DataReader(testFile).loadInstances(false));
		predictions = new TDoubleArrayList(fvList.size());
		int correct = 0, incorrect = 0, tp = 0, fp = 0, fn = 0;
		for (FeatureVector fv : fvList)
		{
			double dist = model.classify(fv.getVector());
			predictions.add(dist);
			int label = fv.getLabel();
			if (label == 0)
			{
				continue;
			}
			if ((dist > 0) == (label > 0))
			{
				correct++;
			}
			else
			{
				incorrect++;
			}
			if (dist > 0 && label > 0)
			{
				tp++;
			}
			else if (dist > 0)
			{
				fp++;
			}
			else if (label > 0)
			{
				fn++;
			}
		}
		if (savePredictions)
		{
			BufferedWriter out = new BufferedWriter(new FileWriter(predFile));
			try
			{
				for (int i = 0; i < predictions.size(); i++)
				{
					out.write(String.valueOf(predictions.get(i)));
					out.newLine();
				}
			}
			finally
			{
				out.close();
			}
		}
		return new TestStats(correct, incorrect, tp, fp, fn);
	}

	public List<FeatureVector> getFvList()
	{
		return fvList;
	}

	public TDoubleArrayList getPredictions()
	{
		return predictions;
	}
}

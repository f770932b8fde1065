// Stand-in for jsvmlight (a Java classifier for SVMlight models), not served by any registry:
// loads a model in SVMlight's model file format and gives the decision value of SVMlight-format
// data lines, positive for the +1 class. The model handling is the one of the SVMlight stand-ins
// (com.buraksoft.mllib...svm.Model).
package jsvmlight;

import com.buraksoft.mllib.data.FeatureVector;
import com.buraksoft.mllib.supervised.numeric.svm.Model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SVMClassifier
{
	Model model;

	/**
	 * @param modelIn the model file's content
	 * @param kernelType the SVMlight kernel type to apply (0 linear, 1 polynomial, 2 RBF, 3
	 *            sigmoid); the other kernel parameters come from the model file
	 * @param degree the polynomial degree
	 */
	public SVMClassifier(InputStream modelIn, int kernelType, int degree) throws IOException
	{
		if (modelIn == null)
		{
			throw new IOException("No model stream");
		}
		model = Model.read(new BufferedReader(new InputStreamReader(modelIn, StandardCharsets.UTF_8)));
		model.setKernelType(kernelType);
		model.setDegree(degree);
	}

	/**
	 * Reads up to n data lines (UTF-8; blank and '#' lines are skipped) and returns their decision
	 * values in order.
	 */
	public List<Float> classifyStream(InputStream in, int n) throws IOException
	{
		List<Float> scores = new ArrayList<Float>(n);
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		String line;
		while (scores.size() < n && (line = reader.readLine()) != null)
		{
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#"))
			{
				continue;
			}
			FeatureVector fv = FeatureVector.parse(line, true);
			scores.add((float) model.classify(fv.getVector()));
		}
		return scores;
	}
}

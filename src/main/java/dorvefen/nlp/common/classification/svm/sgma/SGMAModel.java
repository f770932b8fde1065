package dorvefen.nlp.common.classification.svm.sgma;

import com.buraksoft.mllib.supervised.numeric.svm.Model;

import java.io.IOException;

/**
 * The reduced SVM found by {@link SGMA}: the basis vectors with their coefficients, in SVMlight's
 * model file format (so any SVMlight model reader, such as {@link SVMSGMAClassifier}, can use it).
 */
public class SGMAModel
{
	protected Model model;

	public SGMAModel(Model model)
	{
		this.model = model;
	}

	public void saveModel(String sgmaModelFile) throws IOException
	{
		// Writes the reduced SVM; point "model.file" of SVMSGMAClassifier at this file to use it.
		model.save(sgmaModelFile);
	}
}

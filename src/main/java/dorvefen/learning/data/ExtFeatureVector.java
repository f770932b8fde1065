package dorvefen.learning.data;

import com.buraksoft.mllib.collection.SparseVector;
import com.buraksoft.mllib.data.FeatureVector;

/**
 * An instance read from an SVMlight data file by {@link DataReader}.
 */
public class ExtFeatureVector extends FeatureVector
{
	private static final long serialVersionUID = 1L;

	public ExtFeatureVector(int label, SparseVector sv, String comment, int id)
	{
		// All state is kept by FeatureVector; this class adds no fields of its own.
		super(label, sv, comment, id);
	}
}

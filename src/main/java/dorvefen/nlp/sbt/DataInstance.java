package dorvefen.nlp.sbt;

import gnu.trove.TIntArrayList;

import java.util.List;

/**
 * SVM data instance for one token: the 21 descriptor features of each token of its context window
 * (lag tokens up to and including the token, then lead tokens), its class label (+1 sentence end,
 * -1 not a sentence end, 0 unknown) and the token text. {@link TrainingInstance} is the MLP
 * counterpart.
 */
public class DataInstance
{
	private int label;
	private String tok;
	/** 1-based SVMlight feature indices of the features set to 1, ascending */
	private TIntArrayList featureIndices;

	/**
	 * @param tiList the context tokens; a token with a null value is padding and has no feature set
	 * @param label  class label of the instance
	 * @param tok    token the instance belongs to
	 */
	public DataInstance(List<Parser.TokenInfo> tiList, int label, String tok)
	{
		this.label = label;
		this.tok = tok;
		// The capacity is only a guess; the list grows as needed.
		featureIndices = new TIntArrayList(tiList.size() * 3);
		int offset = 0;
		for (Parser.TokenInfo ti : tiList)
		{
			if (ti.tokValue != null)
			{
				int[] vec = Parser.toDescriptorVector(ti);
				for (int i = 0; i < vec.length; i++)
				{
					if (vec[i] != 0)
					{
						// Indices come out ascending because blocks, and positions within each
						// block, are visited in order, as SVMlight data lines require.
						featureIndices.add(offset + i + 1);
					}
				}
			}
			// Each context token takes one block of Parser.NEWLINE feature slots, padding
			// included, so an index tells the token's position in the window. With blocks of 21,
			// the third feature of the second token gets 21 + 2 + 1 = 24.
			offset += Parser.NEWLINE;
		}
	}

	/**
	 * @return the instance as an SVMlight data line (label, then the features set to 1), without
	 *         a comment
	 */
	public String toSVMInstance()
	{
		StringBuilder buf = new StringBuilder(128);
		buf.append(label);
		int n = featureIndices.size();
		for (int i = 0; i < n; i++)
		{
			// Only the set features are written, each with the value 1.
			buf.append(' ').append(featureIndices.get(i)).append(":1");
		}
		return buf.toString();
	}

	public String getTok()
	{
		return tok;
	}
}

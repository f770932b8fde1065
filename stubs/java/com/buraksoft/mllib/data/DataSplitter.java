// Stand-in for the maker's ML library (com.buraksoft.mllib), not served by any registry. The
// project carries the same splitter as dorvefen.learning.data.DataSplitter; this name points at it.
package com.buraksoft.mllib.data;

public class DataSplitter extends dorvefen.learning.data.DataSplitter
{
	public DataSplitter(dorvefen.learning.data.DataReader reader, double testFrac, long seed)
	{
		super(reader, testFrac, seed);
	}

	public DataSplitter(dorvefen.learning.data.DataReader reader, double testFrac, long seed, int numFolds)
	{
		super(reader, testFrac, seed, numFolds);
	}
}

// Stand-in for the maker's ML library (com.buraksoft.mllib), not served by any registry. The
// project carries the same reader as dorvefen.learning.data.DataReader; this name points at it.
package com.buraksoft.mllib.data;

public class DataReader extends dorvefen.learning.data.DataReader
{
	public DataReader(String dataFile)
	{
		super(dataFile);
	}
}

package dorvefen.learning.data;

import com.buraksoft.mllib.data.FeatureVector;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the instances of an SVMlight data file ("label idx:val ... # id ..."). Blank lines and
 * lines starting with '#' are skipped.
 */
public class DataReader
{
	protected String dataFile;
	protected List<ExtFeatureVector> instances;

	public DataReader(String dataFile)
	{
		this.dataFile = dataFile;
	}

	/**
	 * @param keep if true, the instances stay in this reader, so later calls (and a
	 *            {@link DataSplitter} built on it) do not read the file again
	 * @return the instances in file order
	 */
	public List<ExtFeatureVector> loadInstances(boolean keep) throws IOException
	{
		// A list kept by an earlier loadInstances(true) is returned as is, even when keep is now
		// false, and the file is not read again.
		if (instances != null)
		{
			return instances;
		}
		List<ExtFeatureVector> list = new ArrayList<ExtFeatureVector>();
		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new FileReader(dataFile));
			String line;
			int lineNo = 0;
			while ((line = in.readLine()) != null)
			{
				lineNo++;
				String s = line.trim();
				// Only whole-line comments are skipped; a '#' after the data is left to
				// FeatureVector.parse.
				if (s.length() == 0 || s.startsWith("#"))
				{
					continue;
				}
				FeatureVector fv;
				try
				{
					fv = FeatureVector.parse(s, true);
				}
				catch (IllegalArgumentException iae)
				{
					// One malformed line fails the whole load; the 1-based line number counts
					// blank and comment lines too.
					throw new IOException(dataFile + " line " + lineNo + ": " + iae.getMessage());
				}
				// Label, vector, comment and id are carried over unchanged.
				list.add(new ExtFeatureVector(fv.getLabel(), fv.getVector(), fv.getComment(), fv.getId()));
			}
		}
		finally
		{
			if (in != null)
			{
				in.close();
			}
		}
		if (keep)
		{
			instances = list;
		}
		return list;
	}

	public String getDataFile()
	{
		return dataFile;
	}
}

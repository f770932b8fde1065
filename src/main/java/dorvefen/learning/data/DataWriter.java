package dorvefen.learning.data;

import com.buraksoft.mllib.data.FeatureVector;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * Writes instances as an SVMlight data file, one line each, keeping their comments (and so their
 * ids).
 */
public class DataWriter
{
	public static void save(List<? extends FeatureVector> instances, String file) throws IOException
	{
		// An existing file is overwritten, in the platform default encoding; the writer is closed
		// even when a write fails.
		BufferedWriter out = new BufferedWriter(new FileWriter(file));
		try
		{
			for (FeatureVector fv : instances)
			{
				out.write(fv.toSvmLightLine());
				out.newLine();
			}
		}
		finally
		{
			out.close();
		}
	}
}

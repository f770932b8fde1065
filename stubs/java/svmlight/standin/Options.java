// Stand-in for the SVMlight programs (svm_learn, svm_classify, svm_multiclass_*), which no registry
// serves: reads their command lines, "-x value" options followed by the file arguments.
package svmlight.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Options
{
	Map<String, String> values = new HashMap<String, String>();
	List<String> files = new ArrayList<String>();

	/**
	 * Exits with a message on stderr for an option outside the known set, a missing option value or
	 * a file count other than numFiles.
	 */
	Options(String program, String[] args, Set<String> known, int numFiles, String usage)
	{
		for (int i = 0; i < args.length; i++)
		{
			String a = args[i];
			if (a.startsWith("-") && a.length() > 1 && files.isEmpty())
			{
				String name = a.substring(1);
				if (!known.contains(name))
				{
					fail(program + " (stand-in): option -" + name + " is not supported\nusage: " + usage);
				}
				if (i + 1 >= args.length)
				{
					fail(program + " (stand-in): option -" + name + " needs a value\nusage: " + usage);
				}
				values.put(name, args[++i]);
			}
			else
			{
				files.add(a);
			}
		}
		if (files.size() != numFiles)
		{
			fail("usage: " + usage);
		}
	}

	double getDouble(String name, double def)
	{
		String v = values.get(name);
		return v == null ? def : Double.parseDouble(v);
	}

	int getInt(String name, int def)
	{
		String v = values.get(name);
		return v == null ? def : (int) Double.parseDouble(v);
	}

	boolean has(String name)
	{
		return values.containsKey(name);
	}

	static void fail(String msg)
	{
		System.err.println(msg);
		System.exit(1);
	}
}

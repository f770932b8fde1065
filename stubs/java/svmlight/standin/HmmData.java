// Stand-in for SVM-hmm's programs (svm_hmm_learn, svm_hmm_classify), which no registry serves: reads
// their data files, "TAG qid:N idx:val ... # comment" lines where consecutive lines of one qid form
// a sequence, into cc.mallet sequences (feature indices and tags become alphabet entries).
package svmlight.standin;

import com.buraksoft.mllib.collection.SparseVector;
import com.buraksoft.mllib.data.FeatureVector;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import cc.mallet.types.Alphabet;
import cc.mallet.types.FeatureVectorSequence;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;
import cc.mallet.types.LabelAlphabet;
import cc.mallet.types.LabelSequence;

class HmmData
{
	/** the tags of every token, in file order */
	List<String> tags = new ArrayList<String>();
	/** the sequences, each a list of token lines parsed */
	List<List<FeatureVector>> sequences = new ArrayList<List<FeatureVector>>();

	HmmData(String file) throws IOException
	{
		BufferedReader in = new BufferedReader(new FileReader(file));
		try
		{
			String line;
			String lastQid = null;
			List<FeatureVector> seq = null;
			while ((line = in.readLine()) != null)
			{
				String s = line.trim();
				if (s.length() == 0 || s.startsWith("#"))
				{
					continue;
				}
				String[] toks = s.split("\\s+", 3);
				if (toks.length < 2 || !toks[1].startsWith("qid:"))
				{
					throw new IOException("No qid in line:" + line);
				}
				if (!toks[1].equals(lastQid))
				{
					seq = new ArrayList<FeatureVector>();
					sequences.add(seq);
					lastQid = toks[1];
				}
				FeatureVector fv = FeatureVector.parse(s, true);
				seq.add(fv);
				tags.add(String.valueOf(fv.getLabel()));
			}
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * The sequences as mallet instances; with grow false, feature indices and tags the alphabets
	 * do not know are left out (an unknown tag gives an unlabelled instance).
	 */
	InstanceList toInstances(Alphabet dataAlphabet, LabelAlphabet labelAlphabet, boolean grow)
	{
		InstanceList list = new InstanceList(dataAlphabet, labelAlphabet);
		for (int s = 0; s < sequences.size(); s++)
		{
			List<FeatureVector> seq = sequences.get(s);
			cc.mallet.types.FeatureVector[] fvs = new cc.mallet.types.FeatureVector[seq.size()];
			int[] labels = new int[seq.size()];
			boolean labelled = true;
			for (int t = 0; t < seq.size(); t++)
			{
				SparseVector sv = seq.get(t).getVector();
				int[] idx = new int[sv.size()];
				double[] val = new double[sv.size()];
				int n = 0;
				for (int i = 0; i < sv.size(); i++)
				{
					int a = dataAlphabet.lookupIndex(sv.getIndex(i), grow);
					if (a >= 0)
					{
						idx[n] = a;
						val[n] = sv.getValue(i);
						n++;
					}
				}
				fvs[t] = new cc.mallet.types.FeatureVector(dataAlphabet, Arrays.copyOf(idx, n), Arrays.copyOf(val, n));
				labels[t] = labelAlphabet.lookupIndex(String.valueOf(seq.get(t).getLabel()), grow);
				if (labels[t] < 0)
				{
					labelled = false;
				}
			}
			LabelSequence target = labelled ? new LabelSequence(labelAlphabet, labels) : null;
			list.add(new Instance(new FeatureVectorSequence(fvs), target, "seq" + s, null));
		}
		return list;
	}

	/**
	 * Mallet logs through java.util.logging and prints notes and caught exceptions to stderr, which
	 * callers of these programs take as failure: its logging is turned off and its stderr goes to
	 * stdout. Returns the real stderr, for the programs' own errors.
	 */
	static PrintStream quietMallet()
	{
		PrintStream realErr = System.err;
		System.setErr(System.out);
		LogManager.getLogManager().reset();
		Logger.getLogger("").setLevel(Level.OFF);
		return realErr;
	}
}

package dorvefen.learning.data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Splits the instances of a {@link DataReader} into training and test lists, stratified by label:
 * each label keeps its share on both sides. Both lists keep the file order.
 */
public class DataSplitter
{
	protected DataReader reader;
	protected double testFrac;
	protected int numFolds;
	protected Random rnd;
	/**
	 * Off by default, so splitWithoutReplacement behaves like split until
	 * setWithoutReplacement(true).
	 */
	protected boolean withoutReplacement = false;
	protected List<ExtFeatureVector> trainingList;
	protected List<ExtFeatureVector> testList;
	/** per label, the instances that no fold of splitWithoutReplacement has tested yet */
	protected Map<Integer, List<ExtFeatureVector>> remainingMap;
	protected int foldsDone = 0;

	public DataSplitter(DataReader reader, double testFrac, long seed)
	{
		this(reader, testFrac, seed, 1);
	}

	/**
	 * @param numFolds the number of folds that splitWithoutReplacement cuts the data into
	 */
	public DataSplitter(DataReader reader, double testFrac, long seed, int numFolds)
	{
		this.reader = reader;
		this.testFrac = testFrac;
		this.numFolds = numFolds;
		// A fixed seed gives the same shuffles, and so the same splits, for the same file and call
		// order.
		this.rnd = new Random(seed);
	}

	/**
	 * Puts a random testFrac (rounded) of each label's instances in the test list and the rest in
	 * the training list.
	 */
	public void split() throws IOException
	{
		List<ExtFeatureVector> all = reader.loadInstances(true);
		// Membership is by identity, so the result does not depend on how FeatureVector defines
		// equals.
		Set<ExtFeatureVector> testSet = newIdentitySet();
		// groupShuffled draws from rnd, so each call gives a new random split.
		for (List<ExtFeatureVector> group : groupShuffled(all).values())
		{
			// Rounded per label, e.g. testFrac 0.25 with 10 positives and 3 negatives tests
			// round(2.5)=3 positives and round(0.75)=1 negative.
			int take = (int) Math.round(testFrac * group.size());
			// Math.min keeps subList in range when testFrac exceeds 1.
			testSet.addAll(group.subList(0, Math.min(take, group.size())));
		}
		Split split = toSplit(all, testSet);
		trainingList = split.trainingList;
		testList = split.testList;
	}

	/**
	 * Cuts the next fold. With withoutReplacement set, the test instances come only from those no
	 * earlier fold has tested, a 1/(folds left) share of each label, and the last fold takes all
	 * that remain; so over numFolds calls every instance is tested once. Without it, this is a
	 * fresh {@link #split()}.
	 */
	public Split splitWithoutReplacement(boolean last) throws IOException
	{
		List<ExtFeatureVector> all = reader.loadInstances(true);
		if (!withoutReplacement)
		{
			split();
			return new Split(trainingList, testList);
		}
		// The per-label remaining lists are built and shuffled once, on the first fold; later
		// folds draw from what is left.
		if (remainingMap == null)
		{
			remainingMap = groupShuffled(all);
		}
		Set<ExtFeatureVector> testSet = newIdentitySet();
		// Never below 1, so calls past numFolds take whatever remains.
		int foldsLeft = Math.max(1, numFolds - foldsDone);
		for (List<ExtFeatureVector> rem : remainingMap.values())
		{
			// E.g. 10 remaining over 3 folds: round(10/3)=3, then round(7/2)=4, then the last fold
			// takes the remaining 3.
			int take = last ? rem.size() : (int) Math.round(rem.size() / (double) foldsLeft);
			List<ExtFeatureVector> fold = rem.subList(0, Math.min(take, rem.size()));
			testSet.addAll(fold);
			// Clearing the subList view removes the fold from the remaining list, so no instance
			// is tested twice.
			fold.clear();
		}
		foldsDone++;
		// The training list is every instance outside this fold, including ones tested by earlier
		// folds.
		Split split = toSplit(all, testSet);
		trainingList = split.trainingList;
		testList = split.testList;
		return split;
	}

	/**
	 * Groups by label in order of first appearance, then shuffles each group with rnd.
	 */
	protected Map<Integer, List<ExtFeatureVector>> groupShuffled(List<ExtFeatureVector> all)
	{
		Map<Integer, List<ExtFeatureVector>> map = new LinkedHashMap<Integer, List<ExtFeatureVector>>();
		for (ExtFeatureVector fv : all)
		{
			List<ExtFeatureVector> group = map.get(fv.getLabel());
			if (group == null)
			{
				group = new ArrayList<ExtFeatureVector>();
				map.put(fv.getLabel(), group);
			}
			group.add(fv);
		}
		for (List<ExtFeatureVector> group : map.values())
		{
			Collections.shuffle(group, rnd);
		}
		return map;
	}

	static Set<ExtFeatureVector> newIdentitySet()
	{
		return Collections.newSetFromMap(new IdentityHashMap<ExtFeatureVector, Boolean>());
	}

	static Split toSplit(List<ExtFeatureVector> all, Set<ExtFeatureVector> testSet)
	{
		// Both lists keep the order of all.
		List<ExtFeatureVector> tr = new ArrayList<ExtFeatureVector>(all.size() - testSet.size());
		List<ExtFeatureVector> tst = new ArrayList<ExtFeatureVector>(testSet.size());
		for (ExtFeatureVector fv : all)
		{
			if (testSet.contains(fv))
			{
				tst.add(fv);
			}
			else
			{
				tr.add(fv);
			}
		}
		return new Split(tr, tst);
	}

	public List<ExtFeatureVector> getTrainingList()
	{
		return trainingList;
	}

	public List<ExtFeatureVector> getTestList()
	{
		return testList;
	}

	public void setWithoutReplacement(boolean withoutReplacement)
	{
		this.withoutReplacement = withoutReplacement;
	}

	public static class Split
	{
		List<ExtFeatureVector> trainingList;
		List<ExtFeatureVector> testList;

		public Split(List<ExtFeatureVector> trainingList, List<ExtFeatureVector> testList)
		{
			this.trainingList = trainingList;
			this.testList = testList;
		}

		public List<ExtFeatureVector> getTrainingList()
		{
			return trainingList;
		}

		public List<ExtFeatureVector> getTestList()
		{
			return testList;
		}

		/**
		 * The share of positive (label > 0) instances in the training list.
		 */
		public double getPosClassRatio4Training()
		{
			// An empty training list gives NaN (0/0).
			return (double) countPositives(trainingList) / (double) trainingList.size();
		}

		public void showBinaryStats()
		{
			int trPos = countPositives(trainingList);
			int tstPos = countPositives(testList);
			System.out.println("training: " + trainingList.size() + " (positive:" + trPos + " negative:"
					+ (trainingList.size() - trPos) + ")  test: " + testList.size() + " (positive:" + tstPos
					+ " negative:" + (testList.size() - tstPos) + ")");
		}

		static int countPositives(List<ExtFeatureVector> list)
		{
			int count = 0;
			for (ExtFeatureVector fv : list)
			{
				// Only labels above 0 count as positive; 0 and negative labels count as negative.
				if (fv.getLabel() > 0)
				{
					count++;
				}
			}
			return count;
		}
	}
}

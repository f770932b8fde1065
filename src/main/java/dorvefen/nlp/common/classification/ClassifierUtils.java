package dorvefen.nlp.common.classification;

import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.NumberUtils;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntIntHashMap;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * General classifier utilities to accompany our usage of different implementors of classifiers.
 */
public class ClassifierUtils
{
	private ClassifierUtils()
	{
	}

	/**
	 * Prepares a map of IN = instanceId (taken from the comment part of
	 * each line) and OUT = targetLabel value (the first token of the line)
	 * AND returns it.
	 */
	public static TIntIntHashMap prepInstanceId2TargetLabelMap(String testFile) throws IOException
	{
		// A repeated instance id overwrites the earlier label.
		TIntIntHashMap map = new TIntIntHashMap();

		int idx;
		BufferedReader in = null;
		try{
			in = new BufferedReader(new FileReader(testFile));
			String line;
			while((line = in.readLine()) != null){
				// Lines starting with "#" are skipped; every other line must hold a
				// space-separated label and a "#" followed by the id.
				if(line.startsWith("#")){
					continue;
				}
				idx = line.indexOf(' ');
				Assertion.assertTrue(idx != -1);
				int targetValue = NumberUtils.getInt(line.substring(0, idx).trim());
				idx = line.indexOf('#');
				Assertion.assertTrue(idx != -1);
				String s = line.substring(idx+1).trim();
				if(s.length() == 0){
					throw new RuntimeException("No id for instance:"+line);
				}
				String[] toks = s.split("\\s+");
				int instanceID = NumberUtils.getInt(toks[0]);
				map.put(instanceID, targetValue);
			}
		}finally{
			FileUtils.close(in);
		}
		return map;
	}

	/**
	 * Loads the prediction map of docID -> prediction.
	 * The predictions may be of different type depending on the nature of the statistical
	 * model for which they are produced. The following pattern holds :<br>
	 * Binary classification in the range (-/+) denoting the sign of the classification and
	 * absolute value denoting the 'strength' of prediction.<br>
	 * N-ary classification in the range [0..n-1] for n target classes denoting the number of the predicted class.<br>
	 * Regression in the unrestricted range denoting the prediction value.
	 */
	public static Map<Integer, Float> loadInstanceId2PredMap(String testFile, String predFile) throws Exception
	{
		// The nth prediction line belongs to the nth id in the test file, so both files must list
		// the same instances in the same order.
		TIntArrayList list = FileUtils.loadDocIdsFromComments(testFile);
		Map<Integer, Float> id2PredMap = new HashMap<Integer, Float>();
		BufferedReader in = null;
		try{
			in = new BufferedReader(new FileReader(predFile));
			String line;
			int idx = 0;
			while((line = in.readLine()) != null){
				double dist = NumberUtils.getDouble(line.trim());
				// A prediction file with more lines than ids fails here.
				int id = list.get(idx);
				id2PredMap.put(id, (float) dist);
				++idx;
			}
		}finally{
			FileUtils.close(in);
		}
		return id2PredMap;
	}
}

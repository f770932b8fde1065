/*
 * Static helpers for SVM-light style text data: they parse "label idx:val ... # comment" lines
 * into FeatureVector objects, take a numeric id from the comment part, sample ids, load chosen
 * vectors or support vectors from files, and compute distances and precision/recall percentages.
 * Line parsing runs parseFeatureVector, then parseFeature for each token, then getIdFromComment,
 * and the file loaders call these once per line. Id-based loaders expect every line to carry a '#'
 * comment holding a non-negative id. Readers and writers are closed in finally blocks, except
 * open2Append, which leaves closing to its caller.
 */
package dorvefen.nlp.util;

import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.NumberUtils;

import com.buraksoft.mllib.collection.SparseVector;
import com.buraksoft.mllib.data.FeatureVector;
import com.buraksoft.mllib.supervised.numeric.svm.Model;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class MiscUtils {

	/**
	 * Returns the Euclidean distance between x and y, e.g. (0,0) and (3,4) give 5; the loop runs
	 * over x.length, so y must be at least that long.
	 */
	public static double euclidianNorm(double[] x, double[] y) {
		double sum = 0;
		for (int i = 0; i < x.length; i++) {
			sum += (x[i] - y[i]) * (x[i] - y[i]);
		}
		if (sum == 0) {
			return 0;
		} else {
			return Math.sqrt(sum);
		}
	}

	/**
	 * L2 length of x; an empty array gives 0.
	 */
	public static double euclidianNorm(double[] x) {
		double sum = 0;
		for (int i = 0; i < x.length; i++) {
			sum += (x[i] * x[i]);
		}
		if (sum == 0) {
			return 0;
		} else {
			return Math.sqrt(sum);
		}
	}

	/**
	 * Precision as a percentage, e.g. 3 correct and 1 false positive give 75.0; when both counts
	 * are zero it returns 0 instead of dividing by zero.
	 */
	public static double getPrecision(int correctCount, int fpCount) {
		if (correctCount == 0 && fpCount == 0) {
			return 0;
		}
		return 100.0 * correctCount / (correctCount + fpCount);
	}

	/**
	 * Recall as a percentage, with the same zero guard, e.g. 3 correct and 1 false negative give
	 * 75.0.
	 */
	public static double getRecall(int correctCount, int fnCount) {
		if (correctCount == 0 && fnCount == 0) {
			return 0;
		}
		return 100.0 * correctCount / (correctCount + fnCount);
	}

	/**
	 * Text after the first '#' becomes the comment and is cut off before splitting, so "1 3:0.5
	 * 7:2 # 42" gives label 1, features 3 to 0.5 and 7 to 2, comment "42" and id 42. The id stays
	 * -1 without a comment or when the comment gives no non-negative number.
	 */
	public static FeatureVector parseFeatureVector(String line, int lineCount,
			boolean hasLabel) {
		int idx = line.indexOf('#');
		String comment = null;
		int label = 0;
		if (idx != -1) {
			comment = line.substring(idx + 1).trim();
			line = line.substring(0, idx);
		}
		String[] toks = line.split("\\s+");
		Assertion.assertTrue(toks.length > 1);
		int startIdx = 0;
		SparseVector sv = null;
		if (hasLabel) {
			label = NumberUtils.getInt(toks[0]);
			// The label token is skipped, so the vector is sized to the number of feature tokens.
			sv = new SparseVector(toks.length - 1);
			startIdx = 1;
		} else {
			sv = new SparseVector(toks.length);
		}
		for (int i = startIdx; i < toks.length; i++) {
			String[] sarr = parseFeature(toks[i], lineCount);
			int fIdx = Integer.parseInt(sarr[0]);
			float val = Float.parseFloat(sarr[1]);
			sv.add(fIdx, val);
		}
		int id = -1;
		if (comment != null) {
			int val = getIdFromComment(comment);
			if (val >= 0) {
				id = val;
			}
		}
		FeatureVector fv = new FeatureVector(label, sv, comment, id);
		return fv;
	}

	/**
	 * Splits at the first ':' and checks that the index is a non-negative integer and the value
	 * parses as a float, throwing a RuntimeException that names the line otherwise; it returns the
	 * two strings, which the caller parses again.
	 */
	public static String[] parseFeature(String tok, int lineCount) {
		int idx = tok.indexOf(':');
		if (idx == -1) {
			throw new RuntimeException("Not a valid feature '" + tok
					+ "' at line " + lineCount);
		}
		String[] toks = new String[2];
		toks[0] = tok.substring(0, idx);
		toks[1] = tok.substring(idx + 1);
		int t = NumberUtils.toInt(toks[0], -1);
		if (t < 0) {
			throw new RuntimeException("Not a valid feature index '" + toks[0]
					+ "' for feature '" + tok + "' at line " + lineCount);
		}
		try {
			Float.parseFloat(toks[1]);
		} catch (NumberFormatException nfe) {
			throw new RuntimeException("Not a valid feature value '" + toks[1]
					+ "' for feature '" + tok + "' at line " + lineCount);
		}
		return toks;
	}

	/**
	 * The id is the text before the first " || " if present, otherwise the whole comment;
	 * non-numeric text yields -1, e.g. "17 || doc" gives 17.
	 */
	public static int getIdFromComment(String comment) {
		int idx = 0;
		if ((idx = comment.indexOf(" || ")) != -1) {
			return NumberUtils.toInt(comment.substring(0, idx).trim(), -1);
		}
		return NumberUtils.toInt(comment.trim(), -1);
	}

	/**
	 * Returns ids in file order; the assertions require every line to have a '#' and a
	 * non-negative id.
	 */
	public static List<Integer> getIdList(String svmLightFile)
			throws IOException {

		svmLightFile = FileUtils.adjustPath(svmLightFile);

		List<Integer> idList = new ArrayList<Integer>();

		BufferedReader in = null;

		System.out.println("getIdList:: svmLightFile:" + svmLightFile);

		try {
			in = new BufferedReader(new FileReader(svmLightFile));

			String line = null;

			while ((line = in.readLine()) != null) {
				int idx = line.indexOf("#");
				Assertion.assertTrue(idx != -1);
				String comment = line.substring(idx + 1);
				int id = getIdFromComment(comment);
				Assertion.assertTrue(id >= 0);
				idList.add(id);
			}
		} finally {
			FileUtils.close(in);
		}
		return idList;
	}

	/**
	 * Writes one toString() per line; FileWriter without the append flag replaces any existing
	 * file.
	 */
	public static <T> void saveList(List<T> list, String outFile)
			throws IOException {
		outFile = FileUtils.adjustPath(outFile);
		BufferedWriter out = null;
		try {
			out = new BufferedWriter(new FileWriter(outFile));

			for (T item : list) {
				out.write(item.toString());
				out.newLine();
			}
		} finally {
			FileUtils.close(out);
		}
	}

	/**
	 * Reads back integer lists written by saveList, trimming each line before parsing.
	 */
	public static List<Integer> loadList(String listFile) throws IOException {
		listFile = FileUtils.adjustPath(listFile);

		BufferedReader in = null;

		List<Integer> list = new ArrayList<Integer>();

		try {
			in = new BufferedReader(new FileReader(listFile));
			String line = null;
			while ((line = in.readLine()) != null) {
				list.add(NumberUtils.getInt(line.trim()));
			}
		} finally {
			FileUtils.close(in);
		}
		return list;
	}

	/**
	 * Shuffling and taking a prefix draws without replacement; count truncates,
	 * e.g. 0.3 of 10 ids gives 3.
	 */
	public static List<Integer> sampleWithoutReplacement(List<Integer> idList,
			double fraction, long seed) {
		List<Integer> newIdList = new ArrayList<Integer>(idList);
		int count = (int) (fraction * idList.size());
		// A fixed seed gives the same sample for the same input order.
		Random rnd = new Random(seed);
		Collections.shuffle(newIdList, rnd);
		List<Integer> sample = new ArrayList<Integer>(count);
		for (int i = 0; i < count; i++) {
			sample.add(newIdList.get(i));
		}
		return sample;
	}

	/**
	 * A null seed uses an unseeded Random. Without exclusions the loop reads sampleSize entries,
	 * so a sampleSize above the list size makes ArrayList.get throw; with exclusions it skips
	 * excluded ids, stops at the list end and may return fewer ids after a warning.
	 */
	public static List<Integer> sample(List<Integer> idList, int sampleSize,
			Long seed, Set<Integer> excludedIdSet) {
		List<Integer> newIdList = new ArrayList<Integer>(idList);
		Random rnd = null;
		if (seed != null) {
			rnd = new Random(seed);
		} else {
			rnd = new Random();
		}
		Collections.shuffle(newIdList, rnd);
		List<Integer> sample = new ArrayList<Integer>(sampleSize);

		if (excludedIdSet == null) {
			for (int i = 0; i < sampleSize; i++) {
				sample.add(newIdList.get(i));
			}
		} else {
			int count = 0;
			for (int i = 0; count < sampleSize && i < idList.size(); i++) {
				Integer id = newIdList.get(i);
				if (!excludedIdSet.contains(id)) {
					sample.add(id);
					count++;
				}
			}
			if (count < sampleSize) {
				System.err.println("Only " + count
						+ " samples are eligible (required:" + sampleSize + ")");
			}
		}
		return sample;
	}

	/**
	 * Opens the file in append mode; the caller owns the writer and must close it.
	 */
	public static BufferedWriter open2Append(String outFile) throws IOException {
		outFile = FileUtils.adjustPath(outFile);
		return new BufferedWriter(new FileWriter(outFile, true));
	}

	/**
	 * Rounds the difference away from zero, so any nonzero difference keeps its sign with
	 * magnitude at least 1, e.g. 0.2 gives 1 and -2.5 gives -3.
	 */
	public static int compare(double d1, double d2) {
		double diff = d1 - d2;
		if (diff > 0.0) {
			return (int) Math.ceil(diff);
		} else if (diff < 0.0) {
			return (int) Math.floor(diff);
		}
		return 0;
	}

	/**
	 * Reads the path as given, without FileUtils.adjustPath, and fully parses only lines whose
	 * comment id is in idList; results follow file order, not idList order.
	 */
	public static List<FeatureVector> loadFeatureVectors(String svmLightFile,
			int[] idList) throws Exception {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(svmLightFile), 4096);
			Set<Integer> selIdSet = new HashSet<Integer>();
			for (int id : idList) {
				selIdSet.add(id);
			}
			List<FeatureVector> selFVList = new ArrayList<FeatureVector>(
					idList.length);
			String line = null;
			int lineCount = 1;
			while ((line = in.readLine()) != null) {
				int idx = line.indexOf("#");
				Assertion.assertTrue(idx != -1);
				String comment = line.substring(idx + 1);
				int id = getIdFromComment(comment);
				Assertion.assertTrue(id >= 0);
				if (selIdSet.contains(id)) {
					FeatureVector fv = parseFeatureVector(line, lineCount, true);
					selFVList.add(fv);
				}
				// Every physical line is counted, so parse errors name the real line number.
				lineCount++;
			}

			System.out
					.println("returning selFVList of size:" + selFVList.size());

			return selFVList;
		} finally {
			FileUtils.close(in);
		}
	}
	
	/**
	 * A missing key yields null, and a value that is not a number throws NumberFormatException.
	 */
	public static Long getLong(String key, Map<String, String> map) {
		String value = map.get(key);
		if (value == null) {
			return null;
		}
		return new Long(value);
	}
	
	public static Integer getInt(String key, Map<String, String> map) {
		String value = map.get(key);
		if (value == null) {
			return null;
		}
		return new Integer(value);
	}
	
	/**
	 * A missing key yields false, as does any value other than "true" in any case.
	 */
	public static boolean getBool(String key, Map<String, String> map) {
		String value = map.get(key);
		if (value == null) {
			return false;
		}
		return Boolean.parseBoolean(value);
	}
	
	public static Double getDouble(String key, Map<String, String> map) {
		String value = map.get(key);
		if (value == null) {
			return null;
		}
		return new Double(value);
	}
	
	/**
	 * Lines up to and including the "# threshold b" line are header and skipped. Each later line
	 * starts with alpha times y and then features, so "-0.5 3:1" gives label -1 and stored alpha
	 * 0.5.
	 */
	public static List<Model.SupportVectorInfo> loadSupportVectorsFromSvmLightModelFile(
			String modelFile) throws IOException {
		List<Model.SupportVectorInfo> sviList = new ArrayList<Model.SupportVectorInfo>();
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(modelFile), 4096);
			String line = null;
			boolean found = false;
			int lineCount = 1;
			while ((line = in.readLine()) != null) {
				// support vectors follow the threshold line
				if (line.indexOf("# threshold b") != -1) {
					found = true;
					// The continue skips the increment at the loop end, so it is done here to keep
					// lineCount in step.
					lineCount++;
					continue;
				}
				if (found) {
					int idx = line.indexOf(' ');
					double alphay = NumberUtils.getDouble(line.substring(0, idx));
					String rest = line.substring(idx + 1).trim();
					FeatureVector fv = parseFeatureVector(rest, lineCount,
							false);
					int label = (alphay < 0) ? -1 : 1;
					fv.setLabel(label);
					Model.SupportVectorInfo svi = new Model.SupportVectorInfo(
							Math.abs(alphay), -1, fv);
					sviList.add(svi);
				}
				lineCount++;
			}
		} finally {
			FileUtils.close(in);
		}
		return sviList;
	}
	
	/**
	 * Returns {positives, negatives}, counting only lines whose first token is 1 or -1; every line
	 * must contain a space.
	 */
	public static int[] getClassCardinalities(String trFile) throws IOException {
		String line = null;
		int posCount = 0;
		int negCount = 0;
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(trFile));

			while ((line = in.readLine()) != null) {
				int idx = line.indexOf(' ');
				Assertion.assertTrue(idx != -1);
				int classLabel = NumberUtils.getInt(line.substring(0, idx));
				if (classLabel == 1) {
					posCount++;
				} else if (classLabel == -1) {
					negCount++;
				}
			}
		} finally {
			FileUtils.close(in);
		}
		return new int[] { posCount, negCount };
	}

	/**
	 * Works in two passes: getIdList reads all ids, a shuffle picks the first sampleSize of them,
	 * then every line is parsed and kept when its id was picked. A sampleSize above the id count
	 * throws, and lines that share an id are all kept, so the result can exceed sampleSize.
	 */
	public static List<FeatureVector> prepareFeatureVectorsSampled(int sampleSize, String sampleDataFile, Long seed) throws Exception {
		List<FeatureVector> fvList = new ArrayList<FeatureVector>(sampleSize);
		BufferedReader in = null;

		List<Integer> idList = getIdList(sampleDataFile);
		Random rnd = null;
		if (seed != null) {
			rnd = new Random(seed);
		} else {
			rnd = new Random();
		}
		Collections.shuffle(idList, rnd);
		Set<Integer> sampleIdSet = new HashSet<Integer>();
		for (int i = 0; i < sampleSize; i++) {
			sampleIdSet.add(idList.get(i));
		}
		// Drops the reference to the full id list before the second pass over the file.
		idList = null;
		try {
			in = new BufferedReader(new FileReader(FileUtils.adjustPath(sampleDataFile)), 4096);

			String line = null;
			int lineCount = 1;

			while ((line = in.readLine()) != null) {
				FeatureVector fv = parseFeatureVector(line, lineCount, true);
				if (sampleIdSet.contains(fv.getId())) {
					fvList.add(fv);
				}
				lineCount++;
			}
		} finally {
			FileUtils.close(in);
		}
		return fvList;	
	
	
	}

}

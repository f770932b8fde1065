/*
 * Checks that ProbSVMOutputManager, built only from a ClassifierParams bag, trains on a copied
 * binary file, writes held-out splits under a "prob" directory and saves a spoi-map XML that reads
 * back into SVMProbOutInfo entries. The params carry the feature stats manager, two seeds, the
 * hold-out fraction, the cost factor, the map path, a feature repository of three numeric features
 * and an "smo" classifier factory. The test then checks the split sizes, the XML root name and the
 * fitted sigmoid.
 */
package dorvefen.learning.svm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dorvefen.learning.LearningFiles;
import dorvefen.nlp.common.AbstractEligibleFeaturesRepository;
import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.classification.AbstractFeatureStatsMan;
import dorvefen.nlp.common.classification.ClassifierFactory;
import dorvefen.nlp.common.classification.ClassifierParams;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProbSVMOutputManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void trainFitsASigmoidPerClassifierAndSavesTheSpoiMap() throws Exception {
		String trFile = LearningFiles.copy(tmp.getRoot(), "train_bin.dat");
		String fiFile = LearningFiles.copy(tmp.getRoot(), "feature_indices.xml");
		String spoiMapFile = new File(tmp.getRoot(), "spoi_map.xml").getPath();

		ClassifierParams params = new ClassifierParams();
		// The empty braces make a concrete anonymous subclass, since AbstractFeatureStatsMan is
		// abstract; it gets the copied feature index file and UTF-8.
		params.put("fsMan", new AbstractFeatureStatsMan(fiFile, CharSetEncoding.UTF8) {});
		params.put("seeds", new long[] { 17L, 23L });
		params.putReal("holdOutFrac", 0.25);
		params.putReal("costFactor", 1.0);
		params.putStr("spoiMapFile", spoiMapFile);
		params.putStr("featureSetName", "none");
		params.put("featureRep", new AbstractEligibleFeaturesRepository() {
			public List<String> getEligibleFeaturesInClassifierOrder() {
				return Arrays.asList("f1", "f2", "f3");
			}
			public String[] getBinaryFeatureNames() { return new String[0]; }
			public String[] getEnumeratedFeatureNames() { return new String[0]; }
			public String[] getNamedEntityFeatures() { return new String[0]; }
			public String[] getNumericFeatureNames() { return new String[] { "f1", "f2", "f3" }; }
		});
		params.put("classifier.factory", new ClassifierFactory());
		params.putStr("classifier.type", "smo");
		// train_missing.dat is never copied into the folder, yet the map checked below ends up
		// with a single entry, keyed "bin".
		params.put("svmTrainFiles", Arrays.asList(trFile, new File(tmp.getRoot(), "train_missing.dat").getPath()));

		ProbSVMOutputManager.create(params).train();

		// each seed: a stratified quarter (3 of each class) held out
		File probDir = new File(tmp.getRoot(), "prob");
		// With 12 instances per class, a quarter is 3 of each, so test_1 holds 6 ids and train_1
		// the other 18 of the 24.
		assertEquals(6, FileUtils.loadDocIdsFromComments(new File(probDir, "test_1.dat").getPath()).size());
		assertEquals(18, FileUtils.loadDocIdsFromComments(new File(probDir, "train_1.dat").getPath()).size());

		assertEquals("spoi-map", GenUtils.loadXML(spoiMapFile).getName());
		Map<String, SVMProbOutInfo> map = ProbSVMOutputManager.loadClassifier2SPOIMap(spoiMapFile);
		assertEquals(1, map.size());
		SVMProbOutInfo spoi = map.get("bin");
		// separable outputs: Platt's regularized targets (7/8 and 1/8 for 6 and 6) bound the fit
		assertTrue("A=" + spoi.getA(), spoi.getA() < 0);
		assertTrue(spoi.calculateProbability(1f) > 0.75);
		assertTrue(spoi.calculateProbability(-1f) < 0.25);
	}
}

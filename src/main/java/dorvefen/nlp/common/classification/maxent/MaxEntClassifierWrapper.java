/*
 * Trains and applies a MALLET maximum entropy classifier on SVMlight-format files read through
 * DataReader. train builds fresh feature and label alphabets from the training vectors, keeps the
 * trained classifier in memory and serializes it to the model file. classify reuses that
 * classifier, or deserializes it from the model file when train was not called on this instance.
 * toFeatureVector maps numeric feature indices to alphabet entries by their string form, so
 * classification must use the alphabet stored with the classifier. classify writes one score per
 * test vector and replaces testStats.
 */
package dorvefen.nlp.common.classification.maxent;

import dorvefen.learning.data.DataReader;
import dorvefen.learning.data.ExtFeatureVector;
import dorvefen.learning.svm.TestStats;
import dorvefen.nlp.common.classification.ClassifierParams;
import dorvefen.nlp.common.classification.ClassifierUtils;
import dorvefen.nlp.common.classification.IClassifier;
import dorvefen.nlp.common.classification.ITrainer;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import cc.mallet.classify.MaxEnt;
import cc.mallet.classify.MaxEntTrainer;
import cc.mallet.pipe.Noop;
import cc.mallet.types.Alphabet;
import cc.mallet.types.FeatureVector;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;
import cc.mallet.types.LabelAlphabet;
import cc.mallet.types.Labeling;

import com.buraksoft.mllib.collection.SparseVector;
import com.buraksoft.mllib.supervised.numeric.svm.Model;

import gnu.trove.TIntIntHashMap;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A maximum entropy classifier (MALLET's MaxEnt) on SVMlight-format data files, set up from the
 * same ClassifierParams keys as the SVM wrappers ("training.file", "model.file", "testing.file",
 * "prediction.file"). The trained classifier is serialized to the model file. Like an SVM output,
 * each prediction is a signed score: the log-odds of the positive label 1, so a value above 0
 * means the positive class.
 */
public class MaxEntClassifierWrapper implements IClassifier, ITrainer
{
    protected ClassifierParams params;
    protected String trainingFile;
    protected String modelFile;
    /**
     * Shared by train and classify; null until one of them sets it.
     */
    protected MaxEnt classifier;
    /**
     * Null until classify completes.
     */
    protected TestStats testStats;

    /**
     * Must equal String.valueOf of the positive integer label, so only label 1 counts as positive.
     */
    static final String POSITIVE_LABEL = "1";

    public MaxEntClassifierWrapper(ClassifierParams params)
    {
        this.params = params;
        trainingFile = params.getString("training.file");
        if (params.hasParam("model.file")) {
            modelFile = params.getString("model.file");
        } else {
            // Replaces the last extension: "train.dat" gives "train.mdl", "a.b.c" gives "a.b.mdl",
            // and "train" gives "train.mdl".
            modelFile = trainingFile.replaceAll("\\.\\w+$", "") + ".mdl";
        }
    }

    @Override
    public Map<String, String> train() throws Exception
    {
        List<ExtFeatureVector> fvList = new DataReader(trainingFile).loadInstances(false);
        Alphabet dataAlphabet = new Alphabet();
        LabelAlphabet labelAlphabet = new LabelAlphabet();
        // Noop transforms nothing; it only carries the two alphabets, which must match those used
        // to build each FeatureVector.
        InstanceList instances = new InstanceList(new Noop(dataAlphabet, labelAlphabet));
        for (ExtFeatureVector fv : fvList) {
            FeatureVector data = toFeatureVector(fv.getVector(), dataAlphabet, true);
            // Labels are looked up by string, so -1 and 1 become the label entries "-1" and "1".
            instances.add(new Instance(data, labelAlphabet.lookupLabel(String.valueOf(fv.getLabel())),
                    fv.getId(), null));
        }
        classifier = new MaxEntTrainer().train(instances);
        GenUtils.serialize(classifier, modelFile);
        return new HashMap<String, String>(0);
    }

    /**
     * Writes the scores to "prediction.file" (default: the testing file with ".dat" replaced by,
     * or otherwise followed by, ".out") and fills the test stats from them.
     */
    @Override
    public Map<Integer, Float> classify() throws Exception
    {
        String testingFile = params.getString("testing.file");
        String predFile = null;
        if (params.hasParam("prediction.file")) {
            predFile = params.getString("prediction.file");
        } else {
            // "test.dat" gives "test.out"; "test.txt" gives "test.txt.out".
            predFile = testingFile.endsWith(".dat") ? testingFile.replaceFirst("\\.dat$", ".out") : testingFile + ".out";
        }
        if (classifier == null) {
            classifier = (MaxEnt) GenUtils.deserialize(modelFile);
        }
        Alphabet dataAlphabet = classifier.getAlphabet();
        // Without adding, MALLET returns -1 when "1" never appeared as a training label.
        int posIdx = classifier.getLabelAlphabet().lookupIndex(POSITIVE_LABEL, false);

        List<ExtFeatureVector> fvList = new DataReader(testingFile).loadInstances(false);
        Map<Integer, Float> map = new HashMap<Integer, Float>();
        int correct = 0, incorrect = 0, tp = 0, fp = 0, fn = 0;
        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new FileWriter(predFile));
            for (ExtFeatureVector fv : fvList) {
                FeatureVector data = toFeatureVector(fv.getVector(), dataAlphabet, false);
                Labeling labeling = classifier.classify(new Instance(data, null, fv.getId(), null)).getLabeling();
                // With no positive label, p is 0, the score is negative infinity, and every vector
                // is predicted negative.
                double p = posIdx < 0 ? 0 : labeling.value(posIdx);
                // Log-odds: p = 0.8 gives log(0.8) - log(0.2), about 1.386; p = 0.5 gives 0; p = 1
                // gives positive infinity.
                float score = (float) (Math.log(p) - Math.log(1 - p));
                out.write(String.valueOf(score));
                out.newLine();
                // A repeated id overwrites the earlier score in the map, while the file keeps one
                // line per vector.
                map.put(fv.getId(), score);

                int label = fv.getLabel();
                if (label == 0) {
                    // Label 0 vectors are scored and written but left out of every count.
                    continue; // unlabeled
                }
                // A score of exactly 0 (p = 0.5) counts as negative.
                boolean predPos = score > 0;
                boolean isPos = label > 0;
                if (predPos == isPos) {
                    correct++;
                } else {
                    incorrect++;
                }
                // True negatives add only to correct; precision and recall do not need them.
                if (predPos && isPos) {
                    tp++;
                } else if (predPos) {
                    fp++;
                } else if (isPos) {
                    fn++;
                }
            }
        } finally {
            // Runs even when scoring throws, so the writer is handed to close on every path.
            FileUtils.close(out);
        }
        testStats = new TestStats();
        testStats.setNumCorrect(correct);
        testStats.setNumIncorrect(incorrect);
        // Percentages, 0 when their denominator is 0: tp = 3 and fp = 1 give precision 75.0.
        testStats.setAccuracy(correct + incorrect == 0 ? 0 : 100.0 * correct / (correct + incorrect));
        testStats.setPrecision(tp + fp == 0 ? 0 : 100.0 * tp / (tp + fp));
        testStats.setRecall(tp + fn == 0 ? 0 : 100.0 * tp / (tp + fn));
        return map;
    }

    /**
     * Feature indices become the feature names of the alphabet; without addNew (classification),
     * features unseen in training are left out.
     */
    protected static FeatureVector toFeatureVector(SparseVector sv, Alphabet dataAlphabet, boolean addNew)
    {
        // The TreeMap orders the alphabet indices ascending, and a repeated feature keeps its last
        // value.
        TreeMap<Integer, Double> map = new TreeMap<Integer, Double>();
        for (int i = 0; i < sv.size(); i++) {
            // Sparse indices 7 and 3, with "3" at 0 and "7" at 1 in the alphabet, give indices [0,
            // 1]; with addNew false, an unseen name returns -1 and is dropped.
            int idx = dataAlphabet.lookupIndex(String.valueOf(sv.getIndex(i)), addNew);
            if (idx >= 0) {
                map.put(idx, (double) sv.getValue(i));
            }
        }
        int[] indices = new int[map.size()];
        double[] values = new double[map.size()];
        int i = 0;
        for (Map.Entry<Integer, Double> entry : map.entrySet()) {
            indices[i] = entry.getKey();
            values[i] = entry.getValue();
            i++;
        }
        return new FeatureVector(dataAlphabet, indices, values);
    }

    /**
     * A maximum entropy classifier has no SVM model.
     */
    @Override
    public Model getModel() throws Exception
    {
        // Callers that expect an SVM model get an UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public TIntIntHashMap prepInstanceId2TargetLabelMap(String testFile) throws Exception
    {
        return ClassifierUtils.prepInstanceId2TargetLabelMap(testFile);
    }

    @Override
    public TestStats getTestStats()
    {
        return testStats;
    }

    @Override
    public Map<Integer, Float> loadInstanceId2PredMap(String testFile, String predFile) throws Exception
    {
        // classify writes one score per line in test-file order, which is the file this passes to
        // ClassifierUtils.
        return ClassifierUtils.loadInstanceId2PredMap(testFile, predFile);
    }
}

/*
 * Trains and applies an SVM by running the external svm_learn and svm_classify programs, then
 * turns their console output and prediction files into Java objects. A constructor sets the
 * training file, the model file and the learner options. learn() writes the model file and
 * classify() reads that same model file, so training has to come before classification on a given
 * instance. Output from each run is matched against regular expressions and filled into
 * TrainingStats or TestStats. The static loaders pair each line of a prediction file, by position,
 * with the instance id that follows '#' on the matching line of an SVMLight-format data file.
 */
package dorvefen.learning.svm;

import dorvefen.nlp.common.classification.ClassifierParams;
import dorvefen.nlp.common.classification.IClassifier;
import dorvefen.nlp.common.classification.ITrainer;
import dorvefen.util.Assertion;
import dorvefen.util.Executor;
import dorvefen.util.FileUtils;
import dorvefen.util.LogMultiplexer;
import dorvefen.util.NumberUtils;

import com.buraksoft.mllib.supervised.numeric.svm.Model;

import gnu.trove.TFloatArrayList;
import gnu.trove.TIntArrayList;
import gnu.trove.TIntFloatHashMap;
import gnu.trove.TIntFloatIterator;
import gnu.trove.TIntIntHashMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.oro.text.perl.Perl5Util;

public class SVMLightWrapper implements IClassifier, ITrainer {
    /**
     * Paths shared by training and classification. transductionPredFile is set only by
     * setUseTransduction, and rankingPredFile by setUseRanking; getPredictions(String,
     * TIntArrayList) overwrites rankingPredFile.
     */
    protected String trainingFile, modelFile, transductionPredFile, rankingPredFile;
    /**
     * binDir comes from the "svmlight.dir" property. When it is null, new File(null, "svm_learn")
     * yields the bare program name. envPATH joins that directory and the current directory with
     * ':'.
     */
    protected String binDir, envPATH;
    /**
     * A zero value leaves the option to the external program: learn passes -c only when C > 0 and
     * -j only when costFactor is non-zero.
     */
    protected double C = 0d, costFactor = 0d;
    /**
     * Sent as -g, and only when the RBF kernel is selected.
     */
    protected double gamma = 1d;
    protected boolean useTransduction = false;
    protected boolean useRanking = false;
    /**
     * If both kernel flags are true, learn checks the polynomial flag first, so the polynomial
     * kernel wins. If neither is set, no -t option is passed.
     */
    protected boolean usePolynomialKernel = false;
    protected boolean useRBFKernel = false;
    protected int d = 2;// degree when usePolynomialKernel is true
    /**
     * Set only by the ClassifierParams constructor. The no-argument classify() requires it.
     */
    protected ClassifierParams params;
    /**
     * Null until the no-argument classify() runs. It is returned by getTestStats.
     */
    protected TestStats testStats;

    static final LogMultiplexer _log = LogMultiplexer.getLogger("SVMLightWrapper");

    /**
     * Uses the given model file name and the default linear kernel. props must not be null, since
     * getProperty is called on it.
     */
    public SVMLightWrapper(String trainingFile, String modelFile, Properties props) {
        super();
        this.trainingFile = trainingFile;
        this.modelFile = modelFile;
        if (_log.isDebugEnabled()) {
            _log.debug("A new SVMLightWrapper with training file:" + trainingFile + " modelFile:" + modelFile);
        }
        String svmLightDir = props.getProperty("svmlight.dir");
        this.binDir = svmLightDir;
        this.envPATH = svmLightDir + ":" + ".";
    }

    /**
     * Derives the model file from the training file name. The kernel and options keep their
     * defaults until the setters are called.
     */
    public SVMLightWrapper(String trainingFile, Properties props) {
        super();
        this.trainingFile = trainingFile;
        // Only the last extension is swapped, so "a.b.dat" becomes "a.b.mdl". A name without an
        // extension gets ".mdl" appended.
        this.modelFile = trainingFile.replaceAll("\\.\\w+$", "") + ".mdl";
        if (_log.isDebugEnabled()) {
            _log.debug("A new SVMLightWrapper with training file:" + trainingFile + " modelFile:" + modelFile);
        }
        String svmLightDir = props.getProperty("svmlight.dir");
        this.binDir = svmLightDir;
        this.envPATH = svmLightDir + ":" + ".";
    }

    /**
     * binDir is not set here, so the executables are run by their bare names. Without
     * "model.file", "data/train.svm" gives the model file "data/train.mdl".
     */
    public SVMLightWrapper(ClassifierParams params) {
        super();
        this.params = params;
        this.trainingFile = params.getString("training.file");
        if (params.hasParam("model.file")) {
            this.modelFile = params.getString("model.file");
        } else {
            this.modelFile = this.trainingFile.replaceAll("\\.\\w+$", "") + ".mdl";
        }
        if (_log.isDebugEnabled()) {
            _log.debug("A new SVMLightWrapper with training file:" + trainingFile + " modelFile:" + modelFile);
        }
        if (params.hasParam("C")) {
            this.C = params.getReal("C");
        }
        if (params.hasParam("costFactor")) {
            this.costFactor = params.getReal("costFactor");
        }
        // The kernel name is matched case-insensitively. "gamma" is read only for rbf and "degree"
        // only for poly. Any other name throws RuntimeException, and leaving the parameter out
        // keeps the linear kernel.
        if (params.hasParam("kernel.type")) {
            String kernelType = params.getString("kernel.type");
            if (kernelType.equalsIgnoreCase("rbf")) {
                useRBFKernel = true;
                if (params.hasParam("gamma")) {
                    gamma = params.getReal("gamma");
                }
            } else if (kernelType.equalsIgnoreCase("poly")) {
                this.usePolynomialKernel = true;
                if (params.hasParam("degree")) {
                    d = params.getInt("degree");
                }
            } else if (kernelType.equalsIgnoreCase("linear")) {
                useRBFKernel = false;
                usePolynomialKernel = false;
            } else {
                throw new RuntimeException("Unsupported kernel type:" + kernelType);
            }
        }
    }

    /**
     * Builds the option string, then the positional training and model file names. For example,
     * C=1.0 and costFactor=3.0 with a linear kernel give " -c 1.0 -j 3.0 train.dat model". Returns
     * null when the exit code is non-zero or there is no output.
     */
    public TrainingStats learn() throws Exception {
        StringBuilder buffer = new StringBuilder();
        buffer.append(new File(binDir, "svm_learn").getPath()).append(' ');
        // The command line holds only the program, taken from the configured directory when one
        // is set. All options go in the separate argument string built below.
        String cmdLine = buffer.toString();
        Executor exec = new Executor(cmdLine);
        buffer = new StringBuilder(80);
        if (C > 0) {
            buffer.append(" -c ").append(C);
        }
        if (costFactor != 0) {
            buffer.append(" -j ").append(costFactor);
        }
        // The degree d is passed only together with the polynomial kernel type.
        if (usePolynomialKernel) {
            buffer.append(" -t 1"); // polynomial kernel
            buffer.append(" -d ").append(d);
        } else if (useRBFKernel) {
            buffer.append(" -t 2"); // RBF kernel
            buffer.append(" -g ").append(gamma);
        }
        // transductionPredFile stays null unless setUseTransduction(true) was called after the
        // training file was set.
        if (useTransduction) {
            buffer.append(" -l ").append(transductionPredFile);
        }
        if (useRanking) {
            buffer.append(" -z p ");
        }
        // The positional arguments must come last, training file first and model file second.
        buffer.append(' ').append(trainingFile).append(' ');
        buffer.append(modelFile);
        _log.info("running: svm_learn " + buffer.toString());
        System.out.println("running: svm_learn " + buffer.toString());

        String args = buffer.toString();
        // Only an exit code of 0 leads to parsing the output.
        int rc = exec.execute3(args, new String[]{});
        if (rc == 0) {
            String output = exec.getOutput();
            if (output != null) {
                return parseSVMLearnOutput(output);
            }
        }
        return null;
    }

    /**
     * Each pattern is tried on its own, so a statistic missing from the output keeps whatever
     * TrainingStats holds by default.
     */
    protected TrainingStats parseSVMLearnOutput(String output) {
        Perl5Util perl = new Perl5Util();
        TrainingStats trStats = new TrainingStats();

        // Captures the first "error<=" anywhere in the output. This can be the same text the
        // XiAlpha pattern reads below, in which case estErr and looEst get the same number, for
        // example 5.23 from "error<=5.23%".
        if (perl.match("/error<=(\\d+\\.\\d+)/", output)) {
            String numStr = perl.group(1);
            trStats.setEstErr(NumberUtils.getDouble(numStr));
        }

        if (perl.match("/recall=>(\\d+\\.\\d+)/", output)) {
            String numStr = perl.group(1);
            trStats.setRecall(NumberUtils.getDouble(numStr));
        }

        if (perl.match("/precision=>(\\d+\\.\\d+)/", output)) {
            String numStr = perl.group(1);
            trStats.setPrecision(NumberUtils.getDouble(numStr));
        }

        // The pattern needs a decimal point: "C=1.0000" yields 1.0, but "C=1" is not matched and
        // setC is not called.
        if (perl.match("/regularization parameter C=(\\d+\\.\\d+)/", output)) {
            String numStr = perl.group(1);
            trStats.setC(NumberUtils.getDouble(numStr));
        }

        if (perl.match("/Number of SV:\\s+(\\d+)/", output)) {
            String numStr = perl.group(1);
            trStats.setNumSV(NumberUtils.getInt(numStr));
        }

        if (perl.match("/XiAlpha-estimate of the error: error<=(\\d+\\.\\d+)/", output)) {
            String numStr = perl.group(1);
            trStats.setLooEst(NumberUtils.getDouble(numStr));
        }
        System.out.println("*** Parsed Estimated Error <= " + trStats.getEstErr());
        return trStats;
    }

    /**
     * Works only in transduction mode. Distances from transductionPredFile are paired by position
     * with the ids in the comments of the training file, because transduction predicts the
     * training file's own examples.
     */
    public Predictions getPredictions() throws IOException {
        Predictions pred = null;
        if (useTransduction) {
            TFloatArrayList distList = loadTransductionPredictions(transductionPredFile);
            TIntArrayList docIds = FileUtils.loadDocIdsFromComments(trainingFile);
            pred = new Predictions(distList, docIds);
            return pred;
        } else {
            throw new RuntimeException("Only transductive learning is supported!");
        }
    }

    /**
     * Calculates probabilistic predictions from the prediction file by using the parameters A and B of the sigmoid.
     * @param A the sigmoid parameter
     * @param B the sigmoid parameter
     * @param predFile the prediction file
     * @param testSVMFile the test SVM file for retrieve the instance ids
     * @throws IOException if an I/O error is encountered
     */
    public static Predictions getProbabilisticPredictions(double A, double B, String predFile, String testSVMFile) throws IOException {
        TFloatArrayList distList = loadPredictions(predFile);
        for (int i = 0; i < distList.size(); i++) {
            float value = distList.get(i);
            // Platt's sigmoid: for example, A=-2, B=0 and an output of 1 give 1/(1+e^-2) ≈ 0.881.
            // The list is overwritten in place with probabilities.
            double prob = 1 / (1 + Math.exp(value * A + B));
            distList.set(i, (float) prob);
        }
        TIntArrayList instanceIds = FileUtils.loadDocIdsFromComments(testSVMFile);
        return new Predictions(distList, instanceIds);
    }

    /**
     * Ranking mode only. The score file sits next to the test file with its last extension
     * replaced, so "/x/test.dat" is read from "/x/test.out". Scores are paired with the caller's
     * docIds by position.
     */
    public Predictions getPredictions(String testDataFile, TIntArrayList docIds) throws IOException {
        if (useRanking) {
            File f = new File(testDataFile);
            String s = f.getName();
            s = s.replaceAll("\\.\\w+$", ".out");
            rankingPredFile = new File(f.getParent(), s).getAbsolutePath();
            TFloatArrayList distList = loadRankingPredictions(rankingPredFile);
            Predictions pred = new Predictions(distList, docIds);
            return pred;
        } else {
            throw new RuntimeException("Only ranking function learning is supported!");

        }
    }

    /**
     * A utility method to load prediction values as well as instance ids.
     * @param tstFile the test file in SVMLight format (it is used for the locating the instance ids in the comments
     * @param predFile the prediction file
     * @throws IOException if an I/O error is encountered.
     */
    public static TIntFloatHashMap loadInstanceIdS2VMOutputs(String tstFile, String predFile) throws IOException {
        // Line i of the prediction file is stored under the i-th id found in the test file's
        // comments. A line reading "nan" in any case is stored as 0.
        TIntArrayList list = FileUtils.loadDocIdsFromComments(tstFile);
        TIntFloatHashMap map = new TIntFloatHashMap();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(predFile));
            int idx = 0;
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                double dist = 0d;
                if (!line.equalsIgnoreCase("nan")) {
                    dist = NumberUtils.getDouble(line.trim());
                }
                // If an id appears twice, the later prediction replaces the earlier one.
                map.put(list.get(idx), (float) dist);
                idx++;
            }
            return map;
        } finally {
            FileUtils.close(in);
        }
    }

    /**
     * Extracts the target values from the supplied SVMLight formatted file and returns a map which stores the mappings between document ids and target values.
     * @param tstFile the SVMLight formatted input file
     * @return a mapping between the instance ids and target values
     */
    @Override
    public TIntIntHashMap prepInstanceId2TargetLabelMap(String tstFile) throws IOException {
        // Delegates to the static parser so that code without an instance can use the same logic.
        return prepInstId2LabelMap(tstFile);
    }

    /**
     * Expects lines such as "-1 3:0.5 7:1 # 42 extra". The text before the first space is the
     * target and the first token after '#' is the id, so this line maps 42 to -1. Lines starting
     * with '#' are skipped, and a repeated id keeps its last target.
     */
    public static TIntIntHashMap prepInstId2LabelMap(String tstFile) throws IOException {
        TIntIntHashMap map = new TIntIntHashMap();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(tstFile));
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith("#")) {
                    continue;
                }
                // reading target value
                int idx = line.indexOf(' ');
                Assertion.assertTrue(idx != -1);
                int targetValue = NumberUtils.getInt(line.substring(0, idx).trim());

                idx = line.indexOf('#');
                assert (idx != -1);
                String s = line.substring(idx + 1).trim();
                // A '#' with nothing after it means the instance has no id, which the pairing with
                // prediction lines cannot do without.
                if (s.length() == 0) {
                    throw new RuntimeException("No id for instance:" + line);
                }
                String[] toks = s.split("\\s+");
                int instanceID = NumberUtils.getInt(toks[0]);
                map.put(instanceID, targetValue);
            }
            return map;
        } finally {
            FileUtils.close(in);
        }
    }

    /**
     * Parses every line as one number, blank lines included. loadRankingPredictions, by contrast,
     * skips blank lines.
     */
    public static TFloatArrayList loadPredictions(String trPredFile) throws IOException {
        TFloatArrayList list = new TFloatArrayList();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(trPredFile));
            String line;
            while ((line = in.readLine()) != null) {
                double dist = NumberUtils.getDouble(line.trim());
                list.add((float) dist);
            }
            return list;
        } finally {
            FileUtils.close(in);
        }
    }

    /**
     * Reads the token before the first space as "<distance>:<label>". A label of "-1" negates the
     * distance, so the token "0.75:-1" is added as -0.75, and any other label keeps the distance
     * positive.
     */
    public static TFloatArrayList loadTransductionPredictions(String trPredFile) throws IOException {
        TFloatArrayList list = new TFloatArrayList();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(trPredFile));
            String line;
            while ((line = in.readLine()) != null) {
                int idx = line.indexOf(' ');
                assert (idx != -1);
                String token = line.substring(0, idx);
                idx = token.indexOf(':');
                assert (idx != -1);
                double dist = NumberUtils.getDouble(token.substring(0, idx));
                int sign = 1;
                String signStr = token.substring(idx + 1);
                if (signStr.equals("-1")) {
                    sign = -1;
                }
                list.add((float) (sign * dist));
            }
        } finally {
            FileUtils.close(in);
        }
        return list;
    }

    // in ranking mode there is only 1 prediction value per line i.e. there
    // are as many scores as samples in the input file
    public static TFloatArrayList loadRankingPredictions(String testPredFile) throws IOException {
        TFloatArrayList list = new TFloatArrayList();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(testPredFile));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0) {
                    continue;
                }
                double value = NumberUtils.getDouble(line);
                list.add((float) value);
            }
        } finally {
            FileUtils.close(in);
        }
        return list;
    }

    public TestStats classify(String testDataFile) throws Exception {
        return classify(testDataFile, null);
    }

    /**
     * With no predFile given, predictions go next to the test file with its extension changed to
     * ".out", for example "/d/test.dat" to "/d/test.out". The model and prediction paths go
     * through quoteArgumentIfRequired. Returns null on a non-zero exit code or empty output.
     */
    public TestStats classify(String testDataFile, String predFile) throws Exception {
        if (predFile == null) {
            File f = new File(testDataFile);
            String s = f.getName();
            s = s.replaceFirst("\\.\\w+$", ".out");
            predFile = new File(f.getParent(), s).getAbsolutePath();
            System.out.println("outputFile=" + predFile);
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append(new File(binDir, "svm_classify").getPath()).append(' ');
        String cmdLine = buffer.toString();
        Executor exec = new Executor(cmdLine);
        buffer = new StringBuffer(80);
        buffer.append(' ').append(testDataFile).append(" ");
        buffer.append(FileUtils.quoteArgumentIfRequired(modelFile)).append(" ");
        buffer.append(FileUtils.quoteArgumentIfRequired(predFile));
        String args = buffer.toString();
        _log.info("running: svm_classify " + buffer.toString());
        int rc = exec.execute3(args, new String[]{});
        if (rc == 0) {
            String output = exec.getOutput();
            if (output != null) {
                return parseSVMClassifyOutput(output);
            }
        }
        return null;
    }

    protected TestStats parseSVMClassifyOutput(String output) {
        // Reading model...OK (225 support vectors read)
        // Classifying test examples..100 ..200 ..Runtime1 measurement: 0.003
        // testTime=3.0
        // done
        // Runtime (without IO) in cpu-seconds: 0.00
        // Accuracy on test set: 97.63% (82 correct, 2 incorrect, 84 total)
        // Precision/recall on test set: 92.00%/85.19%

        Perl5Util perl = new Perl5Util();
        TestStats ts = new TestStats();

        // A single match fills three fields. For an output such as "Accuracy on test set: 97.63%
        // (82 correct, 2 incorrect, 84 total)", the groups give 97.63, 82 and 2; the total is not
        // captured.
        if (perl.match("/Accuracy on test set:\\s+(\\d+\\.\\d+)%\\s+\\((\\d+) correct,\\s+(\\d+)/", output)) {
            String numStr = perl.group(1);
            ts.setAccuracy(NumberUtils.getDouble(numStr));
            numStr = perl.group(2);
            ts.setNumCorrect(NumberUtils.getInt(numStr));
            numStr = perl.group(3);
            ts.setNumIncorrect(NumberUtils.getInt(numStr));
        }

        // The slash inside the text is escaped because Perl5Util uses '/' as the pattern
        // delimiter. For the sample, the precision is 92.00 and the recall 85.19.
        if (perl.match("/Precision\\/recall on test set:\\s+(\\d+\\.\\d+)%\\/(\\d+\\.\\d+)/", output)) {
            String numStr = perl.group(1);
            ts.setPrecision(NumberUtils.getDouble(numStr));
            numStr = perl.group(2);
            ts.setRecall(NumberUtils.getDouble(numStr));
        }
        return ts;
    }

    public String getModelFile() {
        return modelFile;
    }

    public void setModelFile(String modelFile) {
        this.modelFile = modelFile;
    }

    public String getTrainingFile() {
        return trainingFile;
    }

    public void setTrainingFile(String trainingFile) {
        this.trainingFile = trainingFile;
    }

    public double getC() {
        return C;
    }

    public void setC(double c) {
        C = c;
    }

    public double getCostFactor() {
        return costFactor;
    }

    public void setCostFactor(double costFactor) {
        this.costFactor = costFactor;
    }

    public double getGamma() {
        return gamma;
    }

    public void setGamma(double gamma) {
        this.gamma = gamma;
    }

    public boolean isUseRBFKernel() {
        return useRBFKernel;
    }

    public void setUseRBFKernel(boolean useRBFKernel) {
        this.useRBFKernel = useRBFKernel;
    }

    public boolean isUseRanking() {
        return useRanking;
    }

    /**
     * Must be called after the training file is known. "train.dat" gives "train.rpf", and turning
     * ranking off clears the path.
     */
    public void setUseRanking(boolean useRanking) {
        this.useRanking = useRanking;
        this.rankingPredFile = null;
        if (useRanking) {
            this.rankingPredFile = trainingFile.replaceAll("\\.\\w+$", ".rpf");
        }
    }

    public boolean isUseTransduction() {
        return useTransduction;
    }

    /**
     * The ".tpf" path is the file learn passes with -l and the file getPredictions() reads back.
     * Turning transduction off clears it.
     */
    public void setUseTransduction(boolean useTransduction) {
        this.useTransduction = useTransduction;
        this.transductionPredFile = null;
        if (useTransduction) {
            this.transductionPredFile = trainingFile.replaceAll("\\.\\w+$", ".tpf");
        }
    }

    public int getD() {
        return d;
    }

    public boolean isUsePolynomialKernel() {
        return usePolynomialKernel;
    }

    public void setD(int d) {
        this.d = d;
    }

    public void setUsePolynomialKernel(boolean usePolynomialKernel) {
        this.usePolynomialKernel = usePolynomialKernel;
    }

    /**
     * Demonstration run: train with C=1 and cost factor 3 into the given model file, then classify
     * the test file with that model.
     */
    public static void main(String[] args) throws Exception {
        String trFile = FileUtils.adjustPath("${home}/dev/c++/svm_light/example1/train.dat");
        String modelFile = FileUtils.adjustPath("${home}/dev/c++/svm_light/example1/model");
        String testFile = FileUtils.adjustPath("${home}/dev/c++/svm_light/example1/test.dat");
        Properties props = FileUtils.loadProperties("qametasearch.properties");
        SVMLightWrapper slw = new SVMLightWrapper(trFile, modelFile, props);
        slw.setC(1.0);
        slw.setCostFactor(3.0);
        TrainingStats trStats = slw.learn();
        System.out.println(trStats.toString());
        TestStats ts = slw.classify(testFile);
        System.out.println(ts.toString());
    }

    @Override
    public Map<Integer, Float> classify() throws Exception {
        Assertion.assertNotNull(params);
        String testingFile = params.getString("testing.file");
        // This path has to match the one classify(String) produces, which replaces any extension.
        String predFile = testingFile.replaceFirst("\\.\\w+$", ".out");
        testStats = classify(testingFile);
        TIntFloatHashMap id2SVMOutMap = loadInstanceIdS2VMOutputs(testingFile, predFile);
        Map<Integer, Float> map = new HashMap<>();
        for (TIntFloatIterator iter = id2SVMOutMap.iterator(); iter.hasNext();) {
            iter.advance();
            int id = iter.key();
            float svmOut = iter.value();
            map.put(id, svmOut);
        }
        return map;
    }

    @Override
    public Model getModel() throws Exception {
        Assertion.assertNotNull(modelFile);
        return Model.fromSvmLightModelFile(modelFile, trainingFile);
    }

    @Override
    public Map<String, String> train() throws Exception {
        TrainingStats ts = learn();
        Map<String, String> map = new HashMap<>(7);
        map.put("est.error", String.valueOf(ts.getLooEst()));
        map.put("num.sv", String.valueOf(ts.getNumSV()));
        return map;
    }

    @Override
    public TestStats getTestStats() {
        return testStats;
    }

    @Override
    public Map<Integer, Float> loadInstanceId2PredMap(String testFile, String predFile) throws Exception {
        TIntFloatHashMap id2SVMOutMap = loadInstanceIdS2VMOutputs(testFile, predFile);
        Map<Integer, Float> id2PredMap = new HashMap<>();
        for (TIntFloatIterator it = id2SVMOutMap.iterator(); it.hasNext(); ) {
            it.advance();
            id2PredMap.put(it.key(), it.value());
        }
        return id2PredMap;
    }
}

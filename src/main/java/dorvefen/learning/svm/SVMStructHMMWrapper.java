/*
 * Wraps the external svm_hmm_learn and svm_hmm_classify command-line tools, or
 * svm_hmm_classify_viterbi when that flag is set. It builds each tool's argument string from the
 * training file, model file, C and HMM order, runs the tool through Executor, and parses the
 * console output with regular expressions into TrainingStats or TestStats. Settings come either
 * from two file names or from a ClassifierParams object, which also names the testing file for the
 * no-argument classify. Classification reads the model file that learn writes. Each classify call
 * stores its TestStats for getTestStats.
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

import gnu.trove.TIntFloatHashMap;
import gnu.trove.TIntFloatIterator;
import gnu.trove.TIntIntHashMap;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.oro.text.perl.Perl5Util;

public class SVMStructHMMWrapper implements IClassifier, ITrainer {

  /**
   * modelFile is written by learn and read by classify and getModel.
   */
  protected String trainingFile, modelFile;
  /**
   * Passed as -c only when positive; the default 0 adds no -c option.
   */
  protected double C = 0;
  /**
   * Clamped to at most 2 by the params constructor; only values above 1 add a -t option.
   */
  protected int hmmTransitionOrder = 1;
  /**
   * Null when built from two file names; classify() with no arguments needs it set, since it reads
   * testing.file from here.
   */
  protected ClassifierParams params; //optional setup object
  /**
   * Holds the result of the last classify() call; null before any call or when the tool run is not
   * parsed.
   */
  protected TestStats testStats;
  /**
   * When true, classify runs the Viterbi variant and passes it a .vpath file named after the test
   * data file.
   */
  protected boolean useViterbiClassifier = false;
  

  static final String ORIG_CLASSIFIER = "svm_hmm_classify";
  static final String VITERBI_CLASSIFIER = "svm_hmm_classify_viterbi";

  

  static final LogMultiplexer _log = LogMultiplexer.getLogger(SVMStructHMMWrapper.class
      .getSimpleName());

  /**
   * 
   * @param trainingFile
   * @param modelFile
   */
  public SVMStructHMMWrapper(String trainingFile, String modelFile) {
    this.trainingFile = trainingFile;
    this.modelFile = modelFile;
  }

  /**
   * Another constructor variant, with a ClassifierParams object instead
   * 
   * @param cp
   */
  public SVMStructHMMWrapper(ClassifierParams cp) {
    this.params = cp;
    this.trainingFile = params.getString("training.file");
    if (params.hasParam("model.file")) {
      this.modelFile = params.getString("model.file");
    } else {//construct model file name from training file name
      // Replaces only the last extension, so "train.dat" becomes "train.mdl"; a training file name
      // with no extension gets ".mdl" appended.
      modelFile = trainingFile.replaceAll("\\.\\w+$", "") + ".mdl";
    }
    if (_log.isDebugEnabled()) {
      _log.debug("A new SVMStructHMMWrapperr with training file:" + trainingFile + " modelFile:"
          + modelFile);
    }

    if (params.hasParam("C")) {
      C = params.getReal("C");
    }

    if (params.hasParam("hmm")) {
      hmmTransitionOrder = params.getInt("hmm");
      // Orders above 2 are cut to 2, so hmm=3 becomes order 2; values of 1 or less are stored
      // unchanged.
      if (hmmTransitionOrder > 2) {
        hmmTransitionOrder = 2;
      }
    }

  }

  /**
   * Executes svm_hmm_learn with internally prepared options.
   * 
   * @return stats collected from the output
   * 
   * @throws Exception
   */
  public TrainingStats learn() throws Exception {

    StringBuilder buffer = new StringBuilder();
    buffer.append("svm_hmm_learn ");

    String cmdLine = buffer.toString();
    // The executable name goes to the Executor, while the options built next are passed separately
    // to execute3.
    Executor exec = new Executor(cmdLine);
    buffer = new StringBuilder(80);
    if (C > 0) {
      buffer.append(" -c ").append(C);
    }
    buffer.append(' ');

    if (hmmTransitionOrder > 1) {
      buffer.append(" -t ").append(hmmTransitionOrder).append(' ');
    }

    // With C=0.5, order 2 and files train.dat and train.mdl, the arguments read " -c 0.5  -t 2
    // train.dat train.mdl".
    buffer.append(trainingFile).append(' ');
    buffer.append(modelFile);

    _log.info("running: svm_hmm_learn " + buffer.toString());
    System.out.println("running: svm_hmm_learn " + buffer.toString());
    String args = buffer.toString();
    int rc = exec.execute3(args, new String[] {});
    // Output is parsed only on a zero return code with non-null output; every other case returns
    // null.
    if (rc == 0) {
      String output = exec.getOutput();
      if (output != null) {
        return parseSVMLearnOutput(output);
      }

    }

    return null;
  }

  static TrainingStats parseSVMLearnOutput(String output /*
                                                   * output =
                                                   * 'output>>:Number of SV:
                                                   * 42\noutput>>:Norm
                                                   * of longest difference
                                                   * vector:
                                                   * ||Psi(x,
                                                   * y)-Psi(x,ybar)||=6.56684\n
                                                   * ...'
                                                   */
  ) {

    TrainingStats trStats = new TrainingStats();

    // Each statistic is searched for independently; a missing one leaves numSV at 0 or simply adds
    // no map entry.
    Pattern p = Pattern.compile("Number of SV:\\s+(\\d+)");
    Matcher matcher = p.matcher(output);
    if (matcher.find()) {
      int numSV = NumberUtils.getInt(matcher.group(1));
      trStats.setNumSV(numSV);
    }

    // The value must carry a fractional part, so "||=6.56684" yields 6.56684 under
    // longestDiffVecNorm, while an integer such as "=7" is not matched.
    p = Pattern.compile("ybar\\)\\|\\|=(-?\\d+(\\.\\d+))");
    matcher = p.matcher(output);
    if (matcher.find()) {
      Double longestDiffVecNorm = new Double(matcher.group(1));
      trStats.put("longestDiffVecNorm", longestDiffVecNorm);
    }

    // Same number format for the slack printed after "global): xi=", stored as globalSlack.
    p = Pattern.compile("global\\): xi=(-?\\d+(\\.\\d+))");
    matcher = p.matcher(output);
    if (matcher.find()) {
      Double globalSlack = new Double(matcher.group(1));
      trStats.put("globalSlack", globalSlack);
    }

    return trStats;
  }

  // /////////////////////////////////////////////////////////////////////////

  public TestStats classify(String testDataFile, String predFile) throws Exception {
    // Without a prediction file, the test file's last extension is swapped for .out in the same
    // directory, so /data/test.dat gives /data/test.out as an absolute path.
    if (predFile == null) {
      File f = new File(testDataFile);
      String s = f.getName();
      s = s.replaceFirst("\\.\\w+$", ".out");
      predFile = new File(f.getParent(), s).getAbsolutePath();
      System.out.println("outputFile=" + predFile);
    }
	
	// Used only by the Viterbi variant, which receives it through --f.
	String vpathFile = testDataFile + ".vpath";
	
    StringBuilder buffer = new StringBuilder();
	if(useViterbiClassifier) {
    	buffer.append("svm_hmm_classify_viterbi");
	} else {
      buffer.append("svm_hmm_classify ");
	}

    String cmdLine = buffer.toString();
    Executor exec = new Executor(cmdLine);
    buffer = new StringBuilder(200);
	if(useViterbiClassifier) {
		buffer.append(" --f ").append(vpathFile);
	}

    buffer.append(' ');
    buffer.append(testDataFile).append(" ");
    buffer.append(FileUtils.quoteArgumentIfRequired(modelFile)).append(" ");
    buffer.append(FileUtils.quoteArgumentIfRequired(predFile));

    String args = buffer.toString();
    if(useViterbiClassifier) {
		_log.info("running: svm_hmm_classify_viterbi " + buffer.toString());
	} else {
		_log.info("running: svm_hmm_classify " + buffer.toString());
	}
    int rc = exec.execute3(args, new String[] {});

    // As in learn, null is returned unless the tool exits with 0 and produced output.
    if (rc == 0) {
      String output = exec.getOutput();
      if (output != null) {
        return parseSVMClassifyOutput(output);
      }
    }

    return null;
  }

  /**
   * For now it returns the per-token accuracy computed as
   * <p>
   * 100*(1-lossPerToken)
   * <p>
   * where <b>lossPerToken</b> is reported in the output.
   * 
   * @param output
   * @return
   */
  protected TestStats parseSVMClassifyOutput(String output) {
    Perl5Util perl = new Perl5Util();
    TestStats ts = new TestStats();

    // "Average loss per token: 0.25" gives accuracy 75.0; the loss must contain a decimal point,
    // and without a match the accuracy is not set.
    if (perl.match("/Average loss per token:\\s+(\\d+\\.\\d+)/", output)) {
      String numStr = perl.group(1);
      ts.setAccuracy((1.0 - NumberUtils.getDouble(numStr)) * 100);
    }
    return ts;
  }

  /**
   * Runs classification on the underlying test data file.
   * <p>
   * You may want to call this method subsequently, with new test data files.
   * 
   * @return
   */
  public Map<Integer, Float> classify() throws Exception {
    String testingFile = params.getString("testing.file");
    // This name must match the one classify(testingFile, null) derives.
    String predFile = testingFile.replaceFirst("\\.\\w+$", ".out");
    testStats = classify(testingFile, null);
    // Predictions are read back from the .out file the call above wrote and copied from the Trove
    // map into a boxed map keyed by instance id.
    TIntFloatHashMap id2SVMOutMap = SVMLightWrapper.loadInstanceIdS2VMOutputs(testingFile,
        predFile);
    Map<Integer, Float> map = new HashMap<Integer, Float>();
    for (TIntFloatIterator iter = id2SVMOutMap.iterator(); iter.hasNext();) {
      iter.advance();
      int id = iter.key();
      float svmOut = iter.value();
      map.put(id, svmOut);
    }
    return map;
  }

  public TestStats getTestStats() {
    return testStats;
  }

  public Map<Integer, Float> loadInstanceId2PredMap(String testFile, String predFile)
      throws Exception {
    // Same copying as classify(), but for any test and prediction file pair and without running
    // the tool.
    TIntFloatHashMap id2SVMOutMap = SVMLightWrapper.loadInstanceIdS2VMOutputs(testFile, predFile);
    Map<Integer, Float> id2PredMap = new HashMap<Integer, Float>();
    for (TIntFloatIterator it = id2SVMOutMap.iterator(); it.hasNext();) {
      it.advance();
      id2PredMap.put(it.key(), it.value());
    }
    return id2PredMap;
  }

  public TIntIntHashMap prepInstanceId2TargetLabelMap(String testFile) throws Exception {
    return SVMLightWrapper.prepInstId2LabelMap(testFile);
  }

  // ///////////////////////////////////////////////////////////////////////////

  public Model getModel() throws Exception {
    // Fails fast when no model file name is set; the training file is passed alongside the model
    // file to build the Model.
    Assertion.assertNotNull(modelFile);
    return Model.fromSvmLightModelFile(modelFile, trainingFile);
  }

  /**
   * Implements {@link ITrainer#train()}
   * 
   * @see ITrainer#train()
   */
  public Map<String, String> train() throws Exception {
    // Only est.error, taken from the leave-one-out estimate, and num.sv are reported from the
    // learn result.
    TrainingStats ts = learn();
    Map<String, String> map = new HashMap<String, String>(7);
    map.put("est.error", String.valueOf(ts.getLooEst()));
    map.put("num.sv", String.valueOf(ts.getNumSV()));
    return map;
  }

  public String getTrainingFile() {
    return trainingFile;
  }

  public String getModelFile() {
    return modelFile;
  }

  public double getC() {
    return C;
  }

  public ClassifierParams getParams() {
    return params;
  }

  // /////////////////////////////////////////////////////////////////////////

  static void testDriver() {
    // Sample output whose parse yields numSV 42 and longestDiffVecNorm 6.56684; the parsed result
    // is discarded.
    String output = "output>>:Number of SV: 42\noutput>>:Norm of longest difference vector: ||Psi(x,y)-Psi(x,ybar)||=6.56684\n";
    parseSVMLearnOutput(output);
  }

  public static void main(String[] args) {
    testDriver();
  }

  public boolean isUseViterbiClassifier() {
    return useViterbiClassifier;
  }

  public void setUseViterbiClassifier(boolean useViterbiClassifier) {
    this.useViterbiClassifier = useViterbiClassifier;
  }

}

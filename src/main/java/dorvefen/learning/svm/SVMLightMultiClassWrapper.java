package dorvefen.learning.svm;

import dorvefen.util.Executor;
import dorvefen.util.FileUtils;
import dorvefen.util.NumberUtils;

import gnu.trove.TIntArrayList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.oro.text.perl.Perl5Util;

public class SVMLightMultiClassWrapper {

    protected String trainingFile;
    protected String modelFile;
    protected String outputFile;
    protected String binDir;
    protected String envPATH;
    protected double C = 0;
    protected KernelInfo kernelInfo;
    static final Logger _log = Logger.getLogger(SVMLightMultiClassWrapper.class);

    /**
     * Creates a new SVMLightMultiClassWrapper object.
     */
    public SVMLightMultiClassWrapper(String trainingFile, String modelFile, Properties props) {
        this.trainingFile = trainingFile;
        this.modelFile = modelFile;
        if (_log.isDebugEnabled()) {
            _log.debug("A new SVMLightWrapper with training file:" + trainingFile + " modelFile:" + modelFile);
        }
        String svmLightDir = props.getProperty("svmlight.dir");
        binDir = svmLightDir;
        // Colon separated, so the PATH form follows Unix conventions; the SVM light dir is
        // searched first, then the current dir.
        envPATH = svmLightDir + ":.";

    }

    /**
     * Creates a new SVMLightMultiClassWrapper object.
     */
    public SVMLightMultiClassWrapper(String trainingFile, Properties props) {
        this.trainingFile = trainingFile;
        // Replaces the extension, e.g. data/a.train gives data/a.mdl; a name with no extension
        // gets ".mdl" appended.
        this.modelFile = trainingFile.replaceAll("\\.\\w+$", "") + ".mdl";
        if (_log.isDebugEnabled()) {
            _log.debug("A new SVMLightWrapper with training file:" + trainingFile + " modelFile:" + modelFile);
        }
        String svmLightDir = props.getProperty("svmlight.dir");
        binDir = svmLightDir;
        envPATH = svmLightDir + ":.";

    }

    public TestStats learn() throws Exception {

        StringBuffer buffer = new StringBuffer();
        buffer.append(new File(binDir, "svm_multiclass_learn").getPath()).append(' ');

        String cmdLine = buffer.toString();

        Executor exec = new Executor(cmdLine);

        buffer = new StringBuffer(80);
        // A C of 0 means the option is left out and the tool default is used.
        if (C != 0) {
            buffer.append(" -c ").append(C);
        }
        buffer.append(' ');

        if (kernelInfo != null) {
            switch (kernelInfo.getType()) {
            case KernelInfo.POLYNOMIAL:
                buffer.append(" -t 1 ");
                KernelParam kp = kernelInfo.getKernelParam("-d");
                if (kp == null) {
                    throw new Exception("Kernel param -d is required!");
                }

                // The polynomial degree is cut to an int, e.g. "2.7" gives 2.
                int d = new Double(kp.getValue()).intValue();
                buffer.append(" -d ").append(d).append(" ");
                break;
            case KernelInfo.RBF:
                buffer.append(" -t 2 ");
                break;
            case KernelInfo.SIGMOID:
                buffer.append(" -t 3 ");
                break;
            default:
                throw new Exception("No a supported kernel type:" + kernelInfo.getType());
            }
        }
        buffer.append(trainingFile).append(' ');
        buffer.append(modelFile);
        _log.info("running: svm_multiclass_learn " + buffer.toString());
        System.out.println("running: svm_multiclass_learn " + buffer.toString());
        String args = buffer.toString();
        int rc = exec.execute3(args, new String[0]);
        // After a good run, the learner classifies its own training file, so the stats returned
        // are training set accuracy.
        if (rc == 0) {
            String output = exec.getOutput();
            if (output != null) {
                return classify(trainingFile);
            }
        }
        return null;
    }

    /**
     * Runs svm_multiclass_classify on the test file with the current model,
     * writing the predictions next to the test file with an .out extension.
     * 
     * @param testDataFile
     *            - the test data file
     * @return the parsed test stats, or null if the run failed
     * @throws Exception
     */
    public TestStats classify(String testDataFile) throws Exception {

        File f = new File(testDataFile);
        String s = f.getName();
        // Output file sits beside the test file with an .out extension, e.g. test_1.dat gives
        // test_1.out and test gives test.out; this also sets outputFile as a side effect.
        s = s.replaceAll("\\.\\w+$", "") + ".out";
        this.outputFile = new File(f.getParent(), s).getAbsolutePath();
        System.out.println("outputFile=" + this.outputFile);

        StringBuffer buffer = new StringBuffer();
        buffer.append(new File(binDir, "svm_multiclass_classify").getPath()).append(' ');

        String cmdLine = buffer.toString();

        Executor exec = new Executor(cmdLine);

        buffer = new StringBuffer(80);
        buffer.append(' ');
        buffer.append(testDataFile).append(' ');
        buffer.append(modelFile).append(' ');
        buffer.append(outputFile);
        String args = buffer.toString();
        _log.info("running: svm_multiclass_classify " + buffer.toString());
        int rc = exec.execute3(args, new String[0]);
        if (rc == 0) {
            String output = exec.getOutput();
            if (output != null) {
                return parseSVMClassifyOutput(output);
            }
        }
        return null;
    }

    /**
     * Parses the accuracy and the correct/incorrect counts from the
     * classifier's console output.
     * 
     * @param output
     * @return the parsed test stats
     */
    protected TestStats parseSVMClassifyOutput(String output) {
        Perl5Util perl = new Perl5Util();
        TestStats ts = new TestStats();
        // The accuracy is 100 minus the percent figure after "Zero/one-error"; the correct and
        // incorrect counts are read too. If the text does not match, an empty TestStats is returned.
        if (perl.match("/Zero/one-error on test set:\\s+(\\d+\\.\\d+)%\\s+\\((\\d+) correct,\\s+(\\d+)/", output))
        {
            String numStr = perl.group(1);
            ts.setAccuracy(100 - NumberUtils.getDouble(numStr));
            numStr = perl.group(2);
            ts.setNumCorrect(NumberUtils.getInt(numStr));
            numStr = perl.group(3);
            ts.setNumIncorrect(NumberUtils.getInt(numStr));
        }
        return ts;
    }

    /**
     * Loads predicted class labels from predFile (*.out file)
     * 
     * @param tstFile
     *            -tstFile the end of the file must have instance comments
     *            (trailing # blah...) to get instance ids
     * @param predFile
     *            - output file from svm_multiclass_classify, each line starting
     *            with the predicted class label followed by a space
     * @return - return Map[Integer->Integer] (InstanceId->PredictedClassLabel)
     * @throws IOException - IO error
     */
    public static Map<Integer, Integer> loadInstanceIdS2VMOutputs(final String tstFile,
            final String predFile)
        throws IOException {
        // Line n of predFile is paired with the nth doc id from the test file comments, so both
        // files must be in the same order with equal counts.
        TIntArrayList list = FileUtils.loadDocIdsFromComments(tstFile);
        Map<Integer, Integer> map = new HashMap<Integer, Integer>();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(predFile));
            String line;
            int idx = 0;
            while ((line = in.readLine()) != null) {
                // Each line needs a space after the label; with none, indexOf gives -1 and
                // substring throws.
                int i = line.indexOf(' ');
                int predClassLabel = NumberUtils.getInt(line.substring(0, i));
                map.put(list.get(idx), predClassLabel);
                idx++;
            }
        } finally {
            FileUtils.close(in);
        }
        return map;
    }

    /**
     * @return the c
     */
    public double getC() {
        return C;
    }

    /**
     * @param c
     *            the c to set
     */
    public void setC(double c) {
        C = c;
    }

    /**
     * @return the modelFile
     */
    public String getModelFile() {
        return modelFile;
    }

    /**
     * @param modelFile
     *            the modelFile to set
     */
    public void setModelFile(String modelFile) {
        this.modelFile = modelFile;
    }

    /**
     * @return the outputFile
     */
    public String getOutputFile() {
        return outputFile;
    }

    /**
     * @param outputFile
     *            the outputFile to set
     */
    public void setOutputFile(String outputFile) {
        this.outputFile = outputFile;
    }

    /**
     * @return the trainingFile
     */
    public String getTrainingFile() {
        return trainingFile;
    }

    /**
     * @param trainingFile
     *            the trainingFile to set
     */
    public void setTrainingFile(String trainingFile) {
        this.trainingFile = trainingFile;
    }

    /**
     * @return the kernelInfo
     */
    public KernelInfo getKernelInfo() {
        return kernelInfo;
    }

    /**
     * @param kernelInfo
     *            the kernelInfo to set
     */
    public void setKernelInfo(KernelInfo kernelInfo) {
        this.kernelInfo = kernelInfo;
    }
}

/*
 * Builds level 1 stacking data for SVM semantic role labelling, one argument at a time from each
 * train_*.dat file in the output directory. For training, prepare maps instance indices to
 * sentence info, then runs 4-fold cross validation per argument, and each fold's model labels its
 * held-out fold through a PBStackingInterceptor. For testing, prepare4Test trains one model per
 * argument on the whole training file and labels the test set the same way. Both share a
 * ClassifierManager that is saved after each argument, and the per-file methods need the instance
 * maps that the no-argument and two-argument entry points build first.
 */
package dorvefen.nlp.sp;

import dorvefen.learning.data.DataReader;
import dorvefen.learning.data.DataSplitter;
import dorvefen.learning.data.DataWriter;
import dorvefen.learning.data.ExtFeatureVector;
import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.classification.ClassifierParams;
import dorvefen.nlp.common.classification.IClassifierFactory;
import dorvefen.nlp.common.classification.ITrainer;
import dorvefen.nlp.common.classification.InstanceInfo;
import dorvefen.nlp.common.classification.ParamInfo;
import dorvefen.nlp.common.classification.SentenceInstancesInfo;
import dorvefen.nlp.common.classification.svm.SVMClassifierFactory;
import dorvefen.nlp.common.util.Pull2JDOMXmlHandler;
import dorvefen.nlp.sp.interceptors.PBStackingInterceptor;
import dorvefen.nlp.util.cli.CLIUtils;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;

import gnu.trove.TIntObjectHashMap;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jdom.Element;

public class StackingHelper {
    /**
     * Absolute path of the stacking subdirectory under outDir, where fold data and fold models are
     * written.
     */
    String stackOutDir;
    IClassifierFactory cf;
    String classifierType;
    long seed;
    String cmXmlFile;
    /**
     * Loaded from cmXmlFile at construction, trained per fold or argument, and written back by
     * cm.save.
     */
    ClassifierManager cm;
    String di2XMLMapFile;
    String goldStandardIndexFile;
    String outDir;
    TIntObjectHashMap masterSIIMap; // instIdx to SentenceInstancesInfo
    TIntObjectHashMap masterSIITestMap; // instIdx to SentenceInstancesInfo for test data set
    CharSetEncoding csEncoding;

    public StackingHelper(String outDir, String classifierType, IClassifierFactory cf,
            long seed, String cmXmlFile, String di2XMLMapFile, String goldStandardIndexFile, CharSetEncoding csEncoding) {
        this.stackOutDir = new File(outDir, "stacking").getAbsolutePath();
        // The result of mkdir is ignored, so an existing directory is simply reused.
        new File(stackOutDir).mkdir();
        this.classifierType = classifierType;
        this.cf = cf;
        this.seed = seed;
        this.cmXmlFile = cmXmlFile;
        this.outDir = outDir;
        this.cm = new ClassifierManager(cmXmlFile, true);
        this.di2XMLMapFile = di2XMLMapFile;
        this.goldStandardIndexFile = goldStandardIndexFile;
        this.csEncoding = csEncoding;
    }

    public void prepare4Test(String testDi2XmlFile, String testFile) throws Exception {
        // The training map is checked for real class labels; the test map skips that check.
        masterSIIMap = prepSIIMap(di2XMLMapFile, true);
        masterSIITestMap = prepSIIMap(testDi2XmlFile, false);
        File[] files = (new File(outDir)).listFiles();
        for (File f : files) {
            // Only regular files named train_*.dat are used, each handled with C = -1 and cost
            // factor 1.0.
            if (f.isFile() && f.getName().endsWith(".dat") && f.getName().startsWith("train_"))
                prepare4Test(f.getAbsolutePath(), -1, 1.0, testFile, testDi2XmlFile);
        }
    }

    /**
     * Trains a classifier on the full training file of an argument and labels the test data set with it.
     * 
     * @param trainingFile
     *            - training data file of the processed argument
     * @param C
     * @throws Exception
     */
    public void prepare4Test(String trainingFile, double C, double costFactor,
            String testFile, String testDi2XmlMapFile) throws Exception {
        File mf=new File(trainingFile);
        String argName=mf.getName(); 
        // The extension and the train_ prefix are stripped, e.g. train_A0.dat gives the argument
        // name A0.
        argName=argName.replaceFirst("\\.\\w+$", "");
        argName=argName.replaceFirst("^train_", "");
        System.out.println("Argument: " + argName);
        System.out.println("====================================");

        // The model sits next to the training file, e.g. train_A0.dat becomes train_A0.mdl.
        String mdlFile = trainingFile.replaceFirst("\\.dat$", ".mdl");
        ClassifierParams params = new ClassifierParams();
        ParamInfo pi = new ParamInfo(1);
        pi.setC(C);
        pi.setCostFactor(costFactor);
        params.put(trainingFile, mdlFile, null, pi);
        ITrainer trainer = cf.createTrainer(classifierType, params);
        // The full-file model is trained under fold index 0, with the positive ratio taken from
        // the whole training file.
        double posRatio = getPosClassRatio4Training(trainingFile);
        cm.train(new File(trainingFile), trainer, 0, posRatio);
        // run test on the testing data set using the classifier trained on
        // the full training file
        ProbBankSemanticRoleLabeler srl = new ProbBankSemanticRoleLabeler(outDir, testFile,
                testDi2XmlMapFile, classifierType, cf, csEncoding);
        // Uses masterSIITestMap, so prepare4Test(String, String) must have filled it first.
        srl.prepSentenceInstancesInfoMap(masterSIITestMap, testFile);
        srl.prepClassifier(new File(mdlFile));
        // labeler will create level 1 data and store it back
        PBStackingInterceptor interceptor = new PBStackingInterceptor(goldStandardIndexFile,
                cm, 0, argName);
        srl.labelRoles(interceptor);
        // Saved per argument, so arguments already finished stay saved even if a later one throws.
        cm.save();
    }

    static public double getPosClassRatio4Training(String trFile) throws IOException {
        DataReader dr = new DataReader(trFile);
        List<ExtFeatureVector> trainingList = dr.loadInstances(false);
        int trPosCount = 0;
        for (ExtFeatureVector efv : trainingList) {
            if (efv.getLabel() > 0)
                trPosCount++;
        }
        // Labels above zero count as positive, e.g. 30 positives in 120 instances give 0.25; an
        // empty file gives 0.0/0.0, which is NaN rather than an exception.
        return (double) trPosCount / (double) trainingList.size();
    }

    public void prepare() throws Exception {
        masterSIIMap = prepSIIMap(di2XMLMapFile, true);
        File[] files = (new File(outDir)).listFiles();
        for (File f : files) {
            if (f.isFile() && f.getName().endsWith(".dat") && f.getName().startsWith("train_"))
                prepare(f.getAbsolutePath(), -1, 1.0);
        }
    }

    /**
     * Runs 4-fold cross validation on the training file of an argument to create level 1 data.
     * 
     * @param trainingFile
     *            - training data file of the processed argument
     * @param C
     * @throws Exception
     */
    public void prepare(String trainingFile, double C, double costFactor) throws Exception {
        DataReader dr = new DataReader(trainingFile);
        List<ExtFeatureVector> fvList = dr.loadInstances(true);
        int posCount = 0;
        for (ExtFeatureVector fv : fvList) {
            if (fv.getLabel() > 0)
                posCount++;
        }
        // With fewer than 4 positives the argument gets no fold files, no models and no cm.save
        // call.
        if (posCount < 4)
            return; // we required at least 4 positives for 4-fold CV
        // Each of the 4 folds holds out a quarter of the data, drawn with the fixed seed and
        // without replacement.
        DataSplitter ds = new DataSplitter(dr, 0.25, seed, 4);
        ds.setWithoutReplacement(true);
        File mf=new File(trainingFile);
        String argName=mf.getName(); 
        argName=argName.replaceFirst("\\.\\w+$", "");
        argName=argName.replaceFirst("^train_", "");
        System.out.println("Argument: " + argName);
        System.out.println("====================================");
        for (int i = 0; i < 4; i++) {
            // Only the fourth call passes true.
            DataSplitter.Split split = ds.splitWithoutReplacement((i==3));
            split.showBinaryStats();
            // Fold files are named per argument and fold, e.g. A0_2.dat, A0_2.mdl and
            // A0_test_2.dat for fold 2, all under stackOutDir.
            String trFile = argName + "_" + i + ".dat";
            String mdlFile = argName + "_" + i + ".mdl";
            String testFile = argName + "_test_" + i + ".dat";
            trFile = new File(stackOutDir, trFile).getAbsolutePath();
            mdlFile = new File(stackOutDir, mdlFile).getAbsolutePath();
            testFile = new File(stackOutDir, testFile).getAbsolutePath();
            DataWriter.save(split.getTrainingList(), trFile);
            DataWriter.save(split.getTestList(), testFile);
            ClassifierParams params = new ClassifierParams();
            ParamInfo pi = new ParamInfo(1);
            pi.setC(C);
            pi.setCostFactor(costFactor);
            params.put(trFile, mdlFile, null, pi);
            ITrainer trainer = cf.createTrainer(classifierType, params);
            // Each fold model is trained with its fold index and the split's own positive ratio
            // rather than the whole file's.
            cm.train(new File(trFile), trainer, i, split.getPosClassRatio4Training());
            // run test on testFile data set using mdlFile classifier for ALL
            // instances
            ProbBankSemanticRoleLabeler srl = new ProbBankSemanticRoleLabeler(stackOutDir,
                    testFile, di2XMLMapFile, classifierType, cf, csEncoding);
            // The held-out fold is split from the training data, so it is looked up in
            // masterSIIMap, which prepare() must have built beforehand.
            srl.prepSentenceInstancesInfoMap(masterSIIMap, testFile);
            srl.prepClassifier(new File(mdlFile));
            // labeler will create level 1 data and store it back
            PBStackingInterceptor interceptor = new PBStackingInterceptor(
                    goldStandardIndexFile, cm, i, argName);
            srl.labelRoles(interceptor);
        }
        // All four folds are saved together once the loop ends.
        cm.save();
    }

    /**
     * Prepares a TIntObjectHashMap that maps instId to its corresponding SentenceInstancesInfo
     * @param di2XMLMapFile
     * @param test4Labels asserts that every instance has a class label
     * @return
     * @throws Exception
     */
    protected TIntObjectHashMap prepSIIMap(String di2XMLMapFile, boolean test4Labels) throws Exception {
        // Keys are instance indices and values are the sentence that holds them.
        TIntObjectHashMap siiMap = new TIntObjectHashMap();
        // pull parsing
        Pull2JDOMXmlHandler handler=null;
        int sentCount=0, instCount=0;
        try {
            // The map file is read as LATIN1 whatever csEncoding holds; csEncoding only reaches
            // the labelers.
            handler=new Pull2JDOMXmlHandler(di2XMLMapFile, CharSetEncoding.LATIN1);
            Element el=handler.nextElementStart();
            // The root element must be data-set, after which each sentence element is parsed in
            // turn.
            Assertion.assertTrue(el.getName().equals("data-set"));
            while ((el=handler.nextElement("sentence"))!=null) {
                SentenceInstancesInfo sii = SentenceInstancesInfo.fromXML(el);
                String predicate = sii.findPredicate();
                // Every sentence must yield a predicate, which is then set on it.
                Assertion.assertNotNull(predicate);
                sii.setPredicate(predicate);
                for (InstanceInfo ii : sii.getInstList()) {
                    if (test4Labels) Assertion.assertTrue(!ii.getClassLabel().equals("N/A"));
                    // Every instance of a sentence maps to the same SentenceInstancesInfo object,
                    // so a sentence with three instances adds three keys; a repeated index keeps
                    // the later sentence.
                    siiMap.put(ii.getInstanceIdx(), sii);
                }
                sentCount++;
                instCount+=sii.getInstList().size();
            }
        } finally {
            // Shutdown runs even when an assertion or the parse fails.
            if (handler!=null) handler.shutdown();
        }
        System.out.println("sentCount:" + sentCount);
        System.out.println("instCount:" + instCount);
        return siiMap;
    }
    
    static public void prepare4StackingTest(String runNo, String testingIdxXmlFile, CharSetEncoding csEncoding) throws Exception {
        String rootDir="${home}/dev/java/dorvefen/runs/genia/"+runNo;
        rootDir=FileUtils.adjustPath(rootDir);
        String outDir=rootDir+"/svm";
        IClassifierFactory cf = new SVMClassifierFactory();
        long seed = 4647362826282L;
        // Test runs use their own classifier manager file, separate from the training run's
        // train_svm_cm.xml.
        String cmXmlFile=rootDir+"/test_svm_cm.xml";
        String di2XMLMapFile=rootDir+"/training_di2xml_map.xml";
        String testDi2XmlFile=rootDir+"/test_di2xml_map.xml";
        String testFile=rootDir+"/test.dat";
        String goldStandardIndexFile="${home}/dev/java/dorvefen/genia/genia_idx_test.xml";
        // A given index file replaces the default gold standard path.
        if (testingIdxXmlFile!=null) goldStandardIndexFile=testingIdxXmlFile;
        goldStandardIndexFile=FileUtils.adjustPath(goldStandardIndexFile);
        System.out.println("Using goldStandardIndexFile:" + goldStandardIndexFile);
        StackingHelper sh = new StackingHelper(outDir, "svmlight", cf, seed, cmXmlFile, di2XMLMapFile, goldStandardIndexFile, csEncoding);
        sh.prepare4Test(testDi2XmlFile, testFile);
    }
    
    static public void prepare4StackingTrain(String runNo, String trainingIdxFile, CharSetEncoding csEncoding) throws Exception {
        String rootDir="${home}/dev/java/dorvefen/runs/genia/"+runNo;
        rootDir=FileUtils.adjustPath(rootDir);
        String outDir=rootDir+"/svm";
        IClassifierFactory cf = new SVMClassifierFactory();
        // Same fixed seed as the test entry point, passed to every DataSplitter.
        long seed = 4647362826282L;
        String cmXmlFile=rootDir+"/train_svm_cm.xml";
        String di2XMLMapFile=rootDir+"/training_di2xml_map.xml";
        String goldStandardIndexFile="${home}/dev/java/dorvefen/genia/genia_idx_train.xml";
        if (trainingIdxFile!=null) goldStandardIndexFile=trainingIdxFile;
        goldStandardIndexFile=FileUtils.adjustPath(goldStandardIndexFile);
        System.out.println("Using goldStandardIndexFile:" + goldStandardIndexFile);
        StackingHelper sh = new StackingHelper(outDir, "svmlight", cf, seed, cmXmlFile, di2XMLMapFile, goldStandardIndexFile, csEncoding);
        sh.prepare();
    }
    
    static public String usageText="Usage:sp.StackingHelper -cmd <train|test> -r <run-no> [-gs <gold-standard-index-file>]\n" +
    		"\tCreates Level 0 training/testing data for SVM SRL classifier\n" +
    		"\t-gs <gold-standard-index-file> The index xml file for training (-cmd train) or testing (-cmd test)\n" +
    		"\n";
    
    static public void main(String[] args) throws Exception {
        CLIUtils cu=new CLIUtils(usageText);
        int i=0;
        boolean doTest=false;
        String runNo=null;
        String goldStandardFile=null;
        // Fewer than four arguments cannot hold both -cmd and -r with their values, so usage is
        // shown.
        if (args.length<4) {
            cu.usage();
        }
        // Unknown tokens are skipped one at a time, and a repeated option keeps its last value.
        while (i<args.length) {
            if (args[i].equals("-cmd")) {
                String value=cu.getArgValue(i+1, args);
                // Any value other than test, in any letter case, selects training.
                if (value.equalsIgnoreCase("test")) doTest=true;
                i+=2;
            } else if (args[i].equals("-r")) {
                runNo=cu.getArgValue(i+1, args);
                i+=2;
            } else if (args[i].equals("-gs")) {
                goldStandardFile=cu.getArgValue(i+1, args);
                i+=2;
            } else
                i++;
        } 
        // A run number is required in both modes.
        if (runNo==null) cu.usage();
        if (doTest) {            
            // Labelers read data as UTF-8 in both modes.
            StackingHelper.prepare4StackingTest(runNo, goldStandardFile, CharSetEncoding.UTF8);
        }
        else {
            StackingHelper.prepare4StackingTrain(runNo, goldStandardFile, CharSetEncoding.UTF8);
        }
                    
    }
}

/*
 * Runs a command-line pipeline for semantic role labeling over an index XML file of documents and
 * sentences, in up to five stages that main switches on from flags. doRoleLabeling runs the
 * enabled stages in a fixed order: keep only sentences with allowed verb predicates, save
 * candidate constituents, identify arguments, write SVM test data, then label roles. Stages hand
 * work to each other through files named in the shared config. Stripping also rewrites the
 * config's input index path, so later stages read the stripped file.
 */
package dorvefen.nlp.sp.srl;

import dorvefen.learning.svm.ProbSVMOutputManager;
import dorvefen.learning.svm.SVMProbOutInfo;
import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.Node;
import dorvefen.nlp.common.ParseTreeManager;
import dorvefen.nlp.common.classification.AbstractDI2XMLMapper;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.common.pipeline.ProcessConfigurator;
import dorvefen.nlp.common.util.SRLUtils;
import dorvefen.nlp.fn.xml.DataInstance2XMLMapper;
import dorvefen.nlp.fn.xml.EligibleFramesRepository;
import dorvefen.nlp.fn.xml.FeatureStatsMan;
import dorvefen.nlp.fn.xml.FrameMan;
import dorvefen.nlp.fn.xml.SRLDataPrepMan;
import dorvefen.nlp.fn.xml.SVMDataPrepHelper;
import dorvefen.nlp.morph.ILemmanizer;
import dorvefen.nlp.morph.TermMorphRecord;
import dorvefen.nlp.sp.RoleLabelsXMLGenerator;
import dorvefen.nlp.sp.SVMArgumentIdentifier;
import dorvefen.nlp.sp.SVMSemanticRoleLabeler;
import dorvefen.nlp.sp.interceptors.ISRLInterceptor;
import dorvefen.nlp.sp.interceptors.IndexFileSRLAddInterceptor;
import dorvefen.nlp.util.cli.CLIUtils;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.LogMultiplexer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamWriter;

import org.jdom.Comment;

/**
 * Encapsulates the various tasks associated with the two-stage approach to semantic role labeling
 * such as arg identification and conversion of test data to SVM data format.
 */
public class SRLToolCLI {
    /**
     * Shared settings source. Every stage reads its file paths and options from it, and
     * stripUnrecognizedPredicates writes a new input index path back into it.
     */
    protected ICommonConfig config;
    /**
     * Stage switches, all off by default. main turns them on from command-line flags, and
     * doRoleLabeling checks them in order.
     */
    protected boolean usePredicateStripping = false;
    protected boolean useSaveConstituents = false;
    protected boolean useIdentifyArgs = false;
    protected boolean useCreateTestData = false;
    protected boolean useLabelRoles = false;
    /**
     * Unlike the other switches this selects a mode of labelRoles rather than a stage of its own;
     * it is passed straight to the role labeler.
     */
    protected boolean useFrameClassifiers = false;
    /**
     * Encoding for reading and writing index and data files; the allowed-predicates list is read
     * as LATIN1 whatever this is set to.
     */
    protected CharSetEncoding csEncoding;

    static final LogMultiplexer _lm = LogMultiplexer.getLogger("SRLToolCLI");

    public SRLToolCLI(ICommonConfig config, CharSetEncoding csEncoding) {
        this.config = config;
        this.csEncoding = csEncoding;
    }

    /**
     * Order matters. Stripping replaces the config's input index path before saveConstituents and
     * labelRoles read it. The constituents file links saveConstituents to createSVMTestData, and
     * the SVM test file links createSVMTestData to labelRoles.
     */
    public void doRoleLabeling() throws Exception {
        if (isUsePredicateStripping()) {
            stripUnrecognizedPredicates();
        }
        if (useSaveConstituents) {
            saveConstituents();
        }
        if (useIdentifyArgs) {
            identifyArguments();
        }
        if (useCreateTestData) {
            createSVMTestData();
        }
        if (useLabelRoles) {
            labelRoles();
        }
    }

    /**
     * Keeps only sentences whose verbs lemmatize to allowed predicates, making one copy of the
     * sentence per distinct allowed predicate with its lexical unit set to the lemma plus ".v". It
     * then writes the result beside the input as a "-stripped.xml" file and points config at it.
     */
    protected void stripUnrecognizedPredicates() throws Exception {
        String indexXmlFile = config.getInputIndexFile();
        String allowedPredFile = config.getAllowedPredicatesFile();
        Set<String> predicateSet = new HashSet<String>();
        // One predicate per line; the set gives fast lookup and folds duplicate lines together.
        String[] predicates = FileUtils.readLines(allowedPredFile, true, CharSetEncoding.LATIN1);
        for (String predicate : predicates) {
            predicateSet.add(predicate);
        }
        FileInfo theFI = new FileInfo(indexXmlFile, csEncoding);
        _lm.warn("Loaded " + theFI.getDiList().size() + " documents from " + indexXmlFile);
        ILemmanizer lemmanizer = null;
        // New documents keep the original document index, and only documents left with at least
        // one sentence are written out.
        List<DocumentInfo> newDiList = new ArrayList<DocumentInfo>();
        try {
            // The lemmanizer is shut down in the finally block even if parsing or lookup throws
            // partway through.
            lemmanizer = SRLUtils.prepLemmanizer();
            // Reused per sentence as scratch space. It is cleared at the start of each sentence,
            // so copies built for a skipped sentence are simply discarded.
            List<SentenceInfo> tsiList = new ArrayList<SentenceInfo>(10);
            for (DocumentInfo di : theFI.getDiList()) {
                DocumentInfo ndi = new DocumentInfo(di.getDocIdx());
                for (SentenceInfo si : di.getSiList()) {
                    tsiList.clear();
                    String pt = si.getPt().getText();
                    Node rootNode = ParseTreeManager.asParseTree(pt);
                    List<Node> verbNodeList = new ArrayList<Node>(2);
                    // findVerbs fills the list with the parse tree's verb nodes; a sentence with
                    // none contributes nothing.
                    SRLUtils.findVerbs(rootNode, verbNodeList);
                    if (verbNodeList.isEmpty()) {
                        continue;
                    }
                    Set<String> seenPredSet = new HashSet<String>(7);
                    boolean skip = false;
                    boolean found = false;
                    for (Node vn : verbNodeList) {
                        // Tokens are lowercased before lookup, and a token with no infinitive
                        // (null record) is ignored.
                        TermMorphRecord tmr = lemmanizer.getInfinitive(vn.getToken().toLowerCase());
                        if (tmr != null) {
                            if (predicateSet.contains(tmr.getBaseWord())) {
                                // Example: "ran" and "runs" both giving allowed "run" set skip on
                                // the second hit, and the whole sentence is dropped even if other
                                // predicates already matched. "eat" and "drink" both allowed
                                // instead yield two copies, with lexical units eat.v and drink.v.
                                if (seenPredSet.contains(tmr.getBaseWord())) {
                                    skip = true;
                                    break;
                                }
                                seenPredSet.add(tmr.getBaseWord());
                                SentenceInfo nsi = new SentenceInfo(si);
                                nsi.setLu(tmr.getBaseWord() + ".v");
                                tsiList.add(nsi);

                                found = true;
                            }
                        }
                    }
                    // A sentence survives only if at least one allowed predicate matched and none
                    // matched twice.
                    if (found && !skip) {
                        for (SentenceInfo nsi : tsiList) {
                            ndi.addSentenceInfo(nsi, di.getDocIdx());
                        }
                    }
                }
                if (!ndi.getSiList().isEmpty()) {
                    newDiList.add(ndi);
                }
            }
        } finally {
            if (lemmanizer != null) {
                lemmanizer.shutdown();
            }
        }
        // Reuses the original's xml, in and out values with the filtered document list.
        FileInfo fi = new FileInfo(theFI.getXml(), theFI.getIn(), theFI.getOut(), newDiList);
        String outIndexXmlFile = indexXmlFile;
        // Example: "runs/index.xml" becomes "runs/index-stripped.xml". A name not ending in ".xml"
        // is left unchanged, so the first assertion fails. The second assertion refuses to
        // overwrite an existing output file.
        outIndexXmlFile = indexXmlFile.replaceFirst("\\.xml$", "-stripped.xml");
        Assertion.assertTrue(!indexXmlFile.equals(outIndexXmlFile));
        Assertion.assertTrue(!(new File(outIndexXmlFile).exists()));
        Comment comment = new Comment(GenUtils.prepCreatorComment(SRLToolCLI.class.getName()));
        fi.saveAsXML(outIndexXmlFile, comment, csEncoding);
        // saveConstituents and labelRoles read the input index path from config, so after this
        // they work on the stripped file.
        config.setInputIndexFile(outIndexXmlFile);
    }


    /**
     * Hands the allowed predicates and input index to SRLDataPrepMan, which writes the
     * constituents serialization file named in config. Pruning, named-entity and acronym options
     * and their side files also come from config.
     */
    protected void saveConstituents() throws Exception {
        long start = System.currentTimeMillis();
        SRLDataPrepMan dpm = new SRLDataPrepMan(csEncoding);
        String allowedPredicatesFile = config.getAllowedPredicatesFile();
        String inputIndexFile = config.getInputIndexFile();
        String constSerFile = config.getConstituentsSerFile();
        String[] predicates = FileUtils.readLines(allowedPredicatesFile, true, CharSetEncoding.LATIN1);
        // Key and value are the same predicate; the map serves only as a lookup of allowed
        // predicates.
        Map<String, String> allowedPredicateMap = new HashMap<String, String>();
        for (int i = 0; i < predicates.length; i++) {
            allowedPredicateMap.put(predicates[i], predicates[i]);
        }
        boolean usePruning = config.isUsePruning();
        boolean useNE = config.isUseNE();
        boolean useAcronyms = config.isUseAcronyms();
        dpm.prepSVMTestingData(allowedPredicateMap, inputIndexFile, constSerFile, usePruning, useNE,
                useAcronyms, config.getAcrExpansionFile(), config.getPstiXmlFile());
        long diff = System.currentTimeMillis() - start;
        _lm.warn("finished saving constituents to serFile:" + constSerFile);
        _lm.warn("Execution time (msecs) :" + diff);
    }

    /**
     * Builds the identifier from the identification feature set and classifier settings, then
     * identifies and filters test arguments under the argument-identification process configurator
     * from config.
     */
    protected void identifyArguments() throws Exception {
        SVMArgumentIdentifier argIdent = new SVMArgumentIdentifier(config.getIdentFeatureSetName(), true,
                config.getClassifierType(), config.getClassifierFactory(), csEncoding);
        ProcessConfigurator pc = config.getPC4ArgIdent();
        argIdent.identifyAndFilterTestArguments(pc);
        _lm.warn("Finished argument identification");
    }

    /**
     * Turns the serialized constituents into the SVM test file. It also writes a
     * data-instance-to-XML map file, numbering features by the configured feature indices file.
     */
    protected void createSVMTestData() throws Exception {
        long start = System.currentTimeMillis();
        String featureSetName = config.getFeatureSetName();
        String constSerFile = config.getConstituentsSerFile();
        String svmTestFile = config.getSvmTestFile();
        String xmlMapperFile = config.getDi2XMLMapFile();
        String featureIndicesFile = config.getFeatureIndicesFile();
        
        String svmSRLInfoXMLFile = config.getSvmSRLInfoXMLFile();
        // Called only for its effect; the returned instance is not kept. labelRoles makes the same
        // call.
        EligibleFramesRepository.getInstance(svmSRLInfoXMLFile);
        SVMDataPrepHelper helper = new SVMDataPrepHelper(featureSetName, csEncoding);
        // The writer opened on the map file feeds the mapper while test data is prepared. saveXML
        // then writes to that same file, so it has to follow prepSVMTestingData.
        XMLStreamWriter writer = AbstractDI2XMLMapper.createXmlStreamWriter(xmlMapperFile, csEncoding);
        DataInstance2XMLMapper xmlMapper = new DataInstance2XMLMapper(featureSetName, writer, false);
        helper.setXmlMapper(xmlMapper);

        FeatureStatsMan fsMan = new FeatureStatsMan(featureSetName, csEncoding);
        // Points feature statistics at the configured indices file, so feature numbering in the
        // test data follows that file.
        fsMan.setUseFeatureIndicesFile(true);
        fsMan.setFeatureIndicesFile(featureIndicesFile);
        helper.setFsMan(fsMan);

        // Always false here, the only mode this stage uses.
        boolean usePB = false;
        helper.prepSVMTestingData(constSerFile, svmTestFile, usePB);
        xmlMapper.saveXML(xmlMapperFile, csEncoding);
        long diff = System.currentTimeMillis() - start;
        _lm.warn("finished creating SVM test data :" + svmTestFile);
        _lm.warn("Execution time (msecs) :" + diff);
    }

    /**
     * Runs the SVM labeler over the test file, map file and constituent data, and writes role
     * labels as XML to the results file. Results also go through an interceptor built on the input
     * index file and the loaded frames.
     */
    protected void labelRoles() throws Exception {
        long start = System.currentTimeMillis();
        String svmModelDir = config.getSvmModelDir();

        String svmTestFile = config.getSvmTestFile();
        String svmSRLInfoInfoFile = config.getSvmSRLInfoXMLFile();
        String di2XmlMapFile = config.getDi2XMLMapFile();
        String srlSerFile = config.getSrlSerFile();
        String framesXmlFile = config.getFramesXmlFile();
        String allowedFramesFile = config.getAllowedFramesFile();
        String outFile = config.getResultsXmlFile();
        String inputIndexFile = config.getInputIndexFile();
        
        // Reads the same config value as svmSRLInfoInfoFile above.
        String svmSRLInfoXMLFile = config.getSvmSRLInfoXMLFile();
        EligibleFramesRepository.getInstance(svmSRLInfoXMLFile);

        SVMSemanticRoleLabeler labeler = new SVMSemanticRoleLabeler(
                svmSRLInfoInfoFile, svmModelDir, svmTestFile, di2XmlMapFile, srlSerFile,
                framesXmlFile, allowedFramesFile, useFrameClassifiers,
                config.getClassifierType(), config.getClassifierFactory(), csEncoding);
        // Probability outputs need the classifier-ID to probability-info map loaded from the
        // configured map file. With the option off, neither setter is called and the labeler keeps
        // its own defaults.
        boolean useProbOutputs = config.isUseProbOutputs();
        if (useProbOutputs) {
            String spoiMapFile = config.getSpoiMapFile();
            Map<String, SVMProbOutInfo> classifierID2SPOIMap = ProbSVMOutputManager.loadClassifier2SPOIMap(spoiMapFile);
            labeler.setClassifierID2SPOIMap(classifierID2SPOIMap);
            labeler.setUseProbOutputs(useProbOutputs);
        }
        // One FrameMan, loaded once from the frames file, is shared by the generator and the
        // interceptor.
        FrameMan frameMan = new FrameMan();
        frameMan.load(framesXmlFile);
        RoleLabelsXMLGenerator generator = new RoleLabelsXMLGenerator(outFile, frameMan);
        ISRLInterceptor interceptor = new IndexFileSRLAddInterceptor(inputIndexFile, frameMan);
        // action 2 reuses the cached classifiers
        int action = 1;
        if (config.isUseCachedClassifiers()) {
            action = 2;
        }
        labeler.doSRL(action, generator, interceptor);

        long diff = System.currentTimeMillis() - start;
        _lm.warn("finished semantic role labeling. The results are in :" + outFile);
        _lm.warn("Execution time (msecs) :" + diff);
    }

    /**
     * Prints the flag summary to standard error and exits with status 1, so it never returns; main
     * calls it for -h.
     */
    public static void usage() {
        System.err.println("Usage: SRLToolCLI [-h] [-s] [-c] [-i] [-t] [-l] [-a] <input-index-xml-file> [-e <acr-expansion-file>] [-u <umls-st-file>");
        System.err.println("\t-h help message");
        System.err.println("\t-s strip unrecognized predicates");
        System.err.println("\t-c prepare and save constituents");
        System.err.println("\t-i identify arguments");
        System.err.println("\t-t create SVM test data");
        System.err.println("\t-l do semantic role labeling");
        System.err.println("\t-f use frame classifiers for WSD");
        System.err.println("\t-a all options minus strip unrecognized predicates and use frame classifiers");

        System.err.println("The default input-index-xml-file is");
        System.err.println("/home/user1/dev/java/dorvefen/runs/common/doc_2_index-stripped.xml");
        System.err.println("\t-e <acr-expansion-file>");
        System.err.println("\t-u <umls-st-file>");
        System.err.println();
        System.exit(1);
    }

    public static void main(String[] args) throws Exception {
        // Used when no argument without a leading "-" is given.
        String inputIndexXmlFile = "/home/user1/dev/java/dorvefen/runs/common/doc_2_index-stripped.xml";

        // First pass picks the index file: the first argument not starting with "-" wins and the
        // scan stops there. A "-h" before it prints usage and exits. Example: "-c -l data.xml"
        // gives data.xml, while a "-h" placed after data.xml is never seen.
        for (int i = 0; i < args.length; i++) {
            if (!args[i].startsWith("-")) {
                inputIndexXmlFile = args[i];
                break;
            }
            if (args[i].equals("-h")) {
                SRLToolCLI.usage();
            }
        }
        // The adjusted path must name an existing file before any stage runs.
        inputIndexXmlFile = FileUtils.adjustPath(inputIndexXmlFile);
        Assertion.assertTrue(new File(inputIndexXmlFile).exists());

        String acrExpansionFile = null;
        String pstiXmlFile = null;
        CLIUtils cu = new CLIUtils("");
        Config c = new Config();
        c.setInputIndexFile(inputIndexXmlFile);

        // All file I/O except the predicate list uses UTF-8 from here on.
        SRLToolCLI stc = new SRLToolCLI(c, CharSetEncoding.UTF8);
        int i = 0;
        // Second pass sets the switches. Flags may come in any order or repeat, and unrecognized
        // arguments, including the index file name, are skipped one at a time.
        while (i < args.length) {
            if (args[i].equals("-s")) {
                stc.setUsePredicateStripping(true);
                ++i;
                continue;
            }
            if (args[i].equals("-c")) {
                stc.setUseSaveConstituents(true);
                ++i;
                continue;
            }
            if (args[i].equals("-i")) {
                stc.setUseIdentifyArgs(true);
                ++i;
                continue;
            }
            if (args[i].equals("-t")) {
                stc.setUseCreateTestData(true);
                ++i;
                continue;
            }
            if (args[i].equals("-l")) {
                stc.setUseLabelRoles(true);
                ++i;
                continue;
            }
            if (args[i].equals("-f")) {
                stc.setUseFrameClassifiers(true);
                ++i;
                continue;
            }
            // -a turns on the four middle stages but neither stripping nor frame classifiers.
            if (args[i].equals("-a")) {
                stc.setUseSaveConstituents(true);
                stc.setUseIdentifyArgs(true);
                stc.setUseCreateTestData(true);
                stc.setUseLabelRoles(true);
                ++i;
                continue;
            }
            if (args[i].equals("-e")) {
                // -e and -u take the following argument as their value and advance past both.
                acrExpansionFile = cu.getArgValue(i + 1, args);
                i += 2;
                continue;
            }
            if (args[i].equals("-u")) {
                pstiXmlFile = cu.getArgValue(i + 1, args);
                i += 2;
                continue;

            }
            ++i;
        }
        // Config is overridden only when the option was given; otherwise Config keeps its own
        // values.
        if (acrExpansionFile != null) {
            c.setAcrExpansionFile(acrExpansionFile);
        }
        if (pstiXmlFile != null) {
            c.setPstiXmlFile(pstiXmlFile);
        }

        // Stages run only if at least one flag enabled them; with none, this returns without doing
        // anything.
        stc.doRoleLabeling();
    }

    public boolean isUsePredicateStripping() {
        return usePredicateStripping;
    }


    public boolean isUseSaveConstituents() {
        return useSaveConstituents;
    }

    public boolean isUseIdentifyArgs() {
        return useIdentifyArgs;
    }

    public boolean isUseCreateTestData() {
        return useCreateTestData;
    }

    public boolean isUseLabelRoles() {
        return useLabelRoles;
    }

    public void setUsePredicateStripping(boolean usePredicateStripping) {
        this.usePredicateStripping = usePredicateStripping;
    }

    public void setUseSaveConstituents(boolean useSaveConstituents) {
        this.useSaveConstituents = useSaveConstituents;
    }

    public void setUseIdentifyArgs(boolean useIdentifyArgs) {
        this.useIdentifyArgs = useIdentifyArgs;
    }

    public void setUseCreateTestData(boolean useCreateTestData) {
        this.useCreateTestData = useCreateTestData;
    }

    public void setUseLabelRoles(boolean useLabelRoles) {
        this.useLabelRoles = useLabelRoles;
    }

    public boolean isUseFrameClassifiers() {
        return useFrameClassifiers;
    }

    public void setUseFrameClassifiers(boolean useFrameClassifiers) {
        this.useFrameClassifiers = useFrameClassifiers;
    }
}

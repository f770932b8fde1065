/*
 * Runs the role labeling test steps named in the workflow configuration. execute finds the process
 * configuration by name and dispatches to one of three methods. Each step reads what the previous
 * one wrote when their configurations name the same files: the constituents serialized to ser-file
 * become the SVM test file and the di2xml map, and these, together with the trained models in
 * svm-model-dir, feed role labeling. The feature set name, classifier type and classifier factory
 * are fixed at construction and shared by all steps.
 */
package dorvefen.nlp.sp;

import dorvefen.learning.svm.ProbSVMOutputManager;
import dorvefen.learning.svm.SVMProbOutInfo;
import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.classification.AbstractDI2XMLMapper;
import dorvefen.nlp.common.classification.IClassifierFactory;
import dorvefen.nlp.common.pipeline.AbstractProcess;
import dorvefen.nlp.common.pipeline.ProcessConfigurator;
import dorvefen.nlp.common.pipeline.ProcessException;
import dorvefen.nlp.common.pipeline.ProcessMetaDataManager;
import dorvefen.nlp.fn.xml.DataInstance2XMLMapper;
import dorvefen.nlp.fn.xml.EligibleFeaturesRepository;
import dorvefen.nlp.fn.xml.EligibleFramesRepository;
import dorvefen.nlp.fn.xml.FeatureStatsMan;
import dorvefen.nlp.fn.xml.SRLDataPrepMan;
import dorvefen.nlp.fn.xml.SVMDataPrepHelper;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.LogMultiplexer;

import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamWriter;

/**
 * The testing twin of SRLTrainManager: the steps of the test workflow (test_srl_wf.xml) other
 * than argument identification, which SVMArgumentIdentifier runs.
 * Supported processes
 * <ul>
 * <li>save-constituents: candidate constituents of the test index, serialized
 * <li>create-svm-test-data: SVM test data (and its di2xml map) from those constituents, numbered
 * with the feature indices written at training time
 * <li>label-roles: labels the roles with the trained one-vs-all models (with use-pb the PropBank
 * arguments), writes the results and the report against the gold standard
 * </ul>
 */
public class SRLTestManager extends AbstractProcess {
  /**
   * Names the eligible feature set that selects the features for constituent preparation, test
   * data numbering and the XML map.
   */
  protected String featureSetName;
  protected String classifierType;
  protected IClassifierFactory cf;
  /**
   * Every file these steps read or write uses Latin-1, apart from the allowed predicates file,
   * which is read with an explicit Latin-1 encoding.
   */
  protected CharSetEncoding csEncoding = CharSetEncoding.LATIN1;
  final static LogMultiplexer _log = LogMultiplexer.getLogger("SRLTestManager");

  public SRLTestManager(ProcessMetaDataManager pmdMan, String featureSetName, String wfConfXMLFile,
      String classifierType, IClassifierFactory cf) throws Exception {
    super(pmdMan, wfConfXMLFile);
    this.featureSetName = featureSetName;
    this.classifierType = classifierType;
    this.cf = cf;
    // Only one process configuration of the workflow is consulted here, and only its use-NE flag,
    // to decide which feature repository to load before any step runs.
    ProcessConfigurator pc = wfConf.getAProcConfig();
    Assertion.assertNotNull(pc);
    // as in training: with use-NE the FULL feature set repository is loaded
    if (pc.getBoolValue("use-NE")) {
      EligibleFeaturesRepository.getInstance("FULL");
    } else {
      EligibleFeaturesRepository.getInstance(featureSetName);
    }
    EligibleFramesRepository.getInstance(SRLConstants.svmSRLInfoXMLFile);
  }

  public void saveConstituents(ProcessConfigurator pc) throws Exception {
    String[] predicates = FileUtils.readLines(pc.getValue("allowed-predicates-file"), true,
        CharSetEncoding.LATIN1);
    // The map serves as a set, with each predicate mapped to itself, so a predicate listed twice
    // leaves a single entry.
    Map<String, String> allowedPredicateMap = new HashMap<String, String>();
    for (int i = 0; i < predicates.length; i++) {
      allowedPredicateMap.put(predicates[i], predicates[i]);
    }
    String indexFile = pc.getValue("index-file");
    String serFile = pc.getValue("ser-file");
    boolean usePruning = pc.getBoolValue("use-pruning");
    boolean useNE = pc.getBoolValue("use-NE");
    // Named entity features are on when use-NE is set or when the chosen feature set itself has NE
    // types, so such a feature set enables them even without the flag.
    if (!useNE) {
      useNE = EligibleFeaturesRepository.getInstance(this.featureSetName).hasNETypes();
    }
    boolean useAcronyms = pc.getBoolValue("use-acronyms");
    String acrExpansionFile = pc.getValue("acr-expansion-file");
    String pstiXmlFile = pc.getValue("psti-xml-file");
    SRLDataPrepMan sdpMan = new SRLDataPrepMan(csEncoding);
    // use-pb selects the PropBank-style preparation; both paths receive exactly the same
    // arguments.
    if (pc.getBoolValue("use-pb")) {
      sdpMan.prepSVMTestingData4Genia(allowedPredicateMap, indexFile, serFile, usePruning, useNE,
          useAcronyms, acrExpansionFile, pstiXmlFile);
    } else {
      sdpMan.prepSVMTestingData(allowedPredicateMap, indexFile, serFile, usePruning, useNE,
          useAcronyms, acrExpansionFile, pstiXmlFile);
    }
    _log.info("saved test constituents to " + serFile);
  }

  public void createSVMTestData(ProcessConfigurator pc) throws Exception {
    String serFile = pc.getValue("ser-file");
    String svmTestFile = pc.getValue("svm-test-file");
    String di2XMLMapFile = pc.getValue("di2xml-map-file");
    SVMDataPrepHelper helper = new SVMDataPrepHelper(featureSetName, csEncoding);
    XMLStreamWriter writer = AbstractDI2XMLMapper.createXmlStreamWriter(di2XMLMapFile, csEncoding);
    // with the features: the labeler reads the predicate of an instance from its "predicate" feature
    DataInstance2XMLMapper xmlMapper = new DataInstance2XMLMapper(featureSetName, writer, false);
    helper.setXmlMapper(xmlMapper);
    FeatureStatsMan fsMan = new FeatureStatsMan(featureSetName, csEncoding);
    // the feature numbers must be those the models were trained with
    fsMan.setUseFeatureIndicesFile(true);
    fsMan.setFeatureIndicesFile(FileUtils.adjustPath(pc.getValue("feature-indices-file")));
    helper.setFsMan(fsMan);
    helper.prepSVMTestingData(serFile, svmTestFile, pc.getBoolValue("use-pb"));
    // The map is saved only after the test data are prepared, using the mapper that the helper was
    // given.
    xmlMapper.saveXML(di2XMLMapFile, csEncoding);
    _log.info("created SVM test data " + svmTestFile);
  }

  public void labelRoles(ProcessConfigurator pc) throws Exception {
    ISemanticRoleLabeler labeler;
    if (pc.getBoolValue("use-pb")) {
      // PropBank arguments (A0, A1, ...) as PBSRLCLI labels them, scored against the pasLabels
      labeler = new ProbBankSemanticRoleLabeler(pc.getValue("svm-model-dir"),
          pc.getValue("svm-test-file"), pc.getValue("di2xml-map-file"), classifierType, cf,
          csEncoding);
    } else {
      labeler = new SVMSemanticRoleLabeler(SRLConstants.svmSRLInfoXMLFile,
          pc.getValue("svm-model-dir"), pc.getValue("svm-test-file"),
          pc.getValue("di2xml-map-file"), pc.getValue("srl-ser-file"),
          pc.getValue("frames-xml-file"), pc.getValue("allowed-frames-file"),
          pc.getBoolValue("use-frame-classifiers"),
          classifierType, cf, csEncoding);
    }
    // The map and the flag are both set before doSRL, which is the call that labels the roles.
    if (pc.getBoolValue("use-prob-outputs")) {
      Map<String, SVMProbOutInfo> classifierID2SPOIMap = ProbSVMOutputManager
          .loadClassifier2SPOIMap(pc.getValue("spoi-map-file"));
      labeler.setClassifierID2SPOIMap(classifierID2SPOIMap);
      labeler.setUseProbOutputs(true);
    }
    // use-cache reuses the classifiers serialized by an earlier run
    int action = SVMSemanticRoleLabeler.CACHE_CLASSIFIERS;
    if (pc.getBoolValue("use-cache")) {
      action = SVMSemanticRoleLabeler.USE_CACHED_CLASSIFIERS;
    }
    String resultsFile = pc.getValue("results-file");
    // The gold standard file is passed along with the results file so that the report compares the
    // labels against it.
    labeler.doSRL(action, resultsFile, pc.getValue("gold-standard-file"));
    _log.info("finished semantic role labeling. The results are in " + resultsFile);
  }

  @Override
  public String[] getSupportedProcessNames() {
    // These names must match the branches of execute, which compares them without regard to case.
    return new String[] { "save-constituents", "create-svm-test-data", "label-roles" };
  }

  @Override
  public void execute(String processName) throws ProcessException {
    ProcessConfigurator pc = wfConf.findProcConfig(processName);
    // A name missing from the configuration fails here. A name that is configured but is not one
    // of the three supported names matches no branch and does nothing.
    if (pc == null) {
      throw new ProcessException("Not a supported process:" + processName);
    }
    try {
      if (processName.equalsIgnoreCase("save-constituents")) {
        saveConstituents(pc);
      } else if (processName.equalsIgnoreCase("create-svm-test-data")) {
        createSVMTestData(pc);
      } else if (processName.equalsIgnoreCase("label-roles")) {
        labelRoles(pc);
      }
    } catch (Exception x) {
      // Any failure of a step is wrapped in a ProcessException, with the original exception kept
      // as its cause.
      throw new ProcessException(x);
    }
  }
}

/*
 * Generates XML workflow configuration files for the semantic role labeling training and testing
 * pipelines, then runs those pipelines. The constructor loads process metadata and creates the run
 * directory. Callers add per-process parameter values under "process_param" keys with
 * addUserParamValue, then call buildSRLTrainingWFConfigFile or buildSRLTestingWFConfigFile; each
 * writes one element per process, with parameter values resolved against the metadata. runTrainWF
 * and runTestWF read the saved files back and drive a PipelineRunner. The static trainAndTest
 * decodes action and option bit masks into parameters and process chains, so values must be added
 * before the config file that uses them is built.
 */
package dorvefen.nlp.sp;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.classification.IClassifierFactory;
import dorvefen.nlp.common.classification.svm.SVMClassifierFactory;
import dorvefen.nlp.common.pipeline.ParamInfo;
import dorvefen.nlp.common.pipeline.ProcessMetaData;
import dorvefen.nlp.common.pipeline.ProcessMetaDataManager;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.LogMultiplexer;
import dorvefen.util.NumberUtils;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

public class ProcessConfiguratorBuilder implements PCBConstants
{
  /**
   * Metadata loaded from pcmdConfXMLFile in the constructor. prepWFConfigXml looks each process
   * name up here; runTrainWF and runTestWF build their own local manager instead.
   */
  protected ProcessMetaDataManager  pmdMan;
  protected String  rootDir;
  protected String runDir;

  protected String testIndexFile;
  protected String  acrExpansionFile;
  protected String pstiXmlFile;
  protected String  pcmdConfXMLFile;
  /**
   * User-supplied parameter values keyed "procName_paramName". A later put for the same key
   * replaces the earlier value, and a null value is read back the same as an absent key.
   */
  protected Map<String,String> userParamValueMap;
  /**
   * Classifier and feature settings such as acFeatureSet, aiFeatureSet, do-opt and opt-grid, read
   * by trainAndTest and the run methods.
   */
  protected Map<String,String> cfParamMap;
  protected String classifierType;
  protected IClassifierFactory cf;
  protected CharSetEncoding csEncoding;

  static final LogMultiplexer _lm =
      LogMultiplexer.getLogger("ProcessConfiguratorBuilder");

  public ProcessConfiguratorBuilder(String rootDir, String runDir,
                                    String testIndexFile,
                                    String pcmdConfXMLFile,
                                    String acrExpansionFile,
                                    String pstiXmlFile,
                                    Map<String,String> cfParamMap,
                                    String classifierType,
                                    IClassifierFactory cf,
                                    CharSetEncoding csEncoding)
      throws Exception
  {
    this.userParamValueMap = new HashMap<String,String>(17);


    this.rootDir = rootDir;
    this.runDir = runDir;
    this.testIndexFile = testIndexFile;
    this.acrExpansionFile = acrExpansionFile;
    this.pstiXmlFile = pstiXmlFile;
    this.pcmdConfXMLFile = pcmdConfXMLFile;
    this.cfParamMap = cfParamMap;
    this.classifierType = classifierType;
    this.cf = cf;
    this.csEncoding = csEncoding;

    // The run directory rootDir/runDir is created up front, so the generated XML files and
    // run-relative parameter paths have an existing parent.
    pmdMan = new ProcessMetaDataManager(pcmdConfXMLFile);
    String runDirPath = rootDir + "/" + runDir;
    runDirPath = FileUtils.adjustPath(runDirPath);
    new File(runDirPath).mkdirs();

    // Keys use the same "procName_paramName" form that addUserParamValue builds, so
    // prepWFConfigXml finds them. A null acrExpansionFile or pstiXmlFile is stored as a null
    // value, which later falls back to the metadata default.
    userParamValueMap.put("save-constituents_index-file", testIndexFile);
    userParamValueMap.put("save-constituents_acr-expansion-file", acrExpansionFile);
    userParamValueMap.put("save-constituents_psti-xml-file", pstiXmlFile);
    userParamValueMap.put("prep-svm-train-constituents_acr-expansion-file", acrExpansionFile);
    userParamValueMap.put("prep-svm-train-constituents_psti-xml-file", pstiXmlFile);
  }

  public void buildSRLTestingWFConfigFile() throws Exception
  {
    buildSRLTestingWFConfigFile(null);
  }

  public void buildSRLTestingWFConfigFile(String[] userProcNames) throws
      Exception
  {
    // Default test chain. A non-null userProcNames replaces it entirely rather than extending it.
    String[] procNames = new String[]
        {"save-constituents", "identify-args", "create-svm-test-data",
        "label-roles"};
    if (userProcNames != null)
      procNames = userProcNames;
    Element rootElem = new Element("test-srl-wf");

    this.prepWFConfigXml(procNames, rootElem, userParamValueMap);

    // runTestWF reads this exact path, so the file must be built before the test workflow is run.
    String confFile = rootDir + "/" + runDir + "/test_srl_wf.xml";
    confFile = FileUtils.adjustPath(confFile);
    GenUtils.saveXML(rootElem, confFile);
  }

  public void addUserParamValue(String procName, String paramName, String paramValue)
  {
    // Example: ("label-roles", "use-NE") produces the key "label-roles_use-NE", which
    // prepWFConfigXml matches while building the label-roles element.
    StringBuilder buf = new StringBuilder(procName);
    buf.append('_').append(paramName);
    userParamValueMap.put(buf.toString(), paramValue);
  }

  public void buildSRLTrainingWFConfigFile() throws Exception
  {
    buildSRLTrainingWFConfigFile(null);
  }

  public void buildSRLTrainingWFConfigFile(String[] userProcNames) throws
      Exception
  {
    String[] procNames = new String[]
        {"prep-svm-train-constituents", "ident-prep-svm-data",
        "ident-train-svm", "identify-train-args", "prep-svm-ova-train-data",
        "train-svm-ova"};
    if (userProcNames != null)
      procNames = userProcNames;
    Element rootElem = new Element("train-srl-wf");

    this.prepWFConfigXml(procNames, rootElem, userParamValueMap);

    String confFile = rootDir + "/" + runDir + "/train_srl_wf.xml";
    confFile = FileUtils.adjustPath(confFile);
    GenUtils.saveXML(rootElem, confFile);
  }

  /**
   * Appends one process element per name, in array order, and chains them through the next
   * attribute. For {"a", "b"}, a gets next="b" and start="true", and b gets next="none". Each
   * parameter declared in the metadata becomes a child element, and its text is chosen by the
   * parameter's default value type.
   */
  protected void prepWFConfigXml(String[] procNames, Element rootElem,
                                 Map<String,String> userParamMap)
  {
    for (int i = 0; i < procNames.length; i++)
    {
      Element procElem, pElem, descElem;
      ProcessMetaData pmd = pmdMan.getProcessMetaData(procNames[i]);
      if (pmd == null)
        System.err.println("procNames[" + i + "]=" + procNames[i]);

      procElem = new Element("process");
      procElem.setAttribute("name", procNames[i]);
      rootElem.addContent(procElem);

      if (i + 1 < procNames.length)
        procElem.setAttribute("next", procNames[i + 1]);
      else
        procElem.setAttribute("next", "none");

      if (i == 0)
        procElem.setAttribute("start", "true");

      if (pmd.getDescription() != null)
      {
        descElem = new Element("description");
        descElem.addContent(pmd.getDescription());
        procElem.addContent(descElem);
      }

      for(ParamInfo pi : pmd.getParamTypeMap().values())
      {
        pElem = new Element(pi.getName());
        procElem.addContent(pElem);

        // Only non-path parameters carry path="false"; path-typed ones get no attribute.
        if (!pi.getType().equalsIgnoreCase("path"))
          pElem.setAttribute("path", "false");

        // A file-name default is always placed under rootDir/runDir; any user value for this key
        // is ignored.
        if (pi.getDefaultValueType() == ParamInfo.DEFAULT_FNAME)
        {
          String path = rootDir + "/" + runDir + "/" + pi.getDefaultValue();
          path = FileUtils.adjustPath(path);
          pElem.addContent(path);
        }
        else if (pi.getDefaultValueType() == ParamInfo.DEFAULT_ABSPATH)
        {
          // For absolute paths, a user value wins over the metadata default, and either one is
          // passed through adjustPath.
          String key = procNames[i] + "_" + pi.getName();
          String value = userParamMap.get(key);

          if (value != null)
          {
            String path = FileUtils.adjustPath(value);
            pElem.addContent(path);
          }
          else
          {
            String path = FileUtils.adjustPath(pi.getDefaultValue());
            pElem.addContent(path);
          }
        }
        else if ( pi.getDefaultValueType() == ParamInfo.DEFAULT_RELPATH)
        {
          // Path-typed relative defaults resolve under rootDir, not the run directory, and ignore
          // user values. Other types take the user value, or else the raw default, with no path
          // adjustment.
          if (pi.getType().equals(ParamInfo.PATH))
          {
            String path = rootDir + "/" + pi.getDefaultValue();
            path = FileUtils.adjustPath(path);
            File f = new File(path);
            System.out.println(pi.getName());
            System.out.println("Making path: " + f);

            // Only the parent directory is created, so the process can write the file later; the
            // file itself is not created.
            f.getParentFile().mkdirs();
            pElem.addContent(path);
          }
          else
          {
            String key = procNames[i] + "_" + pi.getName();
            String value = userParamMap.get(key);
            if (value != null)
              pElem.addContent(value);
            else
              pElem.addContent(pi.getDefaultValue());
          }
        }
        else if (pi.getDefaultValueType() == ParamInfo.DEFAULT_DIR)
        {
          // Directory defaults live under the run directory and are created only when they don't
          // exist yet.
          String path = rootDir + "/" + runDir + "/" + pi.getDefaultValue();
          path = FileUtils.adjustPath(path);
          File f = new File(path);
          if (!f.exists())
          {
            System.out.println(pi.getName());
            System.out.println("Making path: " + f);
            f.mkdirs();
          }
          pElem.addContent(path);
        }
        else
        {
          // For any other default type, the value comes only from the user map. A mandatory
          // parameter with no value aborts the whole build with a RuntimeException. An optional
          // one without a value leaves an empty element, and path-typed values are adjusted.
          String key = procNames[i] + "_" + pi.getName();
          String value = userParamMap.get(key);
          if (value == null && pi.isMandatory())
            throw new RuntimeException("No user parameter for " + key);
          else
          {
            if (value != null)
            {
              if (pi.getType().equalsIgnoreCase("path"))
                value = FileUtils.adjustPath(value);
              pElem.addContent(value);
            }
          }
        }
      }
    }
  }

  /**
   * Requires train_srl_wf.xml to have been written by buildSRLTrainingWFConfigFile. The feature
   * sets default to EXTENDED for the training manager and BASELINE for argument identification
   * unless cfParamMap overrides them.
   */
  public void runTrainWF() throws Exception
  {
    String confFile = rootDir + "/" + runDir + "/train_srl_wf.xml";
    confFile = FileUtils.adjustPath(confFile);
    System.out.println(confFile);
    ProcessMetaDataManager pmdMan = new ProcessMetaDataManager(pcmdConfXMLFile);

    String acFeatureSet = "EXTENDED";
    String aiFeatureSet = "BASELINE";

    if (cfParamMap.containsKey("acFeatureSet"))
      acFeatureSet = cfParamMap.get("acFeatureSet");
    if (cfParamMap.containsKey("aiFeatureSet"))
      aiFeatureSet = cfParamMap.get("aiFeatureSet");

    SRLTrainManager man = new SRLTrainManager(pmdMan, acFeatureSet,
                                              confFile, classifierType, cf, csEncoding);
    SVMArgumentIdentifier argIdent =
        new SVMArgumentIdentifier(pmdMan, aiFeatureSet, confFile,
                                  false, classifierType, cf, csEncoding);

    // Both processes are registered before runPipeLine, and the runner reads the same confFile
    // they were given.
    PipelineRunner plr = new PipelineRunner(confFile, pmdMan);
    plr.addProcess(man);
    plr.addProcess(argIdent);
    plr.runPipeLine();
  }

  /**
   * Mirrors runTrainWF on test_srl_wf.xml, with SRLTestManager in place of SRLTrainManager and the
   * argument identifier's boolean flag set to true instead of false.
   */
  public void runTestWF() throws Exception
  {
    String confFile = rootDir + "/" + runDir + "/test_srl_wf.xml";
    confFile = FileUtils.adjustPath(confFile);
    System.out.println(confFile);
    ProcessMetaDataManager pmdMan = new ProcessMetaDataManager(pcmdConfXMLFile);

    String acFeatureSet = "EXTENDED";
    String aiFeatureSet = "BASELINE";
    if (cfParamMap.containsKey("acFeatureSet"))
      acFeatureSet = cfParamMap.get("acFeatureSet");
    if (cfParamMap.containsKey("aiFeatureSet"))
      aiFeatureSet = cfParamMap.get("aiFeatureSet");

    SRLTestManager man = new SRLTestManager(pmdMan, acFeatureSet,
                                            confFile, classifierType, cf);
    SVMArgumentIdentifier argIdent =
        new SVMArgumentIdentifier(pmdMan,
                                  aiFeatureSet,
                                  confFile, true,
                                  classifierType,
                                  cf,
                                  csEncoding);

    PipelineRunner plr = new PipelineRunner(confFile, pmdMan);
    plr.addProcess(man);
    plr.addProcess(argIdent);
    plr.runPipeLine();
  }

  /**
   * Copies recently written .log files from logsDir into logsDir/backup/<timestamped name built
   * from runDir + "_">. Subdirectories and other files are skipped.
   */
  public void backupLogs(String logsDir) throws Exception
  {
    logsDir = FileUtils.adjustPath(logsDir);
    File[] files = new File(logsDir).listFiles();
    File backupDir = new File(logsDir,
                              "/backup/" + FileUtils.createTimestampFilename(runDir + "_"));
    backupDir.mkdirs();

    Date now = new Date();
    // 6 h × 3,600,000 ms = 21,600,000 ms. A log modified 2 h ago (7,200,000 ms) is copied; one
    // modified 7 h ago (25,200,000 ms) is not.
    long sixHours = 21600000L;
    for (int i=0; i < files.length; i++)
    {
      if (files[i].isFile()
          && files[i].getName().endsWith(".log")
          && (now.getTime() - files[i].lastModified()) < sixHours)
      {
        File destFile = new File(backupDir, files[i].getName());
        FileUtils.copyFile(files[i].getAbsolutePath(),
                           destFile.getAbsolutePath());
      }
    }
  }


  /**
   * Convenience overload with fixed locations under ${home}. No acronym file, PSTI file or
   * training index file is given.
   */
  public static void trainAndTest(String runNo,
                                  int action,
                                  boolean doBackup,
                                  int options,
                                  Map<String,String> cfParamMap,
                                  String classifierType,
                                  IClassifierFactory cf,
                                  CharSetEncoding csEncoding)
      throws  Exception
  {
    String rootDir =
        FileUtils.adjustPath("${home}/dev/java/dorvefen/runs");
    String testIndexFile =
        FileUtils.adjustPath("${home}/dev/java/dorvefen/runs/common/finished_doc_1_hand_index.xml");
    String pcmdConfXMLFile =
        FileUtils.adjustPath("${home}/dev/java/dorvefen/conf/srl/proc_metadata.xml");
    // A null trainingIdxFile makes trainAndTest skip setTrainingIndexFile, while testIndexFile
    // still feeds setTestingIndexFile.
    ProcessConfiguratorBuilder.trainAndTest(runNo, action, doBackup, options,
                                            cfParamMap, rootDir, testIndexFile,
                                            pcmdConfXMLFile, null, null,
                                            classifierType, cf, null, csEncoding);
  }

  /**
   * The result is true if any of the four optimisation flags reads as true through
   * NumberUtils.getBool. The |= form evaluates all four lookups.
   */
  public static boolean needsOptimDB(Map<String,String> cfParamMap)
  {
    boolean ok = NumberUtils.getBool(cfParamMap.get("do-opt"));
    ok |= NumberUtils.getBool(cfParamMap.get("ai-do-opt"));
    ok |= NumberUtils.getBool(cfParamMap.get("use-opt"));
    ok |= NumberUtils.getBool(cfParamMap.get("ai-use-opt"));
    return ok;
  }

  /**
   * Copies the four optimisation flags to the two training processes even when absent. A missing
   * flag is stored as null, which prepWFConfigXml treats like an unset value.
   */
  static void prepOptParams(Map<String,String> cfParamMap,
                            ProcessConfiguratorBuilder builder)
  {
    builder.addUserParamValue("ident-train-svm", "ai-do-opt",
                              cfParamMap.get("ai-do-opt"));
    builder.addUserParamValue("ident-train-svm", "ai-use-opt",
                              cfParamMap.get("ai-use-opt"));
    builder.addUserParamValue("train-svm-ova", "do-opt",
                              cfParamMap.get("do-opt"));
    builder.addUserParamValue("train-svm-ova", "use-opt",
                              cfParamMap.get("use-opt"));
  }

  /**
   * Sends one training index file to five process/parameter pairs. Each process key is distinct,
   * so iteration order over the HashMap doesn't change the result.
   */
  static void setTrainingIndexFile(String trainingIdxFile,
                                   ProcessConfiguratorBuilder builder)
  {
    Map<String,String> proc2parMap = new HashMap<String,String>(17);
    proc2parMap.put("ident-prep-svm-data", "xml-index-file");
    proc2parMap.put("prep-svm-train-constituents", "xml-index-file");
    proc2parMap.put("prep-svm-ova-train-data", "labeled-sentences-file");
    proc2parMap.put("prep-wsd-svm-ova-train-data", "labeled-sentences-file");
    proc2parMap.put("create-ova-predicate-fe-map", "index-xml-file");
    for (String procName : proc2parMap.keySet())
    {
      String parName = proc2parMap.get(procName);
      builder.addUserParamValue(procName, parName, trainingIdxFile);
    }
  }

  /**
   * The test index goes to argument identification as its index and to role labeling as its gold
   * standard.
   */
  static void setTestingIndexFile(String testingIdxFile,
                                  ProcessConfiguratorBuilder builder)
  {
    Map<String,String> proc2parMap = new HashMap<String,String>(17);
    proc2parMap.put("identify-args", "index-xml-file");
    proc2parMap.put("label-roles", "gold-standard-file");
    for (String procName : proc2parMap.keySet())
    {
      String parName = proc2parMap.get(procName);
      builder.addUserParamValue(procName, parName, testingIdxFile);
    }
  }


  /**
   * Runs in a fixed order: construct the builder, add parameters from cfParamMap and the option
   * bits, write the training config, add the role-labeling parameters, write the test config, and
   * finally run the workflows the action bits select. Both config files are always written, even
   * when neither workflow runs.
   */
  public static void trainAndTest(String runNo, int action, boolean doBackup,
                                  int options,
                                  Map<String,String> cfParamMap,
                                  String rootDir, String testIndexFile,
                                  String pcmdConfXMLFile,
                                  String acrExpansionFile,
                                  String pstiXmlFile,
                                  String classifierType,
                                  IClassifierFactory cf,
                                  String trainingIdxFile,
                                  CharSetEncoding csEncoding)
      throws Exception
  {

    if (doBackup)
      LogMultiplexer.setDoBackup(true);

    ProcessConfiguratorBuilder builder = new ProcessConfiguratorBuilder(rootDir,
        runNo,
        testIndexFile,
        pcmdConfXMLFile,
        acrExpansionFile,
        pstiXmlFile,
        cfParamMap,
        classifierType, cf, csEncoding);

    if (trainingIdxFile != null)
      setTrainingIndexFile(trainingIdxFile, builder);
    if (testIndexFile != null)
      setTestingIndexFile(testIndexFile, builder);

    // Called with the run directory's optim.db path before any workflow runs, and only when some
    // optimisation flag is set.
    if (needsOptimDB(cfParamMap))
    {
      String optDBPath = rootDir + "/" + runNo + "/optim.db";
      optDBPath = FileUtils.adjustPath(optDBPath);
      OptParamsRepository.getInstance(optDBPath);
    }


    // pass the classifier parameters on to the processes
    if (cfParamMap.get("ai-opt-grid") != null)
      builder.addUserParamValue("ident-train-svm", "ai-opt-grid",
                                cfParamMap.get("ai-opt-grid"));

    if (cfParamMap.get("opt-grid") != null)
      builder.addUserParamValue("train-svm-ova", "opt-grid",
                                cfParamMap.get("opt-grid"));

    prepOptParams(cfParamMap, builder);

    if (cfParamMap.get("ac-use-cost-model") != null)
      builder.addUserParamValue("train-svm-ova", "use-cost-model",
                                cfParamMap.get("ac-use-cost-model"));

    // Options are tested bit by bit. Example: options 9 (0x01 + 0x08) turns on role-labeling
    // probability outputs and turns off identification probability outputs.
    if ((options & 0x01) > 0)
    {
      builder.addUserParamValue("train-svm-ova", "use-prob-outputs", "true");
      builder.addUserParamValue("label-roles", "use-prob-outputs", "true");
    }

    if ((options & 0x02) > 0)
    {
      builder.addUserParamValue("prep-svm-train-constituents", "use-pruning",
                                "true");
      builder.addUserParamValue("save-constituents", "use-pruning", "true");
    }

    // Option 0x2000 without 0x08 throws before any file is written. Example: 0x2000 alone fails,
    // while 0x2008 passes.
    if ((options & 0x08) > 0) // deactivate the identification probability outputs
    {
      builder.addUserParamValue("ident-train-svm", "use-prob-outputs", "false");
      builder.addUserParamValue("identify-train-args", "use-prob-outputs", "false");
      builder.addUserParamValue("identify-args", "use-prob-outputs", "false");
    }
    else if ((options & 0x2000) > 0) // SGMA
    {
      throw new Exception("Probabilistic outputs and SGMA don't go together!");
    }

    if ((options & 0x2000) > 0) // SGMA -- provide the seed
    {
      // The seed and maxNumSV values come straight from cfParamMap and may be null.
      builder.addUserParamValue("ident-prep-sgma", "seed", cfParamMap.get("seed"));
      builder.addUserParamValue("ident-prep-sgma", "max-num-sv", cfParamMap.get("maxNumSV"));
    }

    if ((options & 0x10) > 0)
      builder.addUserParamValue("ident-train-svm", "use-cost-model", "true");

    if ((options & 0x04) > 0)
    {
      builder.addUserParamValue("prep-svm-train-constituents", "use-NE", "true");
      builder.addUserParamValue("prep-svm-ova-train-data", "use-NE", "true");
      builder.addUserParamValue("save-constituents", "use-NE", "true");
      builder.addUserParamValue("label-roles", "use-NE", "true");
    }

    if ((options & 0x1000) > 0)
    {
      builder.addUserParamValue("save-constituents", "use-acronyms", "true");
    }

    if ((options & 0x40) > 0)
    {
      builder.addUserParamValue("identify-args", "labels-provided", "true");
    }

    if ((options & 0x4000) > 0)
    {
      builder.addUserParamValue("identify-args", "use-sgma", "true");
    }

    // The training chain is chosen by the first matching test in this order: action 0x08, 0x10,
    // 0x20, 0x40, 0x80, 0x400, then option 0x80, then option 0x2000, else the default chain.
    // Example: action 0x18 takes only the 0x08 branch.
    if ((action & 0x08) > 0)
    {
      builder.buildSRLTrainingWFConfigFile(new String[]{"prep-svm-train-constituents"});
    }
    else if ((action & 0x10) > 0)
    {
      // Option 0x80 adds the wsd preparation and training steps after their ova counterparts.
      if ( (options & 0x80) > 0 )
      {
        String[] actionNames = null;
        if ( (options & 0x2000) > 0 )  // SGMA
          actionNames = new String[]{
              "ident-prep-svm-data",
              "ident-train-svm",
              "ident-prep-sgma",
              "identify-train-args",
              "prep-svm-ova-train-data",
              "prep-wsd-svm-ova-train-data",
              "train-svm-ova",
              "train-wsd-svm-ova"};
        else
          actionNames = new String[]{
              "ident-prep-svm-data",
                  "ident-train-svm",
              "identify-train-args",
              "prep-svm-ova-train-data",
              "prep-wsd-svm-ova-train-data",
              "train-svm-ova",
              "train-wsd-svm-ova"};

        builder.buildSRLTrainingWFConfigFile(actionNames);
      }
      else
      {
        String[] actionNames = new String[]
            {"ident-prep-svm-data",
            "ident-train-svm",
            "identify-train-args",
            "prep-svm-ova-train-data",
            "train-svm-ova"};
        builder.buildSRLTrainingWFConfigFile(actionNames);

      }
    }
    else if ((action & 0x20) > 0)
    {
      // Builds the same chains as action 0x80; only 0x80 also triggers runTrainWF further down.
      if ( (options & 0x80) > 0 )
      {
        String[] actionNames =
            new String[]
            {"identify-train-args",
             "prep-svm-ova-train-data",
             "prep-wsd-svm-ova-train-data",
             "train-svm-ova",
             "train-wsd-svm-ova"};
        builder.buildSRLTrainingWFConfigFile(actionNames);
      }
      else
      {
        String[] actionNames =
            new String[]
            {"identify-train-args",
             "prep-svm-ova-train-data",
             "train-svm-ova"};
        builder.buildSRLTrainingWFConfigFile(actionNames);
      }
    }
    else if ((action & 0x40) > 0)
    {
      String[] actionNames = null;

      if ( (options & 0x2000) > 0 ) // SGMA
        actionNames = new String[]
                      {"prep-svm-train-constituents",
                      "ident-prep-svm-data",
                      "ident-train-svm",
                      "ident-prep-sgma"};
      else
        actionNames = new String[]
                      {"prep-svm-train-constituents",
                      "ident-prep-svm-data",
                      "ident-train-svm"};
      builder.buildSRLTrainingWFConfigFile(actionNames);

    }
    else if ((action & 0x80) > 0)
    {
      if ( (options & 0x80) > 0 )
      {
        String[] actionNames =
            new String[]
            {"identify-train-args",
             "prep-svm-ova-train-data",
             "prep-wsd-svm-ova-train-data",
             "train-svm-ova",
             "train-wsd-svm-ova"};
        builder.buildSRLTrainingWFConfigFile(actionNames);
      }
      else
      {
        String[] actionNames =
            new String[]
            {"identify-train-args",
             "prep-svm-ova-train-data",
             "train-svm-ova"};
        builder.buildSRLTrainingWFConfigFile(actionNames);
      }
    }
    else if ((action & 0x400) > 0)
    {
      // the WSD option must not be set here
      Assertion.assertTrue((options & 0x80) <= 0);

      // Option 0x80 is asserted off here, so this chain never gets the wsd steps.
      String[] actionNames = new String[]
                             {"prep-svm-ova-train-data",
                             "train-svm-ova"};
      builder.buildSRLTrainingWFConfigFile(actionNames);
    }
    else if ((options & 0x80) > 0)
    {
      String[] actionNames = null;
      if ( (options & 0x2000) > 0 ) // SGMA
        actionNames =
            new String[]
            {"prep-svm-train-constituents",
            "ident-prep-svm-data",
            "ident-train-svm",
            "ident-prep-sgma",
            "identify-train-args",
            "prep-svm-ova-train-data",
            "prep-wsd-svm-ova-train-data",
            "train-svm-ova",
            "train-wsd-svm-ova"};
      else
        actionNames =
            new String[]
            {"prep-svm-train-constituents",
            "ident-prep-svm-data",
            "ident-train-svm",
            "identify-train-args",
            "prep-svm-ova-train-data",
            "prep-wsd-svm-ova-train-data",
            "train-svm-ova",
            "train-wsd-svm-ova"};
      builder.buildSRLTrainingWFConfigFile(actionNames);
    }
    else if ((options & 0x2000) > 0) // SGMA
    {
      String[] actionNames =
          new String[]
          {"prep-svm-train-constituents",
          "ident-prep-svm-data",
          "ident-train-svm",
          "ident-prep-sgma",
          "identify-train-args",
          "prep-svm-ova-train-data",
          "train-svm-ova"};
     builder.buildSRLTrainingWFConfigFile(actionNames);
    }
    else
    {
      // The no-argument overload writes the six-step default chain.
      builder.buildSRLTrainingWFConfigFile();
    }

    // Must be set before the test config is built. It overwrites the value setTestingIndexFile
    // stored and stores null when testIndexFile is null.
    builder.addUserParamValue("label-roles", "gold-standard-file", testIndexFile);

    if ((options & 0x100) > 0)
    {
      builder.addUserParamValue("label-roles", "use-frame-classifiers", "true");
    }

    // The test chain is chosen by the first match among action 0x04 (cached role labeling only),
    // 0x100 (save and identify) and 0x200 (create data and label); otherwise the four-step default
    // is used.
    if ((action & 0x04) > 0)
    {
      builder.addUserParamValue("label-roles", "use-cache", "true");
      builder.buildSRLTestingWFConfigFile(
          new String[]{"label-roles"});
    }
    else if ((action & 0x100) > 0)
    {
      String[] actionNames = new String[]
          {"save-constituents", "identify-args"};
      builder.buildSRLTestingWFConfigFile(actionNames);
    }
    else if ((action & 0x200) > 0)
    {
      String[] actionNames = new String[]
          {"create-svm-test-data", "label-roles"};
      builder.buildSRLTestingWFConfigFile(actionNames);
    }
    else
    {
      // default testing configuration
      builder.buildSRLTestingWFConfigFile();
    }

    // Elapsed time covers only the workflow runs, not config generation.
    long start = System.currentTimeMillis();

    // Training runs for action 0x01, 0x400 or 0x80, and testing for 0x02 or 0x04; when both apply,
    // training runs first. Action 0x20 alone writes configs but runs nothing.
    if ((action & 0x01) > 0 || (action & 0x400) > 0 || (action & 0x80) > 0)
      builder.runTrainWF();

    if ((action & 0x02) > 0 || (action & 0x04) > 0)
      builder.runTestWF();

    long diff = System.currentTimeMillis() - start;
    _lm.info("Elapsed time (msecs): " + diff);
  }


  /**
   * With doTraining false, runs only the test workflow (action 2), using an empty cfParamMap, so
   * the feature sets fall back to their defaults. The finally block calls LogMultiplexer.exit even
   * when the run throws.
   */
  public static void main(String[] args) throws Exception
  {
    boolean doTraining = false;
    String runNo = "run2";
    Map<String,String> cfParamMap = new HashMap<String,String>(7);

    String classifierType = "svmlight";
    IClassifierFactory cf = new SVMClassifierFactory();
    try
    {
      if (doTraining)
      {
        // 1 + 16 = 0x11: option bits 0x01 and 0x10.
        int options = 1+16; // use probabilistic outputs and the cost model
        ProcessConfiguratorBuilder.trainAndTest(runNo, 1, true, options, cfParamMap,
                                                classifierType, cf, CharSetEncoding.LATIN1);
      }
      else
      {
        int options = 1 + 8; // probabilistic role labeling outputs only
        ProcessConfiguratorBuilder.trainAndTest(runNo, 2, true, options, cfParamMap,
                                  classifierType, cf, CharSetEncoding.LATIN1);
      }
    }
    finally
    {
      LogMultiplexer.exit();
    }
  }

}

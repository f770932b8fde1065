/*
 * A Groovy BuilderSupport that collects NER pipeline settings from builder nodes into four maps
 * and a pair of conversion paths. execute() first runs an optional index-XML-to-IOB conversion and
 * then CinergiProcessPipeline. Only the four-argument createNode does any work; the other
 * overloads return the node name, and the Map-only one delegates with a null value. A "conf" node
 * must come before "params" or "crfParams", because it loads the default parameters, and those
 * nodes only overwrite keys already present. Option nodes likewise only change keys that the
 * constructor seeded, and unknown keys are ignored without any message.
 */
package dorvefen.util.cinergi.ner;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.tools.IOBIndexXMLConversionManager;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.NERBuilderUtils;

import groovy.util.BuilderSupport;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NERBuilder extends BuilderSupport
{
  /**
   * Seeded by the conf node from the default parameter file; params nodes only replace existing
   * entries.
   */
  protected Map<String, String> paramMap = new HashMap<String, String>(11);
  protected Map<String, Boolean> optionMap = new HashMap<String, Boolean>(11);
  protected Map<String, String> crfParamMap = new HashMap<String, String>(11);
  protected Map<String, Boolean> crfOptionMap = new HashMap<String, Boolean>(11);
  protected String workDir;
  protected String inXmlFile, outIobFile;
  /**
   * Resolved once, when the class is initialised, by passing the ${home} template through
   * FileUtils.adjustPath.
   */
  public final static String defaultParFile = FileUtils.adjustPath("${home}/dev/java/dorvefen/conf/cinergi_default.xml");

  /**
   * Every option key that an options or crfOptions node may set must be seeded here, because keys
   * not already in the maps are ignored.
   */
  public NERBuilder() {
    optionMap.put("fixTokenizerBugs", false);
    optionMap.put("stripIOBTags", false);
    optionMap.put("prepIOBWithPOSTag", true);
    optionMap.put("prepNPChunkTrainFile", false);
    optionMap.put("doNPChunking", false);
    optionMap.put("addNPCInfo2IOBPOSFile", false);
    optionMap.put("trainCRFNER", false);
    optionMap.put("tagWithCRFNER", false);
    optionMap.put("prepNERTagResults", false);
    crfOptionMap.put("useNPChunking", false);
    crfOptionMap.put("doWordClass", true);
    crfOptionMap.put("usePOSTags", true);
    crfOptionMap.put("useKeywordLookup", true);
  }

  /**
   * The test preset runs after the training one, so it adds tagging and result preparation on top
   * of the full training stage list.
   */
  void prepTrainTestOptions()
  {
    prepTrainOptions();
    prepTestOptions();
  }

  /**
   * tagWithCRFNER and prepNERTagResults keep their current values, so train mode alone does not
   * switch on tagging.
   */
  void prepTrainOptions() {
    optionMap.put("fixTokenizerBugs", false);
    optionMap.put("stripIOBTags", true);
    optionMap.put("prepIOBWithPOSTag", true);
    optionMap.put("prepNPChunkTrainFile", true);
    optionMap.put("doNPChunking", false);
    optionMap.put("addNPCInfo2IOBPOSFile", true);
    optionMap.put("trainCRFNER", true);
  }

  void prepTestOptions() {
    optionMap.put("tagWithCRFNER", true);
    optionMap.put("prepNERTagResults", true);
    optionMap.put("addNPCInfo2IOBPOSFile", true);
  }

  /**
   * {@inheritDoc}
   */
  protected void setParent(final Object parent, final Object child)
  {
    // ignored
  }

  /**
   * {@inheritDoc}
   */
  protected Object createNode(final Object name)
  {
    // Node objects are just their names; setParent ignores them, so nodes carry no tree structure.
    return name;
  }

  /**
   * {@inheritDoc}
   */
  protected Object createNode(final Object name, final Object value)
  {
    return name;
  }

  /**
   * {@inheritDoc}
   */
  protected Object createNode(final Object name, final Map attributes)
  {
    createNode(name, attributes, null);
    return name;
  }

  /**
   * {@inheritDoc} Handles the nodes "conf", "params", "crfParams", "crfOptions", "options" and "convert".
   */
  protected Object createNode(final Object name, final Map attributes, final Object value)
  {
    // workDir is kept in a field, so a later conf node without that attribute reuses the earlier
    // value.
    if(name.toString().equals("conf")) {
      String type=null;
      for(Iterator<?> iter = attributes.entrySet().iterator();iter.hasNext();){
        final Map.Entry entry = (Map.Entry) iter.next();
        final String key = entry.getKey().toString();
        final String val = entry.getValue().toString();
        if(key.equals("type")) type=val;
        else if(key.equals("workDir")) workDir = val;
      }
      Assertion.assertNotNull( workDir,"workDir");
      File wd = new File(workDir);
      if(!wd.isDirectory()) {
        // mkdirs creates any missing parent directories; a false result stops the build with a
        // RuntimeException.
        boolean ok=wd.mkdirs();
        if(!ok) throw new RuntimeException("Cannot create work directory:"+workDir);
      }
      try {
        // A failure here stops the build, so later params nodes never run against empty
        // paramMap and crfParamMap.
        NERBuilderUtils.initializeFromDefaults(defaultParFile, workDir,paramMap, crfParamMap);//throws Exception
      } catch(Exception x) {
        throw new RuntimeException("Cannot load default parameters from:"+defaultParFile, x);
      }
    }
    else if(name.toString().equals("params")) {
      for(Iterator<?> iter = attributes.entrySet().iterator();iter.hasNext();){
        final Map.Entry entry = (Map.Entry) iter.next();
        final String key = entry.getKey().toString();
        final String val = entry.getValue().toString();
        // Keys that have no default in paramMap are skipped without any message; existing ones are
        // updated through NERBuilderUtils.setValue with the old value.
        String oldValue = paramMap.get(key);
        if(oldValue!=null){
          NERBuilderUtils.setValue(paramMap,key,oldValue,val);
          System.out.println("setting '"+key+"' to "+paramMap.get(key));
        }
      }
    }
    else if(name.toString().equals("crfParams")) {
      for(Iterator<?> iter = attributes.entrySet().iterator();iter.hasNext();){
        final Map.Entry entry = (Map.Entry) iter.next();
        final String key = entry.getKey().toString();
        final String val = entry.getValue().toString();
        String oldValue = crfParamMap.get(key);
        if(oldValue!=null){
          NERBuilderUtils.setValue(crfParamMap,key,oldValue,val);
          System.out.println("setting '"+key+"' to "+crfParamMap.get(key));
        }
      }
    }
    else if(name.toString().equals("crfOptions")) {
      for(Iterator<?> iter = attributes.entrySet().iterator();iter.hasNext();){
        final Map.Entry entry = (Map.Entry) iter.next();
        final String key = entry.getKey().toString();
        // Boolean.valueOf gives true only for "true" in any letter case; any other text turns the
        // option off.
        final Boolean val = Boolean.valueOf(entry.getValue().toString());
        Boolean oldValue = crfOptionMap.get(key);
        if(oldValue!=null){
          crfOptionMap.put(key,val);
          System.out.println("setting '"+key+"' to "+val);
        }
      }
    }
    else if(name.toString().equals("options")) {
      String mode=null;
      for(Iterator<?> iter = attributes.entrySet().iterator();iter.hasNext();){
        final Map.Entry entry = (Map.Entry) iter.next();
        final String key = entry.getKey().toString();
        if(key.equals("mode")){
          mode = entry.getValue().toString();
        } else {
          final Boolean val = Boolean.valueOf(entry.getValue().toString());
          Boolean oldValue = optionMap.get(key);
          if(oldValue!=null){
            optionMap.put(key,val);
            System.out.println("setting '"+key+"' to "+val);
          }
        }
      }
      // Presets run after the explicit attributes, so they override them: "stripIOBTags" set to
      // "false" together with mode "train" ends up true. A mode other than train, train-test or
      // test is only printed.
      if(mode!=null){
        System.out.println("mode:"+mode);
        if(mode.equals("train")) prepTrainOptions();
        else if(mode.equals("train-test")) prepTrainTestOptions();
        else if(mode.equals("test")) prepTestOptions();
      }
    }
    else if(name.toString().equals("convert")) {
      // The attribute values are cast to String, and the source file must already exist when the
      // node is created.
      String fromFile = (String)attributes.get("from");
      String toFile = (String)attributes.get("to");
      Assertion.assertNotNull(fromFile, "from");
      Assertion.assertNotNull(toFile, "to");
      Assertion.assertTrue(new File(fromFile).isFile());
      this.inXmlFile = fromFile;
      this.outIobFile = toFile;
    }
    return null;
  }

  public void execute() throws Exception
  {
    // Conversion runs only when a convert node supplied both paths, and it runs before the
    // pipeline, which can then read the IOB file it writes.
    if(inXmlFile!=null && outIobFile!=null) {
      final IOBIndexXMLConversionManager man = new IOBIndexXMLConversionManager(inXmlFile,outIobFile, CharSetEncoding.UTF8);
      man.createIOBFileFromIndex(true);
    }
    CinergiProcessPipeline pp = new CinergiProcessPipeline(paramMap,optionMap,crfParamMap,crfOptionMap, CharSetEncoding.UTF8);
    pp.doProcessing();
  }

  /**
   * createNode is called directly in builder-script order; conf must precede params so that the
   * defaults exist before they are overridden, while convert can come first because it only
   * records paths.
   */
  public static void train1(final String dataDir) throws Exception{
    NERBuilder builder = new NERBuilder();
    Map<String, String> confMap = new HashMap<String, String>(7);
    Map<String, String> paramMap = new HashMap<String, String>(7);
    Map<String, String> optionsMap = new HashMap<String, String>(7);
    Map<String, String> convertMap = new HashMap<String, String>(7);

    confMap.put( "workDir", "/var/jdoe/cinergi/ner/run1" );

    // These entries only take effect if the default parameter file defines the keys indexXmlFile
    // and iobFile.
    paramMap.put("indexXmlFile", dataDir+"/cinergi_train_idx_pt_train.xml");
    paramMap.put("iobFile", "/var/jdoe/cinergi/ner/run1/cinergi_train.iob");
    optionsMap.put("stripIOBTags", "true");
    optionsMap.put("mode", "train-test");
    convertMap.put("from",dataDir+"/cinergi_train_idx_pt_train.xml");
    convertMap.put("to","/var/jdoe/cinergi/ner/run1/cinergi_train.iob");
    builder.createNode("convert", convertMap);
    builder.createNode("conf", confMap);
    builder.createNode("params", paramMap);
    builder.createNode("options", optionsMap);
    builder.execute();
  }

  /**
   * Same node sequence as train1, but in test mode and with a fixed index file under /tmp.
   */
  public static void test1() throws Exception{
    NERBuilder builder = new NERBuilder();
    Map<String, String> confMap = new HashMap<String, String>(7);
    Map<String, String> paramMap = new HashMap<String, String>(7);
    Map<String, String> optionsMap = new HashMap<String, String>(7);
    Map<String, String> convertMap = new HashMap<String, String>(7);

    confMap.put( "workDir", "/var/jdoe/cinergi/ner/run1" );

    paramMap.put("indexXmlFile", "/tmp/cinergi_train_idx_pt_test.xml");
    paramMap.put("iobFile", "/var/jdoe/cinergi/ner/run1/cinergi_train.iob");
    optionsMap.put("stripIOBTags", "true");
    optionsMap.put("mode", "test");
    convertMap.put("from","/tmp/cinergi_train_idx_pt_test.xml");
    convertMap.put("to","/var/jdoe/cinergi/ner/run1/cinergi_train.iob");
    builder.createNode("convert", convertMap);
    builder.createNode("conf", confMap);
    builder.createNode("params", paramMap);
    builder.createNode("options", optionsMap);
    builder.execute();
  }

  /**
   * Trains and tests on the data directory given here through train1.
   */
  public static void main(String [] args) throws Exception{
    NERBuilder.train1("/var/data/cinergi/ner/70_30_split");
  }

  /**
   * Same train-test setup as train1, with the index file path written out instead of built from a
   * directory argument.
   */
  private static void testIt() throws Exception{
    NERBuilder builder = new NERBuilder();
    Map<String, String> confMap = new HashMap<String, String>(7);
    Map<String, String> paramMap = new HashMap<String, String>(7);
    Map<String, String> optionsMap = new HashMap<String, String>(7);
    Map<String, String> convertMap = new HashMap<String, String>(7);
    confMap.put( "workDir", "/var/jdoe/cinergi/ner/run1" );
    paramMap.put("indexXmlFile", "/var/jdoe/cinergi/ner/cinergi_train_idx.xml");
    paramMap.put("iobFile", "/var/jdoe/cinergi/ner/run1/cinergi_train.iob");
    optionsMap.put("stripIOBTags", "true");
    optionsMap.put("mode", "train-test");
    convertMap.put("from","/var/jdoe/cinergi/ner/cinergi_train_idx.xml");
    convertMap.put("to","/var/jdoe/cinergi/ner/run1/cinergi_train.iob");
    builder.createNode("convert", convertMap);
    builder.createNode("conf", confMap);
    builder.createNode("params", paramMap);
    builder.createNode("options", optionsMap);
    builder.execute();
  }
}

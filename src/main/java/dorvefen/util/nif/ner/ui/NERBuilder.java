/*
 * Collects pipeline settings from builder-style nodes and then runs a NIFProcessPipeline with
 * them. The four-argument createNode reads each node's attribute map. A conf node loads defaults
 * for the chosen type into paramMap and crfParamMap. The params, crfParams, crfOptions and options
 * nodes change only keys already present, and a convert node records an XML input file and an IOB
 * output file. Because params and crfParams can only change existing keys, conf must come before
 * them or their values are silently dropped. execute is called last: it runs the conversion if one
 * was set up, then hands all four maps and the tagger choice to the pipeline.
 */
package dorvefen.util.nif.ner.ui;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.tools.IOBIndexXMLConversionManager;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.NERBuilderUtils;

import groovy.util.BuilderSupport;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Builder class to drive the NER pipeline.
 * An instance of NERBuilder is first created and then 
 * each "createNode" method is called for each node encountered in the 
 * builder script. Lastly execute is called to drive the NER pipeline.
 *  
 */
public class NERBuilder extends BuilderSupport {
    /**
     * Pipeline parameters, filled from the default parameter file by a conf node; a params node
     * can only replace values for keys already here.
     */
    protected Map<String, String> paramMap = new HashMap<String, String>(11);
    /**
     * Pipeline step switches; the constructor fixes the set of keys, and an options node ignores
     * any key it did not put here.
     */
    protected Map<String, Boolean> optionMap = new HashMap<String, Boolean>(11);
    /**
     * CRF parameters, loaded from the same default file as paramMap when a conf node is handled.
     */
    protected Map<String, String> crfParamMap = new HashMap<String, String>(11);
    /**
     * CRF feature switches; the constructor sets the keys, and a conf node of type antibody or
     * resource turns on one lookup.
     */
    protected Map<String, Boolean> crfOptionMap = new HashMap<String, Boolean>(11);
    /**
     * Set by a conf node and passed to initializeFromDefaults; a later conf node without workDir
     * keeps the earlier value.
     */
    protected String workDir;
    /**
     * Both this and outIobFile are set by a convert node; execute runs the XML-to-IOB conversion
     * only when both are non-null.
     */
    protected String inXmlFile;
    protected String outIobFile;
    /**
     * Holds only tagger1 or tagger2; execute maps these to 1 and 2.
     */
    protected String taggerType = "tagger1";
    
    /**
     * Default parameter file for the antibody type; all three paths are resolved once, when the
     * class loads.
     */
    public final static String defaultParFile = FileUtils.adjustPath(
            "${home}/dev/java/dorvefen/conf/nif_default.xml");
   
    /**
     * Default parameter file for any type other than antibody or resource.
     */
    public final static String otherParFile = FileUtils.adjustPath(
            "${home}/dev/java/dorvefen/conf/nif_others_default.xml");
    public final static String resourceParFile = FileUtils.adjustPath(
            "${home}/dev/java/dorvefen/conf/nif_resource_default.xml");
    /**
     * Matched case-sensitively against the conf node's type attribute, so Antibody falls back to
     * otherParFile.
     */
    public final static String ANTIBODY = "antibody";
    public final static String RESOURCE = "resource";
    
    /**
     * Starting values: prepIOBWithPOSTag is the only pipeline step switched on, and doWordClass
     * and usePOSTags are the only CRF features switched on; a mode in an options node changes
     * these later.
     */
    public NERBuilder() {
        // default options
        optionMap.put("fixTokenizerBugs", Boolean.FALSE);
        optionMap.put("stripIOBTags", Boolean.FALSE);
        optionMap.put("prepIOBWithPOSTag", Boolean.TRUE);
        optionMap.put("prepNPChunkTrainFile", Boolean.FALSE);
        optionMap.put("doNPChunking", Boolean.FALSE);
         optionMap.put("addNPCInfo2IOBPOSFile", Boolean.FALSE);
        optionMap.put("trainCRFNER", Boolean.FALSE);
        optionMap.put("tagWithCRFNER", Boolean.FALSE);
        optionMap.put("prepNERTagResults", Boolean.FALSE);
        crfOptionMap.put("useNPChunking", Boolean.FALSE);
        crfOptionMap.put("doWordClass", Boolean.TRUE);
        crfOptionMap.put("usePOSTags", Boolean.TRUE);
        crfOptionMap.put("useAntibodyLookup", Boolean.FALSE);
        crfOptionMap.put("useResourceLookup", Boolean.FALSE);
    }

    /**
     * Applies the training presets and then adds the test flags on top, leaving trainCRFNER and
     * the other training flags set.
     */
    void prepTrainTestOptions() {
        prepTrainOptions();
        prepTestOptions();
    }
    /**
     * Turns on stripIOBTags, prepIOBWithPOSTag, prepNPChunkTrainFile, addNPCInfo2IOBPOSFile and
     * trainCRFNER and forces fixTokenizerBugs and doNPChunking off; tagWithCRFNER and
     * prepNERTagResults keep whatever value they had.
     */
    void prepTrainOptions() {
        optionMap.put("fixTokenizerBugs", Boolean.FALSE);
         
        optionMap.put("stripIOBTags", Boolean.TRUE);
        optionMap.put("prepIOBWithPOSTag", Boolean.TRUE);
        optionMap.put("prepNPChunkTrainFile", Boolean.TRUE);
        optionMap.put("doNPChunking", Boolean.FALSE);
         optionMap.put("addNPCInfo2IOBPOSFile", Boolean.TRUE);
        optionMap.put("trainCRFNER", Boolean.TRUE);        
    }
    /**
     * Sets only these four flags and leaves every other flag as it was, so prepIOBWithPOSTag keeps
     * its constructor value of true unless an options node changed it.
     */
    void prepTestOptions() {
        optionMap.put("stripIOBTags", Boolean.TRUE);
        optionMap.put("addNPCInfo2IOBPOSFile", Boolean.TRUE);
        optionMap.put("tagWithCRFNER", Boolean.TRUE);
        optionMap.put("prepNERTagResults", Boolean.TRUE);        
    }
    
    /* (non-Javadoc)
     * @see groovy.util.BuilderSupport#createNode(java.lang.Object)
     */
    @Override
    protected Object createNode(Object name) {
        
        
        // A node without attributes carries no settings; its name is returned and nothing is
        // stored.
        return name;
    }

    /* (non-Javadoc)
     * @see groovy.util.BuilderSupport#createNode(java.lang.Object, 
     * java.lang.Object)
     */
    @Override
    protected Object createNode(Object name, Object value) {
        
        // The same holds for a node with only a value: the value is ignored.
        return name;
    }

    /* (non-Javadoc)
     * @see groovy.util.BuilderSupport#createNode(java.lang.Object, java.util.Map)
     */
    @SuppressWarnings("rawtypes")
    @Override
    protected Object createNode(Object name, Map attributes) {
        
        // Nodes that have only attributes go to the four-argument form; its null result is
        // discarded so that the name is still returned to the builder.
        createNode(name, attributes, null);
        return name;
    }
    
    /* (non-Javadoc)
     * @see groovy.util.BuilderSupport#createNode(java.lang.Object,
     *  java.util.Map, java.lang.Object)
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    protected Object createNode(Object name, Map attributes, Object value) {
        // Node names are compared case-sensitively; an unknown name matches no branch and has no
        // effect.
        if (name.toString().equals("conf")) {
            String type = null;
            
            // The order of the attributes does not matter here, because the defaults are loaded
            // only after the loop has read type, workDir and tagger.
            for (Object o : attributes.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                
                String key = entry.getKey().toString();
                String val = entry.getValue().toString();
                if (key.equals("type")) 
                    type = val;
                 else if (key.equals("workDir")) 
                    workDir = val;
                 else if (key.equals("tagger")) {
                    // Any value other than tagger2, in any letter case, selects tagger1; for
                    // example, TAGGER2 gives tagger2 and tagger3 gives tagger1.
                    taggerType = val.equalsIgnoreCase("tagger2") ? "tagger2" : "tagger1";
                }
                
                
            }
            // workDir may come from an earlier conf node, but type must be given on this one
            // because the local starts as null.
            Assertion.assertNotNull(workDir, "workDir");
            Assertion.assertNotNull(type, "type");
            
            // The work directory and its parents are created before the defaults are loaded; if
            // creation fails, the builder stops.
            File wd = new File(workDir);
            if (!wd.isDirectory()) {
                boolean ok = wd.mkdirs();
                if (!ok)
                    throw new RuntimeException("Cannot create work directory:"
                            + workDir);
            }
            
            // A failure while loading defaults stops the builder, so the pipeline never runs
            // with paramMap and crfParamMap partly or entirely unfilled.
            try {
            
            // The type chooses the default file and, for antibody or resource, switches on the
            // matching CRF lookup; the other lookup flag is left as it was.
            if (type.equals(ANTIBODY)) {
                NERBuilderUtils.initializeFromDefaults(defaultParFile, workDir, paramMap, crfParamMap);                
                crfOptionMap.put("useAntibodyLookup", Boolean.TRUE);                
            } else if (type.equals(RESOURCE)) {
                NERBuilderUtils.initializeFromDefaults(resourceParFile, workDir, paramMap, crfParamMap);                
                crfOptionMap.put("useResourceLookup", Boolean.TRUE);                
            } else {
                NERBuilderUtils.initializeFromDefaults(otherParFile, workDir, paramMap, crfParamMap);
            }
            } catch(Exception x) {
                throw new RuntimeException("Cannot load defaults for type:" + type, x);
            }
        } else if (name.toString().equals("params")) {
            for(Object o : attributes.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                String key = entry.getKey().toString();
                String val = entry.getValue().toString();
                
                // Keys absent from paramMap are skipped without a message, so a params node placed
                // before conf, or a misspelled key, changes nothing. The old value is passed along
                // with the new one, and the map's value after the call is what gets printed.
                String oldValue = paramMap.get(key);
                if (oldValue != null) {             
                    NERBuilderUtils.setValue(paramMap, key, oldValue, val);
                    System.out.println("setting '" + key + "' to " + paramMap.get(key));
                }
            }
        } else if (name.toString().equals("crfParams")) {
            for(Object o : attributes.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                String key = entry.getKey().toString();
                String val = entry.getValue().toString();
                // Same rule as params: only keys that the defaults already put into crfParamMap
                // can be changed.
                String oldValue = crfParamMap.get(key);
                if (oldValue != null) {                        
                    NERBuilderUtils.setValue(crfParamMap, key, oldValue, val);
                    System.out.println("setting '" + key + "' to " + crfParamMap.get(key));
                }
            }
        } else if (name.toString().equals("crfOptions")) {
            for(Object o : attributes.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                String key = entry.getKey().toString();
                // Boolean.valueOf gives true only for the text true, in any case; yes, 1 or on all
                // become false.
                Boolean val = Boolean.valueOf(entry.getValue().toString());
                Boolean oldValue = crfOptionMap.get(key);
                if (oldValue != null) {  
                    crfOptionMap.put(key, val);
                    System.out.println("setting '" + key + "' to " + val);
                }
            }
        } else if (name.toString().equals("options")) {
            // mode is held back until all other attributes have been read, so its presets win
            // whatever the map order. For example, stripIOBTags=false together with mode=test ends
            // with stripIOBTags true.
            String mode = null;
            for(Object o : attributes.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                String key = entry.getKey().toString();
                if (key.equals("mode")) {
                    mode = entry.getValue().toString();    
                    continue;
                }
                Boolean val = Boolean.valueOf(entry.getValue().toString());
                Boolean oldValue = optionMap.get(key);
                if (oldValue != null) {
                    optionMap.put(key, val);
                    System.out.println("setting '" + key + "' to " + val);
                }
            }
            if (mode != null) {
                System.out.println("mode:" + mode);
                // An unrecognised mode is printed but changes no flags.
                if (mode.equals("train")) 
                    prepTrainOptions();                    
                 else if (mode.equals("train-test")) 
                    prepTrainTestOptions();
                 else if (mode.equals("test")) 
                    prepTestOptions();
            }
        } else if (name.toString().equals("convert")) {
            // Both attributes are cast to String, so a value of any other type fails with a
            // ClassCastException.
            String fromFile  = (String) attributes.get("from");
            String toFile  = (String) attributes.get("to");
            
            Assertion.assertNotNull(fromFile, "from");
            Assertion.assertNotNull(toFile, "to");
            
            // The source must already exist as a regular file; the target is only recorded.
            Assertion.assertTrue(new File(fromFile).isFile());
            
            inXmlFile = fromFile;
            outIobFile = toFile;
        }
        
        return null;
    }

    /* (non-Javadoc)
     * @see groovy.util.BuilderSupport#setParent(java.lang.Object, java.lang.Object)
     */
    @Override
    protected void setParent(Object parent, Object child) {
       // NOP

    }

    /**
     * Must run after a conf node, because the pipeline receives paramMap and crfParamMap as they
     * were filled by then. The conversion, if set up, finishes before the pipeline starts.
     */
    public void execute() throws Exception {
        if (inXmlFile != null && outIobFile != null) {
            IOBIndexXMLConversionManager man = new IOBIndexXMLConversionManager(
                    inXmlFile, outIobFile, CharSetEncoding.UTF8);
            man.createIOBFileFromIndex(true);
        }
        System.out.println("Using tagger type:" + taggerType);
        
        // propertiesMap is passed as null; tagger1 becomes 1 and anything else becomes 2, which
        // can only be tagger2 given the values taggerType can hold.
        NIFProcessPipeline pp = new NIFProcessPipeline(paramMap, optionMap
        		, crfParamMap, crfOptionMap, null/*propertiesMap*/, CharSetEncoding.UTF8,
                taggerType.equals("tagger1") ?1 : 2
                );
        pp.doProcessing();
    }
 
    /**
     * Applies conf, params and options in the order they must run, conf first so that params finds
     * its keys; no crfParams, crfOptions or convert node is applied.
     */
    public void setup(Map<String, String> confMap,
            Map<String, String> paramMap, Map<String, String> optionsMap) 
    {
        createNode("conf", confMap);
        createNode("params", paramMap);
        createNode("options", optionsMap);
    }
    
    /**
     * Sample run: a resource-type setup with test mode and no convert node, so execute goes
     * straight to the pipeline.
     */
    public static void main(String[] args) throws Exception {
        NERBuilder builder = new NERBuilder();
        Map<String, String> confMap = new HashMap<String, String>(7);
        Map<String, String> paramMap = new HashMap<String, String>(7);
        Map<String, String> optionsMap = new HashMap<String, String>(7);
        confMap.put("workDir", "/home/jdoe/ner_nif/run200");
        confMap.put("type", "resource");
        paramMap.put("indexXmlFile", "/tmp/elsevier_train_resources_combined_fixed.xml");
        paramMap.put("iobFile", "/home/jdoe/ner_nif/run200/elsevier_train.iob");
        optionsMap.put("stripIOBTags", "true");
        optionsMap.put("mode", "test");        
        // Same call order as setup, which this could have called instead.
        builder.createNode("conf", confMap);
        builder.createNode("params", paramMap);
        
        builder.createNode("options", optionsMap);
        
        
        builder.execute();
        
    }
}

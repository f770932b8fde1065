/*
 * Holds the settings of one pipeline run: flags, feature-set names, and the paths of the files
 * that each stage reads or writes under a model work directory. The profile constructor fills most
 * paths by reflection. It joins workDir with each DEFAULT_ constant and passes the result to the
 * bean setter that introspection finds for that property. sanityCheck can then verify those
 * directories and classifier files, and getPC4ArgIdent packs the argument-identification settings
 * into a ProcessConfigurator. The descriptor map is transient and is rebuilt by readObject after
 * deserialization.
 */
package dorvefen.nlp.sp.pbsrl;

import dorvefen.nlp.common.classification.IClassifierFactory;
import dorvefen.nlp.common.classification.svm.SVMClassifierFactory;
import dorvefen.nlp.common.pipeline.ProcessConfigurator;
import dorvefen.util.Assertion;
import dorvefen.util.ConfigUtils;
import dorvefen.util.FileUtils;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Every non-transient field, including classifierFactory and the two name sets, is part of the
 * serialized form.
 */
public class Config implements Serializable {

    /**
     * Builds a bare configuration: it stores the three arguments and creates workDir with its
     * classifier and work subdirectories. It sets no defaults and leaves requiredSet and noPathSet
     * empty, so every path property stays null until it is set. mkdir creates one level only and
     * returns false on failure, so a missing parent of workDir leaves all three directories
     * uncreated and raises no error here.
     */
    public Config(String workDir_, 
            String classifierType_,
            IClassifierFactory cf) throws Exception {
        workDir = workDir_;
        classifierType = classifierType_;
        classifierFactory = cf;

        File file = new File(workDir);
        if (!file.exists()) file.mkdir();
        file = new File(workDir, "classifier");
        if (!file.exists()) file.mkdir();
        file = new File(workDir, "work");
        if (!file.exists()) file.mkdir();

        // Maps each bean property name, such as svmModelDir, to its descriptor; getPdMap hands out
        // this map.
        BeanInfo bi = Introspector.getBeanInfo(Config.class);
        for (PropertyDescriptor pd : bi.getPropertyDescriptors())
            pdMap.put(pd.getName(), pd);
    }
    
    /*
     *  Create a Config instance from model-specific ConfigProfile instance.
     */
    public Config(ConfigProfile profile) throws Exception {
        // This constructor always uses the svmlight type with an SVM classifier factory; only the
        // work directory and the predicates file come from the profile.
        classifierType = "svmlight";
        classifierFactory = new SVMClassifierFactory();
        
        // The SVM info path goes through FileUtils.adjustPath, and unlike the DEFAULT_ paths it is
        // not joined with workDir.
        svmSRLInfoXMLFile = FileUtils.adjustPath(svmSRLInfoXMLFile);
        
        workDir = profile.getWorkDir();
        // Replaces the field's initial path with whatever the profile holds, null included.
        allowedPredicatesFile = profile.getAllowedPredicatesFile();

        // Same directory setup as the other constructor; a failed mkdir throws nothing, so the
        // directories may still be absent afterwards.
        File file = new File(workDir);
        if (!file.exists()) file.mkdir();
        file = new File(workDir, "classifier");
        if (!file.exists()) file.mkdir();
        file = new File(workDir, "work");
        if (!file.exists()) file.mkdir();

        // inputIndexFile has no DEFAULT_ constant, so it is only recorded as required here; this
        // class only exposes the set through getRequiredSet.
        String []rfArr = {
                "inputIndexFile",
                };
        for (String s : rfArr) requiredSet.add(s);

        // Must be built before the DEFAULT_ loop below, which finds every setter through this map.
        BeanInfo bi = Introspector.getBeanInfo(Config.class);
        for (PropertyDescriptor pd : bi.getPropertyDescriptors())
            pdMap.put(pd.getName(), pd);

        @SuppressWarnings("unchecked")
		Class clazz = Config.class;
        // Names in this set take their default as a plain value instead of a path, and they must
        // be added before the loop reads the set; for example, featureSetName becomes "EXTENDED",
        // not workDir + "/EXTENDED".
        noPathSet.add("featureSetName");
        noPathSet.add("identFeatureSetName");

        Field []fields = clazz.getDeclaredFields();
        for (Field f : fields) {
            // Each DEFAULT_x constant sets property x through its setter. With workDir "/m",
            // DEFAULT_svmModelDir "svm" gives "/m/svm", and DEFAULT_identSvmModelFile gives
            // "/m/svm/ident_training.mdl". The assertions fail when a constant has no matching
            // writable property. Constants whose property is neither boolean nor String are
            // skipped silently. The constants are static, so f.get(this) ignores the instance.
            if (f.getName().startsWith("DEFAULT_")) {
                String name = f.getName().substring("DEFAULT_".length());
                PropertyDescriptor pd = pdMap.get(name);
                Assertion.assertNotNull(pd);
                Method m = pd.getWriteMethod();
                Assertion.assertNotNull(m);
                if (pd.getPropertyType() == boolean.class) {
                    m.invoke(this, f.get(this));
                } else if (pd.getPropertyType() == String.class) {
                    if (noPathSet.contains(name)) {
                        m.invoke(this, f.get(this));
                    } else {
                        String s = (String)f.get(this);
                        s = workDir + "/" + s;
                        m.invoke(this, s);
                    }
                }
            }
        }
        
        // Prints each remaining declared field with its value to standard output, including
        // noPathSet, requiredSet and still-null paths such as acrExpansionFile.
        for (Field f : fields) {
            if (!f.getName().startsWith("DEFAULT_") &&
                    !f.getName().equals("pdMap") &&
                    !f.getName().equals("serialVersionUID")) {
                System.out.println(f.getName() + " : " + f.get(this));
            }
        }
    }
    
    
    // check for file and dir existence
    public void sanityCheck() throws Exception {
        @SuppressWarnings("unchecked")
        Class clazz = Config.class;
        // Visits every declared String field except the DEFAULT_ constants and skips null values,
        // so unset paths pass. Names ending in Dir (workDir, svmModelDir) must be existing
        // directories. Other values are checked as files only when they contain "classifier/".
        // spoiMapFile is checked only if useNE is set, and identSpoiMapFile only if useAINE is
        // set. With useNE false, a spoiMapFile of "/m/classifier/spoi_map.xml" is skipped, while
        // an svmTestFile of "/m/classifier/test.dat" must exist.
        Field[] fields = clazz.getDeclaredFields();
        for (Field f : fields) {
            String fieldName = f.getName();
            if (!fieldName.startsWith("DEFAULT_") && f.getType() == String.class) {
                String val = (String)f.get(this);
                if (val != null) {
                    if (fieldName.endsWith("Dir")) {
                        ConfigUtils.ensureDirExists(val, fieldName);
                    } else if (val.indexOf("classifier/") != -1) {
                        if (fieldName.equals("spoiMapFile") && useNE)
                            ConfigUtils.ensureFileExists(val, fieldName);
                        else if (fieldName.equals("identSpoiMapFile") &&
                                useAINE)
                            ConfigUtils.ensureFileExists(val, fieldName);
                        else if (fieldName.equals("spoiMapFile") ||
                                fieldName.equals("identSpoiMapFile") )
                            ;
                        else 
                            ConfigUtils.ensureFileExists(val, fieldName);
                    }
                }
            }
        }
    }

    public String getWorkDir() {
        return workDir;
    }
    public void setWorkDir(String workDir) {
        this.workDir = workDir;
    }
    public boolean isUseNE() {
        return useNE;
    }
    /**
     * The is-getter and this setter form the boolean property useNE, which DEFAULT_useNE targets;
     * the other flags pair up the same way.
     */
    public void setUseNE(boolean useNE) {
        this.useNE = useNE;
    }
    public boolean isUseAINE() {
        return useAINE;
    }
    public void setUseAINE(boolean useAINE) {
        this.useAINE = useAINE;
    }
    public boolean isUsePruning() {
        return usePruning;
    }
    public void setUsePruning(boolean usePruning) {
        this.usePruning = usePruning;
    }
    public boolean isUseAcronyms() {
        return useAcronyms;
    }
    public void setUseAcronyms(boolean useAcronyms) {
        this.useAcronyms = useAcronyms;
    }
    public boolean isUseProbOutputs() {
        return useProbOutputs;
    }
    public void setUseProbOutputs(boolean useProbOutputs) {
        this.useProbOutputs = useProbOutputs;
    }
    public String getFeatureSetName() {
        return featureSetName;
    }
    public void setFeatureSetName(String featureSetName) {
        this.featureSetName = featureSetName;
    }
    public String getIdentFeatureSetName() {
        return identFeatureSetName;
    }
    public void setIdentFeatureSetName(String identFeatureSetName) {
        this.identFeatureSetName = identFeatureSetName;
    }
    public String getSvmSRLInfoXMLFile() {
        return svmSRLInfoXMLFile;
    }
    public void setSvmSRLInfoXMLFile(String svmSRLInfoXMLFile) {
        this.svmSRLInfoXMLFile = svmSRLInfoXMLFile;
    }
    public String getInputIndexFile() {
        return inputIndexFile;
    }
    public void setInputIndexFile(String inputIndexFile) {
        this.inputIndexFile = inputIndexFile;
    }
    public String getConstituentsSerFile() {
        return constituentsSerFile;
    }
    public void setConstituentsSerFile(String constituentsSerFile) {
        this.constituentsSerFile = constituentsSerFile;
    }
    public String getAllowedPredicatesFile() {
        return allowedPredicatesFile;
    }
    public void setAllowedPredicatesFile(String allowedPredicatesFile) {
        this.allowedPredicatesFile = allowedPredicatesFile;
    }
    public String getIdentSpoiMapFile() {
        return identSpoiMapFile;
    }
    public void setIdentSpoiMapFile(String identSpoiMapFile) {
        this.identSpoiMapFile = identSpoiMapFile;
    }
    public String getIdentSvmFile() {
        return identSvmFile;
    }
    public void setIdentSvmFile(String identSvmFile) {
        this.identSvmFile = identSvmFile;
    }
    public String getIdentFeatureIndicesFile() {
        return identFeatureIndicesFile;
    }
    public void setIdentFeatureIndicesFile(String identFeatureIndicesFile) {
        this.identFeatureIndicesFile = identFeatureIndicesFile;
    }
    public String getIdentDi2XmlMapFile() {
        return identDi2XmlMapFile;
    }
    public void setIdentDi2XmlMapFile(String identDi2XmlMapFile) {
        this.identDi2XmlMapFile = identDi2XmlMapFile;
    }
    public String getIdentSvmModelFile() {
        return identSvmModelFile;
    }
    public void setIdentSvmModelFile(String identSvmModelFile) {
        this.identSvmModelFile = identSvmModelFile;
    }
    public String getSpoiMapFile() {
        return spoiMapFile;
    }
    public void setSpoiMapFile(String spoiMapFile) {
        this.spoiMapFile = spoiMapFile;
    }
    public String getFeatureIndicesFile() {
        return featureIndicesFile;
    }
    public void setFeatureIndicesFile(String featureIndicesFile) {
        this.featureIndicesFile = featureIndicesFile;
    }
    public String getPfeiListXmlFile() {
        return pfeiListXmlFile;
    }
    public void setPfeiListXmlFile(String pfeiListXmlFile) {
        this.pfeiListXmlFile = pfeiListXmlFile;
    }
    public String getSvmModelDir() {
        return svmModelDir;
    }
    public void setSvmModelDir(String svmModelDir) {
        this.svmModelDir = svmModelDir;
    }
    public String getSvmTestFile() {
        return svmTestFile;
    }
    public void setSvmTestFile(String svmTestFile) {
        this.svmTestFile = svmTestFile;
    }
    public String getDi2XMLMapFile() {
        return di2XMLMapFile;
    }
    /**
     * Introspector derives the property name di2XMLMapFile from this setter and its getter, which
     * matches DEFAULT_di2XMLMapFile; renaming either method breaks that default lookup.
     */
    public void setDi2XMLMapFile(String di2xmlMapFile) {
        di2XMLMapFile = di2xmlMapFile;
    }

    public String getSrlSerFile() {
        return srlSerFile;
    }
    public void setSrlSerFile(String srlSerFile) {
        this.srlSerFile = srlSerFile;
    }
    public String getResultsXmlFile() {
        return resultsXmlFile;
    }
    public void setResultsXmlFile(String resultsXmlFile) {
        this.resultsXmlFile = resultsXmlFile;
    }
    public String getClassifierType() {
        return classifierType;
    }
    public void setClassifierType(String classifierType) {
        this.classifierType = classifierType;
    }
    public IClassifierFactory getClassifierFactory() {
        return classifierFactory;
    }
    public void setClassifierFactory(IClassifierFactory classifierFactory) {
        this.classifierFactory = classifierFactory;
    }

    public String getAcrExpansionFile() {
        return acrExpansionFile;
    }

    public void setAcrExpansionFile(String acrExpansionFile) {
        this.acrExpansionFile = acrExpansionFile;
    }

    public String getPstiXmlFile() {
        return pstiXmlFile;
    }

    public void setPstiXmlFile(String pstiXmlFile) {
        this.pstiXmlFile = pstiXmlFile;
    }

    /**
     * Returns the field itself, so changes made by callers affect this instance.
     */
    public Map<String, PropertyDescriptor> getPdMap() {
        return pdMap;
    }

    public Set<String> getNoPathSet() {
        return noPathSet;
    }

    public Set<String> getRequiredSet() {
        return requiredSet;
    }

    /**
     * usePB has a getter but no setter, so no DEFAULT_ constant can set it and it keeps its
     * initial true in this class.
     */
    public boolean isUsePB() {
        return usePB;
    }

    /**
     * Each call returns a new configurator named arg-ident, filled from the identification-stage
     * paths. Its use-NE key takes useAINE, not useNE, and labels-provided is fixed to false.
     * index-xml-file receives whatever getInputIndexFile holds, which is null unless it was set
     * beforehand.
     */
    public ProcessConfigurator getPC4ArgIdent() {
        ProcessConfigurator pc = new ProcessConfigurator("arg-ident");
        pc.setValue("index-xml-file", getInputIndexFile());
        pc.setValue("ser-file", getConstituentsSerFile());
        pc.setValue("svm-file", getIdentSvmFile());
        pc.setValue("di2xml-map-file", getIdentDi2XmlMapFile());
        pc.setValue("feature-indices-file", getIdentFeatureIndicesFile());
        pc.setValue("spoi-map-file", getIdentSpoiMapFile());
        pc.setValue("svm-model-file", getIdentSvmModelFile());
        pc.setValue("use-NE", String.valueOf(isUseAINE()));
        pc.setValue("use-prob-outputs", String.valueOf(isUseProbOutputs()));
        pc.setValue("labels-provided", "false");
        pc.setValue("use-pb", String.valueOf(isUsePB()));
        return pc;
    }

    /**
     * The profile constructor reads every DEFAULT_ constant reflectively, and each one must name
     * an existing writable property; boolean defaults are set unchanged.
     */
    public static final boolean DEFAULT_useNE = false;
    public static final boolean DEFAULT_useAINE = false;
    public static final boolean DEFAULT_usePruning = false;
    public static final boolean DEFAULT_useProbOutputs = false;
    public static final boolean DEFAULT_useAcronyms = false;

    /**
     * String defaults are names relative to workDir and are joined with "/" by the profile
     * constructor, except the two feature-set names listed in noPathSet.
     */
    public static final String DEFAULT_constituentsSerFile = "srl_test_phrases.ser";
    public static final String DEFAULT_identSpoiMapFile = "ident_spoi_map.xml";
    public static final String DEFAULT_identFeatureIndicesFile = "ident_training_feature_indices.xml";
    public static final String DEFAULT_identSvmModelFile = "svm/ident_training.mdl";
    public static final String DEFAULT_identDi2XmlMapFile = "ident_test_di2xml_map.xml";
    public static final String DEFAULT_identSvmFile = "ident_testing.dat";
    public static final String DEFAULT_spoiMapFile = "spoi_map.xml";
    public static final String DEFAULT_featureIndicesFile = "training_feature_indices.xml";
    public static final String DEFAULT_pfeiListXmlFile = "pfei_list.xml";
    public static final String DEFAULT_svmModelDir = "svm";
    public static final String DEFAULT_featureSetName = "EXTENDED"; 
    public static final String DEFAULT_identFeatureSetName = "BASELINE"; 

    public static final String DEFAULT_di2XMLMapFile = "test_di2xml_map.xml";
    public static final String DEFAULT_srlSerFile = "test_classifiers.ser";
    public static final String DEFAULT_svmTestFile = "test.dat";
    public static final String DEFAULT_resultsXmlFile = "srl_results.xml";


    /**
     * No DEFAULT_ constant or setter touches this flag.
     */
    protected boolean usePB = true;
    
    ////////////////////////////////////////////////////////////////////////////
    // MEMBERS
    ////////////////////////////////////////////////////////////////////////////
    
    protected String workDir;
    /**
     * Only the profile constructor fills these from DEFAULT_ constants; the other constructor
     * leaves them false or null.
     */
    protected boolean useNE;
    protected boolean useAINE;
    protected boolean usePruning;
    protected boolean useAcronyms;
    protected boolean useProbOutputs;
    protected String featureSetName;
    protected String identFeatureSetName;
    /**
     * Only the profile constructor replaces this initial value with its FileUtils.adjustPath
     * result.
     */
    protected String svmSRLInfoXMLFile = "${home}/dev/java/dorvefen/conf/srl/svm_ova_srl_info.xml";

    /**
     * Listed as required, but neither constructor sets it; it has to come through
     * setInputIndexFile.
     */
    protected String inputIndexFile;
    protected String constituentsSerFile;
    protected String allowedPredicatesFile = "${home}/dev/java/dorvefen/genia/predicates.list";
    protected String identSpoiMapFile;
    protected String identSvmFile;
    protected String identFeatureIndicesFile;
    protected String identDi2XmlMapFile;
    protected String identSvmModelFile;
    protected String spoiMapFile;
    protected String featureIndicesFile;
    protected String pfeiListXmlFile;
    protected String svmModelDir;
    protected String svmTestFile;
    protected String di2XMLMapFile;
    protected String srlSerFile;
    protected String resultsXmlFile;
    protected String classifierType;
    protected IClassifierFactory classifierFactory;
    /**
     * acrExpansionFile and pstiXmlFile have no defaults and stay null until set.
     */
    protected String acrExpansionFile;
    protected String pstiXmlFile;

    /**
     * Excluded from serialization, so it would be null after reading without readObject rebuilding
     * it.
     */
    protected transient Map<String, PropertyDescriptor> pdMap = new HashMap<String, PropertyDescriptor>();
    /**
     * Both sets hold property names and are serialized; 11 and 17 are only initial capacities.
     */
    protected Set<String> noPathSet = new HashSet<String>(11);
    protected Set<String> requiredSet = new HashSet<String>(17);

    /**
     * Restores the serialized fields, then recomputes pdMap from the bean info. An introspection
     * failure becomes an InvalidObjectException, so the read fails instead of producing a Config
     * without a descriptor map.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        pdMap = new HashMap<String, PropertyDescriptor>();
        try {
            BeanInfo bi = Introspector.getBeanInfo(Config.class);
            for (PropertyDescriptor pd : bi.getPropertyDescriptors())
                pdMap.put(pd.getName(), pd);
        } catch (IntrospectionException e) {
            throw new InvalidObjectException(e.getMessage());
        }
    }
    
    private static final long serialVersionUID = -3073269250438297385L;
}

/*
 * Holds the paths, flags and classifier choice for a semantic role labeling run, exposed as
 * JavaBean properties and through ICommonConfig. The no-argument constructor creates a work
 * directory with classifier and work subfolders. It then uses reflection to copy every DEFAULT_
 * constant into the property of the same name, prefixing path values with the work directory.
 * Callers may then change properties through the setters, call sanityCheck to confirm that the
 * referenced directories and classifier files exist, and read values through the getters or
 * getPC4ArgIdent. The property-descriptor map is rebuilt after deserialization because it is
 * transient.
 */
package dorvefen.nlp.sp.srl;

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
 * <p>
 * Class holding all configuration properties; a lot of them have reasonable
 * default values.
 * </p>
 *
 */
public class Config implements Serializable, ICommonConfig {

	/**
	 * Root under which the classifier and work subdirectories are created, and to which the
	 * relative DEFAULT_ path values are appended.
	 */
	protected String workDir;

	protected boolean useNE;
	protected boolean useAINE;
	protected boolean usePruning;
	protected boolean useAcronyms;
	protected boolean useProbOutputs;
	protected boolean useCachedClassifiers;
	protected boolean useFrameClassifiers; // whether role labeling is performed
											// by using one-vs-all classifiers
											// for every frame

	protected String featureSetName;

	protected String identFeatureSetName;

	/**
	 * There is no DEFAULT_ constant for this property, so this initializer is its default; the
	 * no-argument constructor passes it through FileUtils.adjustPath, while the two-argument one
	 * keeps it as written.
	 */
	protected String svmSRLInfoXMLFile 
	= "${home}/dev/java/dorvefen/conf/srl/svm_ova_srl_info.xml";
	/**
	 * Has no DEFAULT_ constant, so it stays null until setInputIndexFile is called; it is the only
	 * name the no-argument constructor puts in requiredSet.
	 */
	protected String inputIndexFile;

	protected String constituentsSerFile;
	protected String allowedPredicatesFile;

	protected String identSpoiMapFile;
	protected String identSvmFile;

	protected String identFeatureIndicesFile;
	protected String identDi2XmlMapFile;
	protected String identSvmModelFile; // contains only a single SVM model
										// (argument identification)

	protected String spoiMapFile;
	protected String featureIndicesFile;
	protected String pfeiListXmlFile;
	protected String svmModelDir; // contains several SVM models (role
									// labeling)

	protected String svmTestFile;
	protected String di2XMLMapFile;
	protected String srlSerFile;
	/**
	 * Only the two-argument constructor keeps this initial value; the no-argument constructor
	 * replaces it with workDir plus DEFAULT_allowedFramesFile.
	 */
	protected String allowedFramesFile = "${home}/dev/java/dorvefen/runs"
			+ "/common/finished_frames_set2.list";
	protected String framesXmlFile = "${home}/tools/framenet_1.3/fr" + "XML/frames.xml";
	protected String resultsXmlFile;
	
	protected String classifierType;
	/**
	 * Assigned only by the constructors; it has no setter, so the DEFAULT_ mechanism cannot reach
	 * it.
	 */
	protected IClassifierFactory classifierFactory;
	protected String acrExpansionFile;
	
	protected String pstiXmlFile;

	/**
	 * Maps each bean property name to its descriptor and is filled from Introspector by both
	 * constructors and by readObject; readObject must rebuild it because the field is transient.
	 */
	protected transient Map<String, PropertyDescriptor> pdMap = new HashMap<String, PropertyDescriptor>();
	/**
	 * Names of String properties whose DEFAULT_ value is a plain name rather than a path, so the
	 * no-argument constructor does not prefix them with workDir; it must be filled before the
	 * DEFAULT_ loop runs.
	 */
	protected Set<String> noPathSet 		= new HashSet<String>(11);
	/**
	 * Only the no-argument constructor fills this set, and it adds just inputIndexFile.
	 */
	protected Set<String> requiredSet 		= new HashSet<String>(17);

	/**
	 * The no-argument constructor reads each DEFAULT_ constant, so the text after the prefix must
	 * name a bean property that has a setter, as Introspector derives it from the accessors
	 * (setDi2XMLMapFile gives di2XMLMapFile); otherwise the assertion in the constructor fails.
	 */
	public static final boolean DEFAULT_useNE 				= false;
	public static final boolean DEFAULT_useAINE 			= false;      
	public static final boolean DEFAULT_usePruning 			= false;	
	public static final boolean DEFAULT_useProbOutputs 		= false;
	public static final boolean DEFAULT_useFrameClassifiers	= false;
	public static final boolean DEFAULT_useAcronyms 		= false;    // whether acronyms are used or not
	
	public static final String DEFAULT_constituentsSerFile 	= "work/srl_test_phrases.ser";
	// all those predicates (frames) will be used for which argument
	// identification and role labeling are done
	public static final String DEFAULT_allowedPredicatesFile  = "classifier/predicates.list";
	// predicate / SPOI map used by the ident SVM classifier
	public static final String DEFAULT_identSpoiMapFile   	= "classifier/ident_spoi_map.xml";
	public static final String DEFAULT_identFeatureIndicesFile = "classifier/ident_training_fea" 
	+ "ture_indices.xml";
	public static final String DEFAULT_identSvmModelFile 	= "classifier/svm/ident_training.mdl";
	public static final String DEFAULT_identDi2XmlMapFile 	= "work/ident_test_di2xml_map.xml";
	public static final String DEFAULT_identSvmFile 		= "work/ident_testing.dat";
	public static final String DEFAULT_spoiMapFile 			= "classifier/spoi_map.xml";
	public static final String DEFAULT_featureIndicesFile 	= "classifier/training_feature_indices.xml";
	public static final String DEFAULT_pfeiListXmlFile 		= "classifier/pfei_list.xml";
	public static final String DEFAULT_svmModelDir 			= "classifier/svm";
	public static final String DEFAULT_featureSetName 		= "EXTENDED"; // used for role labeling
	public static final String DEFAULT_identFeatureSetName 	= "BASELINE"; // used for argument id.
	public static final String DEFAULT_di2XMLMapFile 		= "work/test_di2xml_map.xml";
	public static final String DEFAULT_srlSerFile 			= "work/test_classifiers.ser";
	public static final String DEFAULT_svmTestFile 			= "work/test.dat";
	public static final String DEFAULT_resultsXmlFile 		= "work/srl_results.xml";
	public static final String DEFAULT_allowedFramesFile 	= "classifier/finished_frames_set2.list";
	
	private static final long serialVersionUID = -3073269250438297385L;

	/**
	 * Restores the serialized fields, then recreates pdMap, which default deserialization leaves
	 * null because it is transient; an introspection failure is rethrown as InvalidObjectException
	 * so the caller sees a stream error.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		pdMap = new HashMap<String, PropertyDescriptor>();
		try {
			BeanInfo bi = Introspector.getBeanInfo(Config.class);
			for (PropertyDescriptor pd : bi.getPropertyDescriptors()) {
				pdMap.put(pd.getName(), pd);
			}
		} catch (IntrospectionException e) {
			throw new InvalidObjectException(e.getMessage());
		}
	}

	// ctor
	public Config(String aWorkDir, String aClassifierType, IClassifierFactory aClassifierFactory) 
	throws Exception {
		// Unlike the no-argument constructor, this one applies no DEFAULT_ values, does not adjust
		// the initialized paths, and leaves noPathSet and requiredSet empty, so properties without
		// an initializer stay null or false until set.
		super();
		workDir = aWorkDir;
		classifierType = aClassifierType;
		classifierFactory = aClassifierFactory;
			
		// Creates workDir first and then its two subdirectories, because mkdir makes a single
		// level and each child needs its parent to exist.
		File file = new File(workDir); 
		if (!file.exists()) { 
			file.mkdir(); 
		}			 
		file = new File(workDir, "classifier"); 
		if (!file.exists()) { 
			file.mkdir(); 
		}			 
		file = new File(workDir, "work"); 
		if (!file.exists()) { 
			file.mkdir(); 
		}			 
					 
		// The descriptors include those derived from the accessors below and the class property
		// inherited from Object.
		BeanInfo bi = Introspector.getBeanInfo(Config.class);
		for (PropertyDescriptor pd : bi.getPropertyDescriptors()) {
			pdMap.put(pd.getName(), pd);
		}
	}

	// ctor
	public Config() throws Exception {
		super();
		
		// These two paths are the only ones with ${home} initializers and no DEFAULT_ constant, so
		// they are adjusted here rather than in the loop below.
		framesXmlFile = FileUtils.adjustPath(framesXmlFile);
		svmSRLInfoXMLFile = FileUtils.adjustPath(svmSRLInfoXMLFile);

		// workDir is fixed here, before the directories are created and before the loop below
		// prefixes any DEFAULT_ path with it.
		String homeDir = FileUtils.adjustPath("${home}/.SrlTool");
		this.workDir = FileUtils.adjustPath(homeDir);
		
		File file = new File(workDir); 
		if (!file.exists()) { 
			file.mkdir(); 
		}		     
		file = new File(workDir, "classifier"); 
		if (!file.exists()) { 
			file.mkdir(); 
		}		     
		file = new File(workDir, "work"); 
		if (!file.exists()) { 
			file.mkdir(); 
		}
		
		// Set directly because the DEFAULT_ loop handles only boolean and String properties.
		classifierFactory = new SVMClassifierFactory();
		classifierType = "svmlight";
		
		String[] rfArr = new String[] { 
			"inputIndexFile"
		};
		for (String rf : rfArr) {
			requiredSet.add(rf);
		}
		BeanInfo bi = Introspector.getBeanInfo(Config.class);
		for (PropertyDescriptor pd : bi.getPropertyDescriptors()) {
			pdMap.put(pd.getName(), pd);
		}
		
		Class<?> clazz = Config.class;		
		
		noPathSet.add("featureSetName");
		noPathSet.add("identFeatureSetName");
		
		// getDeclaredFields returns static and instance fields alike; only the DEFAULT_ statics
		// are used here, and f.get(this) reads a static regardless of the instance passed.
		Field[] fields = clazz.getDeclaredFields();
		for (Field f : fields) {
			if (f.getName().startsWith("DEFAULT_")) {
				// 8 is the length of DEFAULT_, so DEFAULT_svmModelDir yields svmModelDir.
				String name = f.getName().substring(8);
				PropertyDescriptor pd = pdMap.get(name);
				Assertion.assertNotNull(pd);
				Method m = pd.getWriteMethod();
				Assertion.assertNotNull(m);
				// Every DEFAULT_ constant is boolean or String, and a property of any other type
				// would not be set by this branch.
				if (pd.getPropertyType() == boolean.class) {
					m.invoke(this, f.get(this));
				} else if (pd.getPropertyType() == String.class) {
					if (noPathSet.contains(name)) {
						m.invoke(this, f.get(this));
					} else {
						String s = (String) f.get(this);
						// Example: DEFAULT_svmModelDir, classifier/svm, becomes workDir +
						// "/classifier/svm", which sanityCheck later checks as a directory because
						// the field name ends in Dir.
						s = workDir + "/" + s;
						m.invoke(this, s);
					}
				}
			}
		}
		// Prints every declared field, statics included, with its current value to standard
		// output.
		for (Field f : fields) {
			System.out.println(f.getName() + " : " + 
					f.get(this));
		}
	}

	/**
	 * Visits every String field whose name does not start with DEFAULT_ and whose value is not
	 * null. Names ending in Dir must be existing directories, and values containing classifier/
	 * must be existing files, with spoiMapFile checked only when useNE is set and identSpoiMapFile
	 * only when useAINE is set. Values without classifier/, such as the work/ paths or
	 * inputIndexFile, are not checked.
	 */
	public void sanityCheck() throws Exception {
		Class<?> clazz = Config.class;
		Field[] fields = clazz.getDeclaredFields();
		for (Field f : fields) {
			String fieldName = f.getName();
			if (!fieldName.startsWith("DEFAULT_")
					&& f.getType() == String.class) {
				String val = (String) f.get(this);
				if (val != null) {
					if (fieldName.endsWith("Dir")) {
						ConfigUtils.ensureDirExists(val, fieldName);
					} else if (val.indexOf("classifier/") != -1) {
						if (fieldName.equals("spoiMapFile") && useNE) {
							ConfigUtils.ensureFileExists(val, fieldName);
						} else if (fieldName.equals("identSpoiMapFile") && useAINE) {
							ConfigUtils.ensureFileExists(val, fieldName);
						} else if (!fieldName.equals("spoiMapFile") &&
									!fieldName.equals("identSpoiMapFile")) {
							ConfigUtils.ensureFileExists(val, fieldName);
						}
					}
				} // if
			}//if
		} // for
	}

	/**
	 * Gathers the argument-identification settings into a configurator named arg-ident. The use-NE
	 * entry takes the AINE flag rather than useNE, labels-provided is fixed to false, and an unset
	 * inputIndexFile is passed on as null.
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
		return pc;
	}

	public String getWorkDir() {
		return workDir;
	}
	public boolean isUseNE() {
		return useNE;
	}
	public boolean isUseAINE() {
		return useAINE;
	}
	public boolean isUsePruning() {
		return usePruning;
	}
	public String getFeatureSetName() {
		return featureSetName;
	}
	public String getSvmSRLInfoXMLFile() {
		return svmSRLInfoXMLFile;
	}
	public String getInputIndexFile() {
		return inputIndexFile;
	}
	public String getAllowedPredicatesFile() {
		return allowedPredicatesFile;
	}
	public boolean isUseProbOutputs() {
		return useProbOutputs;
	}
	public String getIdentSpoiMapFile() {
		return identSpoiMapFile;
	}
	public String getSpoiMapFile() {
		return this.spoiMapFile;
	}
	public String getSvmModelDir() {
		return svmModelDir;
	}
	public String getSvmTestFile() {
		return svmTestFile;
	}
	public String getDi2XMLMapFile() {
		return di2XMLMapFile;
	}
	public String getSrlSerFile() {
		return srlSerFile;
	}
	public String getAllowedFramesFile() {
		return allowedFramesFile;
	}
	public String getConstituentsSerFile() {
		return constituentsSerFile;
	}
	public String getIdentFeatureSetName() {
		return identFeatureSetName;
	}
	public String getIdentSvmFile() {
		return identSvmFile;
	}
	public String getIdentFeatureIndicesFile() {
		return identFeatureIndicesFile;
	}
	public String getIdentDi2XmlMapFile() {
		return identDi2XmlMapFile;
	}
	public String getIdentSvmModelFile() {
		return identSvmModelFile;
	}
	public String getFeatureIndicesFile() {
		return featureIndicesFile;
	}
	public String getPfeiListXmlFile() {
		return pfeiListXmlFile;
	}
	public String getFramesXmlFile() {
		return framesXmlFile;
	}
	public boolean isUseCachedClassifiers() {
		return useCachedClassifiers;
	}
	public boolean isUseFrameClassifiers() {
		return useFrameClassifiers;
	}
	public String getResultsXmlFile() {
		return resultsXmlFile;
	}

	public void setUseCachedClassifiers(boolean useCachedClassifiers) {
		this.useCachedClassifiers = useCachedClassifiers;
	}
	public void setResultsXmlFile(String resultsXmlFile) {
		this.resultsXmlFile = resultsXmlFile;
	}

	public void setUseNE(boolean useNE) {
		this.useNE = useNE;
	}
	public void setUseAINE(boolean useAINE) {
		this.useAINE = useAINE;
	}
	public void setUsePruning(boolean usePruning) {
		this.usePruning = usePruning;
	}	
	public void setUseProbOutputs(boolean useProbOutputs) {
		this.useProbOutputs = useProbOutputs;
	}
	public void setFeatureSetName(String featureSetName) {
		this.featureSetName = featureSetName;
	}
	public void setIdentFeatureSetName(String identFeatureSetName) {
		this.identFeatureSetName = identFeatureSetName;
	}
	public void setSvmSRLInfoXMLFile(String svmSRLInfoXMLFile) {
		this.svmSRLInfoXMLFile = svmSRLInfoXMLFile;
	}
	public void setInputIndexFile(String inputIndexFile) {
		this.inputIndexFile = inputIndexFile;
	}
	public void setConstituentsSerFile(String constituentsSerFile) {
		this.constituentsSerFile = constituentsSerFile;
	}
	public void setAllowedPredicatesFile(String allowedPredicatesFile) {
		this.allowedPredicatesFile = allowedPredicatesFile;
	}
	public void setIdentSpoiMapFile(String identSpoiMapFile) {
		this.identSpoiMapFile = identSpoiMapFile;
	}
	public void setIdentSvmFile(String identSvmFile) {
		this.identSvmFile = identSvmFile;
	}
	public void setIdentFeatureIndicesFile(String identFeatureIndicesFile) {
		this.identFeatureIndicesFile = identFeatureIndicesFile;
	}
	public void setIdentDi2XmlMapFile(String identDi2XmlMapFile) {
		this.identDi2XmlMapFile = identDi2XmlMapFile;
	}
	public void setSpoiMapFile(String spoiMapFile) {
		this.spoiMapFile = spoiMapFile;
	}
	public void setFeatureIndicesFile(String featureIndicesFile) {
		this.featureIndicesFile = featureIndicesFile;
	}
	public void setPfeiListXmlFile(String pfeiListXmlFile) {
		this.pfeiListXmlFile = pfeiListXmlFile;
	}
	public void setSvmModelDir(String svmModelDir) {
		this.svmModelDir = svmModelDir;
	}
	public void setSvmTestFile(String svmTestFile) {
		this.svmTestFile = svmTestFile;
	}
	public void setDi2XMLMapFile(String di2xmlMapFile) {
		di2XMLMapFile = di2xmlMapFile;
	}
	public void setSrlSerFile(String srlSerFile) {
		this.srlSerFile = srlSerFile;
	}
	public void setAllowedFramesFile(String allowedFramesFile) {
		this.allowedFramesFile = allowedFramesFile;
	}
	public void setFramesXmlFile(String framesXmlFile) {
		this.framesXmlFile = framesXmlFile;
	}
	public void setIdentSvmModelFile(String identSvmModelFile) {
		this.identSvmModelFile = identSvmModelFile;
	}
	public void setUseFrameClassifiers(boolean useFrameClassifiers) {
		this.useFrameClassifiers = useFrameClassifiers;
	}
	public boolean isUseAcronyms() {
		return useAcronyms;
	}
	
	public IClassifierFactory getClassifierFactory() {
		return classifierFactory;
	}
	
	public String getClassifierType() {
		return classifierType;
	}
	
	/**
	 * Builds the default configuration, which prints its fields, then checks that its directories
	 * and classifier files exist.
	 */
	public static void main(String[] args) throws Exception {
		Config c = new Config();
		c.sanityCheck();
	}

	public void setUseAcronyms(boolean useAcronyms) {
		this.useAcronyms = useAcronyms;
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
}

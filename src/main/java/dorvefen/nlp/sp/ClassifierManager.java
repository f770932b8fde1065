package dorvefen.nlp.sp;

import dorvefen.learning.svm.TestStats;
import dorvefen.nlp.common.classification.IClassifier;
import dorvefen.nlp.common.classification.ITrainer;
import dorvefen.nlp.types.FeatureSet;
import dorvefen.nlp.types.Range;
import dorvefen.util.Assertion;
import dorvefen.util.GenUtils;
import dorvefen.util.LogMultiplexer;
import dorvefen.util.NumberUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Attribute;
import org.jdom.Element;

public class ClassifierManager {

  String cmXmlFile;

  boolean usePB = false;

  /**
   * Keyed by label:idx. The LinkedHashMap keeps insertion order, so save() writes records in the
   * order they were trained or loaded.
   */
  Map<String, ClassifierRecord> crMap = new LinkedHashMap<String, ClassifierRecord>();

  static final LogMultiplexer _log = LogMultiplexer
      .getLogger(ClassifierManager.class.getSimpleName());

  public ClassifierManager(String cmXmlFile, boolean usePB) {
	super();
	this.cmXmlFile = cmXmlFile;
	this.usePB = usePB;
  }

  public void save() throws Exception {
	save(cmXmlFile);
  }

  public void save(String aCmXmlFile) throws Exception {
	// The whole map is written each time, and the target file is replaced by this snapshot.
	Element root = new Element("classifier-records");
	for (ClassifierRecord cr : crMap.values()) {
	  root.addContent(cr.toXml());
	}
	GenUtils.saveXML(root, aCmXmlFile);
  }

  @SuppressWarnings("unchecked")
  public void load() throws Exception {
	// Records are added to the current map without clearing it. A loaded record replaces any
	// record already held under the same key.
	Element root = GenUtils.loadXML(cmXmlFile);
	List<Element> children = root.getChildren("classifier");
	for (Element e : children) {
	  ClassifierRecord cr = ClassifierRecord.fromXml(e);
	  crMap.put(cr.getKey(), cr);
	}
  }

  /**
   * @param trFile
   * @param trainer
   * @param idx
   * @param posClassRatio
   * @throws Exception
   */
  public void train(File trFile, ITrainer trainer, int idx, double posClassRatio)
      throws Exception {
	Map<String, String> resultParamMap = trainer.train();
	// Label derivation strips ".dat", then a leading "train_", then one trailing "_<digit>". For
	// example "train_A0_3.dat" becomes "A0". Only a single digit is removed, so "train_A0_12.dat"
	// gives "A0_1".
	String label = trFile.getName().replaceFirst("\\.dat$", "");
	label = label.replaceFirst("^train_", "");
	// classify() does not strip the "_<digit>" suffix from test file names. A test file must
	// therefore be named "test_<label>.dat" for its key to match the one created here.
	label = label.replaceFirst("_\\d$", "");
	String key = getKey(idx, label);
	ClassifierRecord cr = crMap.get(key);
	// Each label/idx pair may be trained only once. Retraining under an existing key fails this
	// assertion instead of overwriting the record.
	Assertion.assertTrue(cr == null);
	cr = new ClassifierRecord(label, idx);
	crMap.put(key, cr);
	for (String name : resultParamMap.keySet()) {
	  String value = resultParamMap.get(name);
	  cr.addParam(name, value);
	}
	// This is written after the trainer's params, so a trainer param also named "pos.ratio" is
	// replaced by posClassRatio.
	cr.addParam("pos.ratio", String.valueOf(posClassRatio));
  }

  /**
   * @param testFile
   * @param classifier
   * @param idx
   * @return the predictions keyed by instance id
   * @throws Exception
   */
  public Map<Integer, Float> classify(File testFile, IClassifier classifier, int idx)
      throws Exception {
	Map<Integer, Float> id2PredMap = classifier.classify();
	TestStats ts = classifier.getTestStats();
	String fe = testFile.getName().replaceFirst("\\.dat$", "");
	fe = fe.replaceFirst("^test_", "");
	// The record must already exist from train() or load() under the same label and idx, or the
	// assertion below fails.
	String key = getKey(idx, fe);
	ClassifierRecord cr = crMap.get(key);
	Assertion.assertNotNull(cr);
	// These metrics overwrite any values stored by an earlier classify() call on the same record.
	cr.addParam("accuracy", String.valueOf(ts.getAccuracy()));
	cr.addParam("precision", String.valueOf(ts.getPrecision()));
	cr.addParam("recall", String.valueOf(ts.getRecall()));
	return id2PredMap;
  }

  /**
   * Adds a record to ClassifierRecord object.
   * 
   * @param argName
   * @param semLabel
   * @param idx
   * @param sentenceKey
   * @param phraseRange
   * @param phrase
   * @param cf
   * @param predicted
   * @param actual
   */
  public void addClassifierResultRecord(String argName, String semLabel, int idx,
      String sentenceKey, Range phraseRange, String phrase, double cf,
      String predicted, String actual) {
	// The argName must match the label used at training time, including the idx, or the assertion
	// below fails.
	String key = getKey(idx, argName);
	ClassifierRecord cr = crMap.get(key);
	Assertion.assertNotNull(cr, "ClassifierRecord was null for key:" + key);
	// sentenceKey becomes the record's "key" attribute. It is not the label:idx key of the owning
	// ClassifierRecord.
	ClassifierResultRecord crr = new ClassifierResultRecord(sentenceKey, cf);
	crr.setPredicted(predicted);
	crr.setActual(actual);
	crr.setPhrase(phrase);
	crr.setStart(phraseRange.getStartIdx());
	crr.setEnd(phraseRange.getEndIdx());
	cr.add(crr);
  }

  /**
   * @param idx
   * @param label
   * @return the key in the form label:idx
   */
  public static String getKey(int idx, String label) {
	StringBuilder sb = new StringBuilder();
	sb.append(label).append(':').append(idx);
	return sb.toString();
  }

  /**
   * @param semLabel
   * @return the max index for the provided argument feature folder
   */
  protected int getMaxIdx(String semLabel) {
	// Returns 0 when no record has the label, so 0 also stands for "none found".
	int maxIdx = 0;
	for (ClassifierRecord cr : crMap.values()) {
	  if (cr.SemLabel().equals(semLabel) && cr.getIdx() > maxIdx) maxIdx = cr.getIdx();
	}
	return maxIdx;
  }

  /**
   * Keeps the record of predictions and actual classes
   */
  public static class ClassifierRecord {

	/**
	 * The semantic class label for data
	 */
	String semLabel;

	/**
	 * During ablation we may perform several training rounds for an argument,
	 * idx keeps track of them
	 */
	int idx;

	/**
	 * keeps the system parameters from training
	 */
	Map<String, String> paramMap = new HashMap<String, String>(17);

	/**
	 * keeps prediction records
	 */
	List<ClassifierResultRecord> records = new ArrayList<ClassifierResultRecord>();

	/**
	 * @param semLabel
	 * @param idx
	 */
	public ClassifierRecord(String semLabel, int idx) {
	  super();
	  this.semLabel = semLabel;
	  this.idx = idx;
	}

	/**
	 * Uses the same label:idx format as ClassifierManager.getKey(). Lookups in crMap depend on the
	 * two staying identical.
	 */
	public String getKey() {
	  StringBuilder sb = new StringBuilder();
	  sb.append(semLabel).append(':').append(idx);
	  return sb.toString();
	}

	/**
	 * @param name
	 * @param value
	 */
	public void addParam(String name, String value) {
	  paramMap.put(name, value);
	}

	/**
	 * @param crr
	 */
	public void add(ClassifierResultRecord crr) {
	  records.add(crr);
	}

	/**
	 * @return an Element describing this object.
	 */
	public Element toXml() {
	  Element e = new Element("classifier");
	  e.setAttribute("sl", semLabel);
	  e.setAttribute("idx", String.valueOf(idx));
	  Element paramsEl = new Element("params");
	  e.addContent(paramsEl);
	  for (String name : paramMap.keySet()) {
		Element pe = new Element("param");
		pe.setAttribute("name", name);
		pe.setAttribute("value", paramMap.get(name));
		paramsEl.addContent(pe);
	  }
	  for (ClassifierResultRecord crr : records) {
		e.addContent(crr.toXml());
	  }
	  return e;
	}

	/**
	 * @param e
	 * @return the loaded table
	 */
	@SuppressWarnings("unchecked")
	public static ClassifierRecord fromXml(Element e) {
	  String semLabel = e.getAttributeValue("sl");
	  int idx = NumberUtils.getInt(e.getAttributeValue("idx"));
	  ClassifierRecord cr = new ClassifierRecord(semLabel, idx);
	  // Throws a NullPointerException if the "params" child is missing. toXml() always writes it,
	  // even when empty.
	  List<Element> children = e.getChild("params").getChildren("param");
	  for (Element pe : children) {
		String name = pe.getAttributeValue("name");
		String value = pe.getAttributeValue("value");
		cr.addParam(name, value);
	  }
	  children = e.getChildren("crr");
	  for (Element crre : children) {
		cr.add(ClassifierResultRecord.fromXml(crre));
	  }
	  return cr;
	}

	/**
	 * @return the semLabel
	 */
	public String SemLabel() {
	  return semLabel;
	}

	/**
	 * @return the paramMap
	 */
	public Map<String, String> getParamMap() {
	  return paramMap;
	}

	/**
	 * @return the records
	 */
	public List<ClassifierResultRecord> getRecords() {
	  return records;
	}

	/**
	 * @return the idx
	 */
	public int getIdx() {
	  return idx;
	}

  }

  /**
   * The record for a classification prediction for an item in the test-set
   */
  public static class ClassifierResultRecord {

	/**
	 * The key to the semantic record for generating the classification data
	 */
	String key;
	
	String phrase;

	/**
	 * The range of the phrase
	 */
	int start;
	
	int end;

	/**
	 * The relative confidence attained by the predictor wrt to other predictors
	 */
	double confidenceFactor;

	String predicted;

	String actual;
	
	FeatureSet featureSet;

	/**
	 * Filled once by the static block from extraFeatures. It is shared by all instances.
	 */
	static Set<String> allowedFeatureSet = new HashSet<String>(17);

	static String[] extraFeatures = { //
	"subcategorization", // An array containing the application of a CFG
	// rule.
	// See the getSubcategorization description of the Sentence class for
	// a format reference.
	"voice", // active, passive ...
	"head", // The head of the phrase
	"pt", // The phrase type
	"path", // The path between the predicate and phrase
	// East => Phrase on east, POS.POS.POS ... father. For example East.NP.NP.VBD
	// West => Phrase on west, POS.POS.POS ... father. For example West.IN.PP.VP
	"headPos", // The part of speech of the head
	"position", // East => phrase on east, West => Phrase on west
	"syntacticFrame", // POS.POS.POS, the frame to the predicate
	"distance", // The node
	// distance between the phrase and the predicate (can be tree based
	// distance or offset token)
	"cw", // the clustered words
	"cwPos" // POS of cw
	};

	static {
	  for (String fn : extraFeatures)
		allowedFeatureSet.add(fn);
	}

	/**
	 * @param key
	 * @param confidenceFactor
	 */
	public ClassifierResultRecord(String key, double confidenceFactor) {
	  super();
	  this.key = key;
	  this.confidenceFactor = confidenceFactor;
	  this.featureSet = new FeatureSet();
	}

	/**
	 * @param fn
	 * @return true if fn is in the allowedFeatures set
	 */
	public static boolean isFeatureEligible(String fn) {
	  return allowedFeatureSet.contains(fn);
	}

	/**
	 * @return the key
	 */
	public String getKey() {
	  return key;
	}

	/**
	 * @return the confidenceFactor
	 */
	public double getConfidenceFactor() {
	  return confidenceFactor;
	}

	/**
	 * 
	 * @return an Element describing this object.
	 */
	public Element toXml() {
	  Element e = new Element("crr");
	  e.setAttribute("key", key);
	  e.setAttribute("cf", String.valueOf(confidenceFactor));
	  // phrase is written unconditionally, unlike predicted and actual, which are left out when
	  // null.
	  e.setAttribute("phrase", phrase);
	  e.setAttribute("start", String.valueOf(start));
	  e.setAttribute("end", String.valueOf(end));
	  if (predicted != null) e.setAttribute("predicted", predicted);
	  if (actual != null) e.setAttribute("actual", actual);
	  // Each feature is stored as an attribute named after the feature. A feature named "key",
	  // "cf", "start" or any other fixed attribute would replace that attribute's value.
	  List<String> featureNames = featureSet.getFeatureNames();
	  if (!featureNames.isEmpty()) {
		for (String fn : featureNames) {
		  e.setAttribute(fn, featureSet.getValue(fn));
		}
	  }
	  return e;
	}

	/**
	 * @param e
	 * @return a new instance of this type parsed from the provided element
	 */
	public static ClassifierResultRecord fromXml(Element e) {
	  String key = e.getAttributeValue("key");
	  double cf = NumberUtils.getDouble(e.getAttributeValue("cf"));
	  ClassifierResultRecord crr = new ClassifierResultRecord(key, cf);
	  // Missing attributes leave the fields null, which matches how toXml() omits them.
	  if (e.getAttributeValue("actual") != null)
		crr.setActual(e.getAttributeValue("actual"));
	  if (e.getAttributeValue("predicted") != null)
		crr.setPredicted(e.getAttributeValue("predicted"));
	  crr.phrase = e.getAttributeValue("phrase");
	  // start and end are parsed through NumberUtils. They round-trip the ints written by toXml().
	  crr.start = NumberUtils.getInt(e.getAttributeValue("start"));
	  crr.end = NumberUtils.getInt(e.getAttributeValue("end"));
	  // Only names listed in extraFeatures are read back. Any other feature attribute written by
	  // toXml() is dropped on reload.
	  for (String fn : extraFeatures) {
		Attribute attribute = e.getAttribute(fn);
		if (attribute != null) {
		  String v = attribute.getValue();
		  crr.featureSet.add(fn, v);
		}
	  }
	  return crr;
	}

	/**
	 * @return the predicted
	 */
	public String getPredicted() {
	  return predicted;
	}

	/**
	 * @param predicted
	 *          the predicted to set
	 */
	public void setPredicted(String predicted) {
	  this.predicted = predicted;
	}

	/**
	 * @return the actual
	 */
	public String getActual() {
	  return actual;
	}

	/**
	 * @param actual
	 *          the actual to set
	 */
	public void setActual(String actual) {
	  this.actual = actual;
	}

	/**
	 * @return the phrase
	 */
	public String getPhrase() {
	  return phrase;
	}

	/**
	 * @param s
	 *          the phrase to set
	 */
	public void setPhrase(String s) {
	  this.phrase = s;
	}

	/**
	 * @return the start
	 */
	public int getStart() {
	  return start;
	}

	/**
	 * @param i
	 *          the start to set
	 */
	public void setStart(int i) {
	  this.start = i;
	}

	/**
	 * @return the end
	 */
	public int getEnd() {
	  return end;
	}

	/**
	 * @param i
	 *          the end to set
	 */
	public void setEnd(int i) {
	  this.end = i;
	}

	/**
	 * @return the features
	 */
	public FeatureSet getFeatureSet() {
	  return featureSet;
	}

  }

  /**
   * @return the crMap
   */
  public Map<String, ClassifierRecord> getCrMap() {
	return crMap;
  }

}

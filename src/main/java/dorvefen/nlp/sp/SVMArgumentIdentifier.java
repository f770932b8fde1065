/*
 * Runs the argument-identification stage of semantic role labelling as a pipeline process,
 * dispatched by process name in execute. For training, it loads serialized SentenceFeatures and
 * matches each one to its annotated sentence by key. Each candidate phrase that matches an
 * annotated span becomes a +1 ARG instance and every other phrase a -1 NULL instance; these are
 * written to an SVM data file and an XML map, and a model is then trained with C and cost factor j
 * taken from a grid search, stored values or defaults. For identification, an instance is built
 * per phrase and its id recorded in an SPFeatureIndexInfo. The classifier's outputs then prune
 * those records, and the surviving phrases are serialized back over the ser-file. The
 * FeatureStatsMan field and the skipped counter are shared across calls, and xmlMapper is set only
 * while prepareSVMData runs.
 */
package dorvefen.nlp.sp;

import dorvefen.learning.svm.ProbSVMOutputManager;
import dorvefen.learning.svm.SVMProbOutInfo;
import dorvefen.learning.svm.TestStats;
import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.classification.AbstractDI2XMLMapper;
import dorvefen.nlp.common.classification.ClassifierParams;
import dorvefen.nlp.common.classification.DataInstance;
import dorvefen.nlp.common.classification.FeatureType;
import dorvefen.nlp.common.classification.IClassifier;
import dorvefen.nlp.common.classification.IClassifierFactory;
import dorvefen.nlp.common.classification.ITrainer;
import dorvefen.nlp.common.classification.ParamInfo;
import dorvefen.nlp.common.classification.svm.sgma.SGMA;
import dorvefen.nlp.common.classification.svm.sgma.SGMAModel;
import dorvefen.nlp.common.classification.svm.sgma.SVMSGMAClassifier;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.LabelInfo;
import dorvefen.nlp.common.index.PASLabelInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.common.pipeline.AbstractProcess;
import dorvefen.nlp.common.pipeline.ProcessConfigurator;
import dorvefen.nlp.common.pipeline.ProcessException;
import dorvefen.nlp.common.pipeline.ProcessMetaDataManager;
import dorvefen.nlp.common.util.PropBankUtils;
import dorvefen.nlp.common.util.SRLUtils;
import dorvefen.nlp.fn.xml.DataInstance2XMLMapper;
import dorvefen.nlp.fn.xml.EligibleFeaturesRepository;
import dorvefen.nlp.fn.xml.EligibleFramesRepository;
import dorvefen.nlp.fn.xml.FeatureStatsMan;
import dorvefen.nlp.fn.xml.LabeledDataXMLManager;
import dorvefen.nlp.fn.xml.SentenceElementIterator;
import dorvefen.nlp.types.PhraseFeatures;
import dorvefen.nlp.types.Range;
import dorvefen.nlp.types.SentenceFeatures;
import dorvefen.nlp.util.SRLDataPrepUtils;
import dorvefen.nlp.util.SimpleSequentialIDGenerator;
import dorvefen.nlp.util.cli.ParamParser;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.LogMultiplexer;
import dorvefen.util.NumberUtils;

import com.buraksoft.mllib.data.DataReader;
import com.buraksoft.mllib.data.DataSplitter;
import com.buraksoft.mllib.data.DataWriter;
import com.buraksoft.mllib.supervised.numeric.svm.smo.SMO;

import gnu.trove.TIntObjectHashMap;
import gnu.trove.TIntObjectIterator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.xml.stream.XMLStreamWriter;

import org.jdom.Element;

/**
 * One object serves every supported process; both constructors prepare the frames repository, the
 * feature statistics manager and the feature-set switches before any process runs.
 */
public class SVMArgumentIdentifier extends AbstractProcess {

	/**
	 * True only for the three Xue-Palmer feature set names checked in the constructors; it decides
	 * whether training instances are built with prepDataInstanceXuePalmer or prepDataInstance.
	 */
	protected boolean useXuePalmer = false;

	/**
	 * Builds the feature-type map; its feature indices file is set by setFeatureIndicesFile, by
	 * prepareSVMData, and by identifyAndFilterTestArguments when forRoleLabeling holds.
	 */
	protected FeatureStatsMan fsMan;

	/**
	 * When true, prepareSVMData dumps every instance it built.
	 */
	protected boolean showInstances;

	/**
	 * Counts FrameNet frame elements with no matching phrase; it is never reset, so it accumulates
	 * over repeated prepareSVMData calls on the same object.
	 */
	protected int skipped = 0;

	/**
	 * Non-null only during prepareSVMData, which creates it and clears it afterwards; the two
	 * training prep methods write to it only when it is non-null.
	 */
	protected DataInstance2XMLMapper xmlMapper;

	protected EligibleFeaturesRepository featuresRep;

	protected String featureSetName = null;
	
	/**
	 * When true, fsMan is told to use its feature indices file, and identify-args also points it
	 * at the configured file.
	 */
	protected boolean forRoleLabeling = false;

	protected String classifierType;

	/**
	 * Factory that turns classifierType and a ClassifierParams into trainers and classifiers for
	 * training, grid search and identification.
	 */
	protected IClassifierFactory cf;

	protected CharSetEncoding csEncoding;
	
	
	static final LogMultiplexer _lm = LogMultiplexer.getLogger("SVMArgumentIdentifier");
	

	/**
	 * Workflow-driven constructor; the process configs that execute looks up come from
	 * wfConfXMLFile through the superclass.
	 */
	public SVMArgumentIdentifier(ProcessMetaDataManager pmdMan, String featureSetName, String wfConfXMLFile,
		boolean forRoleLabeling, String classifierType, IClassifierFactory cf, CharSetEncoding csEncoding) throws Exception {
		super(pmdMan, wfConfXMLFile);
		
		this.featureSetName = featureSetName;
		this.forRoleLabeling = forRoleLabeling;
		this.classifierType = classifierType;
		this.cf = cf;
		this.csEncoding = csEncoding;

		// initializes the shared frames repository
		EligibleFramesRepository.getInstance(SRLConstants.svmSRLInfoXMLFile);
		
		// Built before featuresRep; role-labelling runs make it read feature indices from a file
		// rather than rely on the map alone.
		fsMan = new FeatureStatsMan(featureSetName, csEncoding);
		if (forRoleLabeling) {
			
			fsMan.setUseFeatureIndicesFile(true);
			
		}
		featuresRep = EligibleFeaturesRepository.getInstance(featureSetName);
		// featureSetName must be non-null, since equals is called on it; any name outside these
		// three keeps the non-Xue-Palmer instance builder.
		if (featureSetName.equals("XUE_PALMER_IDENT") || 
			featureSetName.equals("EXTENDED_XUE_PALMER_IDENT") ||
			featureSetName.equals("EXT_SEM_XUE_PALMER_IDENT")) {
			
			useXuePalmer = true;
		}
	}

	/**
	 * Creates an identifier without a process metadata manager or workflow config.
	 * 
	 * @param featureSetName
	 * @param forRoleLabeling
	 * @param classifierType
	 * @param cf
	 * @throws Exception
	 */
	public SVMArgumentIdentifier(String featureSetName, 
								 boolean forRoleLabeling, 
								 String classifierType, 
								 IClassifierFactory cf,
								 CharSetEncoding csEncoding) throws Exception {
		
		// Same setup as the workflow constructor, but with no metadata manager or workflow file
		// passed to the superclass.
		super(null, null);
		
		this.featureSetName = featureSetName;
		this.forRoleLabeling = forRoleLabeling;
		this.classifierType = classifierType;
		this.cf = cf;
		this.csEncoding = csEncoding;
		
		// initializes the shared frames repository
		EligibleFramesRepository.getInstance(SRLConstants.svmSRLInfoXMLFile);
		
		fsMan = new FeatureStatsMan(featureSetName, this.csEncoding);
		if (forRoleLabeling) {
			
			fsMan.setUseFeatureIndicesFile(true);
			
		}
		featuresRep = EligibleFeaturesRepository.getInstance(featureSetName);
		if (featureSetName.equals("XUE_PALMER_IDENT") || 
			featureSetName.equals("EXTENDED_XUE_PALMER_IDENT") ||
			featureSetName.equals("EXT_SEM_XUE_PALMER_IDENT")) {
			
			useXuePalmer = true;
		}		
	}

	/**
	 * Delegates to fsMan, so it must be called before a process that builds the feature-type map
	 * if a non-default indices file is wanted.
	 */
	public void setFeatureIndicesFile(String featureIndicesFile) {
		fsMan.setFeatureIndicesFile(featureIndicesFile);
	}

	/**
	 * Builds labelled ARG/NULL training instances from the ser-file and the index XML, saves them
	 * to svm-file if one is configured, writes the XML map, and returns the list.
	 */
	@SuppressWarnings("unchecked")
	public List<DataInstance> prepareSVMData(ProcessConfigurator pc) throws Exception {
		
		_lm.info("prepareSVMData --");
		String serFile = pc.getValue("ser-file");
		// The ser-file path is adjusted before deserializing; the other paths here are passed on
		// as read.
		serFile = FileUtils.adjustPath(serFile);

		List<SentenceFeatures> sfList = (List<SentenceFeatures>) GenUtils.deserialize(serFile);

		String indexFile = pc.getValue("xml-index-file");

		String svmFile = pc.getValue("svm-file");

		String di2XMLMapFile = pc.getValue("di2xml-map-file");

		String featureIndicesFile = pc.getValue("feature-indices-file");

		boolean usePB = pc.getBoolValue("use-pb");
		
		pc.dump();

		_lm.info("featureSetName:" + featureSetName);

		XMLStreamWriter writer = AbstractDI2XMLMapper.createXmlStreamWriter(di2XMLMapFile, csEncoding);
		this.xmlMapper = new DataInstance2XMLMapper(featureSetName, writer, true);

		// -----------------------------------------------------------------
		LabeledDataXMLManager xmlMan = new LabeledDataXMLManager(indexFile, csEncoding);

		// Must precede prepFeatureTypeMap so the map is built against this indices file.
		fsMan.setFeatureIndicesFile(featureIndicesFile);
		// Keys let each index sentence find its features; a sentence whose key is absent is
		// printed and contributes no instances.
		Map<String, SentenceFeatures> sfIdMap = SRLDataPrepUtils.createSentenceFeatureIDMap(sfList, _lm);

		// This would prepare feature index map

		LinkedHashMap<String, FeatureType> ftMap = fsMan.prepFeatureTypeMap(sfList, xmlMan.getIterator(), sfIdMap, true, featureSetName, usePB);

		List<DataInstance> instanceList = new ArrayList<DataInstance>();

		// A single generator for all sentences, so instance ids are unique within this run and
		// line up with the XML map entries.
		SimpleSequentialIDGenerator idGen = new SimpleSequentialIDGenerator();

		// PropBank data is read through FileInfo and labelled by PAS spans; FrameNet data is read
		// element by element and labelled by eligible frame elements.
		if (usePB) {
			
			// The PropBank branch no longer needs the XML manager once the feature-type map is
			// built.
			xmlMan = null;
			FileInfo fi = new FileInfo(indexFile, csEncoding);
			for (DocumentInfo di : fi.getDiList()) {
				for (SentenceInfo si : di.getSiList()) {

					String key = GenUtils.prepKey(si);
					SentenceFeatures sf = (SentenceFeatures) sfIdMap.get(key);
					if (sf != null) {
						prepDataInstances4ArgIdentificationPB(si, sf, ftMap, instanceList, useXuePalmer, idGen);

					}
					else {
						System.out.println(si.getText().getText());
					}
				}
			}			
		}
		// FN
		else {

			SentenceElementIterator stIter = xmlMan.getIterator();
			while (stIter.hasNext()) {
				Element stElem = stIter.nextStElem();
				String sentence = stElem.getChildTextTrim("text");

				String key = GenUtils.prepKey(stIter);
				SentenceFeatures sf = sfIdMap.get(key);
				if (sf != null) {

					prepDataInstances4ArgIdentification(sentence, sf, stElem, ftMap, instanceList, useXuePalmer, idGen);

				}
				else {
					System.out.println(sentence);
				}
			}
		}

		if (showInstances) {
			SRLDataPrepUtils.dumpInstances(instanceList);
		}

		// The SVM file is optional; without it the instances are only returned and mapped to XML.
		if (svmFile != null) {
			SRLDataPrepUtils.saveSVMFile(svmFile, instanceList, csEncoding);
		}

		System.out.println("# skipped:" + skipped);
		System.out.println("# of instances: " + instanceList.size());

		_lm.info("finished prepSVMTrainingData4ArgIdent");
		
		// Saving closes out this run's mapping; clearing the field means later identification
		// calls see no training mapper.
		xmlMapper.saveXML(di2XMLMapFile, csEncoding);
		this.xmlMapper = null;
		
		return instanceList;
	}


	/**
	 * Trains an SVM model for the purpose of argument identification. C and
	 * j are either optimized on a hold-out split, read from the stored
	 * optimum parameters, or left at their defaults. Optionally trains
	 * probabilistic outputs afterwards.
	 * 
	 * @param pc
	 *            svm process config
	 * @throws Exception
	 */
	public void trainArgIndentifier(ProcessConfigurator pc) throws Exception {
		_lm.info("trainArgIndentifier -- ");
		pc.dump();

		ClassifierParams params = new ClassifierParams();

		String svmFile = pc.getValue("svm-file");
		boolean useCostFactor = pc.getBoolValue("use-cost-model");

		// The training file is the svm-file itself; the model name swaps the last extension, e.g.
		// "ai.dat" gives "ai.mdl".
		String trFile = svmFile;
		String mdlFile = trFile.replaceFirst("\\.\\w+$", ".mdl");

		// C stays at -1 unless the grid search or the stored optimum supplies a value.
		double C = -1;
		double costFactor = 1;
		// A grid search runs only when both the flag and a grid string are configured; it also
		// stores its winner for later ai-use-opt runs.
		if (pc.getBoolValue("ai-do-opt") && pc.getValue("ai-opt-grid") != null) {
			
			Map<String, Double> bestParams = optimize(pc);
			C = ((Double) bestParams.get("C")).doubleValue();
			costFactor = ((Double) bestParams.get("j")).doubleValue();
		}
		else if (pc.getBoolValue("ai-use-opt")) {
			
			OptParamsRepository opRep = OptParamsRepository.getInstance();
			OptParamsRepository.OptParams optParams = opRep.get("ident");
			if (optParams != null) {
				
				C = optParams.getCopt();
				costFactor = optParams.getJopt();
			}
			else {
				
				_lm.warn("No optimum params can be read from db! Using the defaults...");
				// Default cost factor is 50 with the cost model and 1 without, the same as in the
				// final branch.
				costFactor = (useCostFactor ? 50 : 1);
			}
		}
		else {

			costFactor = (useCostFactor ? 50 : 1);
		}

		ParamInfo pi = new ParamInfo(1);
		pi.setC(C);
		pi.setCostFactor(costFactor);
		// No test file is given, so this call only trains and writes the model.
		params.put(trFile, mdlFile, null, pi);
		ITrainer trainer = cf.createTrainer(classifierType, params);
		trainer.train();

		// backup a copy of the file 
		FileUtils.copyFile(svmFile, (svmFile + ".bak"));
		
		boolean useProbabilisticOutputs = pc.getBoolValue("use-prob-outputs");
		if (useProbabilisticOutputs) {
			
			// A local manager shadowing the field, so the probabilistic-output setup cannot change
			// the field's indices file.
			FeatureStatsMan fsMan = new FeatureStatsMan(featureSetName, csEncoding);
			String featureIndicesFile = pc.getValue("feature-indices-file");
			featureIndicesFile = FileUtils.adjustPath(featureIndicesFile);
			fsMan.setFeatureIndicesFile(featureIndicesFile);
			
			// Fixed seeds are passed to the output manager together with a 0.25 hold-out fraction.
			long[] seeds = {22826383638l, 3829464469l, 89473l};
			String spoiMapFile = pc.getValue("spoi-map-file");
			
			// The probabilistic-output step uses its own cost factor, 15 with the cost model and 1
			// without, replacing any optimized j here.
			costFactor = (useCostFactor ? 15 : 1);
			List<String> svmTrainFiles = new ArrayList<String>(1);
			svmTrainFiles.add(svmFile);
			
			params.put("fsMan", fsMan);
			params.put("seeds", seeds);
			params.put("featureRep", featuresRep);
			params.putStr("spoiMapFile", spoiMapFile);
			params.putStr("featureSetName", featureSetName);
			params.putReal("holdOutFrac", .25);
			params.putReal("costFactor", costFactor);
			params.put("svmTrainFiles", svmTrainFiles);			
			params.put("classifier.factory", cf);
			params.putStr("classifier.type", classifierType);
			
			ProbSVMOutputManager outMan = ProbSVMOutputManager.create(params);
			outMan.train();
		}
	}

	/**
	 * 
	 * @param pc
	 * @return a map containing optimum parameter settings with keys C - for
	 *         cost parameter and j for cost factor
	 * @throws Exception
	 */
	Map<String, Double> optimize(ProcessConfigurator pc) throws Exception {

		// Grid search for C and j: each combination is trained on three quarters of svm-file and
		// scored by F1 on the remaining quarter.
		String svmFile = pc.getValue("svm-file");

		DataReader trainReader = new DataReader(svmFile);

		// A fresh random seed means the hold-out split, and so the chosen parameters, can differ
		// from run to run.
		long seed = new Random().nextLong();

		// hold out a quarter of the data for testing
		DataSplitter ds = new DataSplitter(trainReader, 0.25, seed);
		ds.split();

		// Derived names replace the last extension, e.g. "ai.dat" gives "ai_opt.dat", "ai_opt.mdl"
		// and "ai_opt_test.dat".
		String trFile = svmFile.replaceFirst("\\.\\w+$", "_opt.dat");
		String mdlFile = svmFile.replaceFirst("\\.\\w+$", "_opt.mdl");
		String holdOutTestFile = svmFile.replaceFirst("\\.\\w+$", "_opt_test.dat");

		DataWriter.save(ds.getTrainingList(), trFile);
		DataWriter.save(ds.getTestList(), holdOutTestFile);

		String optParamsStr = pc.getValue("ai-opt-grid");
		Set<String> validParamSet = new HashSet<String>();
		validParamSet.add("C");
		validParamSet.add("j");

		// Only C and j are accepted as grid parameter names.
		ParamParser pp = new ParamParser(optParamsStr, validParamSet);
		pp.parse();
		Map<String, List<Double>> paramGridMap = pp.getParamGridMap();
		System.out.println(paramGridMap);

		// best params
		Map<String, Double> bestParamsMap = new HashMap<String, Double>(7);
		// Starting below any real F1 means the first scored combination is always recorded; later
		// ones replace it only with a strictly higher F1, so ties keep the earlier combination.
		double bestF1 = -1;
		SMO.Permutation perm = new SMO.Permutation(paramGridMap);

		double C = -1;
		double costFactor = 1;
		while (perm.hasNext()) {

			perm.advance();

			C = perm.getValue("C", C);
			costFactor = perm.getValue("j", costFactor);

			ClassifierParams params = new ClassifierParams();

			ParamInfo pi = new ParamInfo(1);
			pi.setC(C);
			pi.setCostFactor(costFactor);
			// Every combination trains into the same _opt.mdl file, so each test below reads the
			// model just trained.
			params.put(trFile, mdlFile, null, pi);
			ITrainer trainer = cf.createTrainer(classifierType, params);
			trainer.train();				

			ClassifierParams cp = new ClassifierParams();
			cp.put(trFile, mdlFile, holdOutTestFile);
			IClassifier classifier = cf.createClassifier(classifierType, cp);
			classifier.classify();
			
			TestStats testStats = classifier.getTestStats();
			

			double F1 = testStats.getF1();
			if (F1 > bestF1) {
				bestParamsMap.put("C", new Double(C));
				bestParamsMap.put("j", new Double(costFactor));

				bestF1 = F1;
			}
		}

		// If the grid yields no combination, the map stays empty and unboxing its null entries
		// below throws a NullPointerException.
		System.out.println("best F1:" + bestF1 + " for C:" + bestParamsMap.get("C") 
		+ ", j=" + bestParamsMap.get("j"));
		
		// Stored under "ident", the key trainArgIndentifier reads when ai-use-opt is set.
		OptParamsRepository opRep = OptParamsRepository.getInstance();
		opRep.addOptParams("ident", ((Double)bestParamsMap.get("C")).doubleValue(), 
					((Double)bestParamsMap.get("j")).doubleValue());
		
		return bestParamsMap;
	}
	
	
	/**
	 * Applies SGMA to a previously trained SVM model.
	 * 
	 * @param pc
	 * @throws Exception
	 */
	public void prepareSGMA(ProcessConfigurator pc) throws Exception {
		// Approximates a trained SVM model with an SGMA model, which identifyArguments uses when
		// use-sgma is set.
		_lm.info("****** prepareSGMA");

		String modelFile = pc.getValue("svm-model-file");
		String trDatFile = pc.getValue("svm-file");
		long seed = NumberUtils.getLong(pc.getValue("seed"));
		// 500 is the default passed to the conversion when max-num-sv is not given as an integer.
		int maxNumSV = NumberUtils.toInt(pc.getValue("max-num-sv"), 500);
		_lm.info("modelFile:" + modelFile);
		_lm.info("training Data File:" + trDatFile);
		_lm.info("seed:" + seed + " max-num-sv:" + maxNumSV);

		String sgmaModelFile = pc.getValue("sgma-model-file");
		// Fixed tolerance passed to SGMA along with the support-vector cap and seed.
		double sparsityTol = .005;

		SGMA sgma = new SGMA(modelFile, trDatFile, sparsityTol, maxNumSV, seed);
		sgma.approximate();

		SGMAModel model = sgma.getModel();
		model.saveModel(sgmaModelFile);

		_lm.info("saved SGMA model file:" + sgmaModelFile);

		_lm.info("done prepareSGMA");
	}

	/**
	 * Given training data, applies argument identification then saves the
	 * phrases that remain argument candidates in serialized form.
	 * 
	 * @param pc
	 *            identify-train-args process configuration
	 */
	@SuppressWarnings("unchecked")
	public void identifyAndFilterArguments(ProcessConfigurator pc)
			throws Exception {
		
		// Training-side identification: every phrase becomes an unlabelled instance, the trained
		// identifier classifies them, and the ser-file is rewritten with the survivors.
		_lm.info("identifyAndFilterArguments ---");
		pc.dump();

		_lm.info("featureSetName:" + featureSetName);
		String serFile = pc.getValue("ser-file");
		String svmFile = pc.getValue("svm-file");
		String di2XMLMapFile = pc.getValue("di2xml-map-file");
		boolean usePB = pc.getBoolValue("use-pb");

		List<SentenceFeatures> sfList = (List<SentenceFeatures>) GenUtils.deserialize(serFile);
		Map<String, SentenceFeatures> sfIdMap = SRLDataPrepUtils.createSentenceFeatureIDMap(sfList, _lm);

		// Forces feature indexing from the indices file before the feature-type map is built.
		fsMan.setUseFeatureIndicesFile(true);
		LinkedHashMap<String, FeatureType> ftMap = fsMan.prepFeatureTypeMap(sfList, null, sfIdMap, false, featureSetName, usePB);
		
		XMLStreamWriter writer = AbstractDI2XMLMapper.createXmlStreamWriter(di2XMLMapFile, csEncoding);
		DataInstance2XMLMapper testXmlMapper = new DataInstance2XMLMapper(featureSetName, writer, true);
		List<DataInstance> instanceList = new ArrayList<DataInstance>();
		List<SPFeatureIndexInfo> spfIdxInfoList = new ArrayList<SPFeatureIndexInfo>();
		SimpleSequentialIDGenerator idGen = new SimpleSequentialIDGenerator();
		List<SentenceFeatures> filteredSFList = new ArrayList<SentenceFeatures>(sfList.size());
		for (SentenceFeatures sf : sfList) {

			// With no sentence map every instance is labelled N/A, no gold spans are looked up,
			// and no phrases are added to the filtered copies.
			prepTestDataInstances(sf, ftMap, instanceList, idGen, testXmlMapper, spfIdxInfoList, null, false, filteredSFList, usePB);
		}

		if (svmFile != null) {
			SRLDataPrepUtils.saveSVMFile(svmFile, instanceList, csEncoding);
		}

		testXmlMapper.saveXML(di2XMLMapFile, csEncoding);
		
		// The filtered copies go to AIfilteredSFList.ser in the directory of the di2xml map file.
		saveFilteredSFList(di2XMLMapFile, filteredSFList);
		
		filteredSFList = null;

		// Classifies the instances just written to svm-file and rewrites ser-file; svm-file must
		// be configured, since identifyArguments derives names from it.
		identifyArguments(pc, spfIdxInfoList);
	}

	/**
	 * 
	 * @param pc
	 *            identify-args process configuration
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public void identifyAndFilterTestArguments(ProcessConfigurator pc) throws Exception {
		
		// Test-side identification: with labels provided, phrases are kept by their gold spans
		// without classification; otherwise the classifier decides.
		_lm.info("identifyAndFilterTestArguments ---");

		pc.dump();

		String serFile = pc.getValue("ser-file");

		String svmFile = pc.getValue("svm-file");
		
		String di2XMLMapFile = pc.getValue("di2xml-map-file");

		String featureIndicesFile = pc.getValue("feature-indices-file");

		String indexXMLFile = pc.getValue("index-xml-file");

		boolean labelsAreGiven = pc.getBoolValue("labels-provided");
		boolean usePB = pc.getBoolValue("use-pb");
		
		System.out.println("identifyAndFilterTestArguments: indexXMLFile:" + indexXMLFile);
		FileInfo fi = new FileInfo(indexXMLFile, csEncoding);
		// Keys come from GenUtils.prepKey and are later looked up with the local prepKey, so both
		// must produce the same form.
		Map<String, SentenceInfo> siMap = new HashMap<String, SentenceInfo>();
		for (DocumentInfo di : fi.getDiList()) {
			
			for (SentenceInfo si : di.getSiList()) {
				siMap.put(GenUtils.prepKey(si), si);
			}
		}
		
		// Only role-labelling runs read the configured indices file; otherwise fsMan keeps its
		// earlier settings.
		if (forRoleLabeling) {
			 
			featureIndicesFile = FileUtils.adjustPath(featureIndicesFile);
			fsMan.setFeatureIndicesFile(featureIndicesFile);
			
			fsMan.setUseFeatureIndicesFile(true);
		}
		

		List<SentenceFeatures> sfList = (List<SentenceFeatures>) GenUtils.deserialize(serFile);
		Map<String, SentenceFeatures> sfIdMap = SRLDataPrepUtils.createSentenceFeatureIDMap(sfList, _lm);


		LinkedHashMap<String, FeatureType> ftMap = fsMan.prepFeatureTypeMap(sfList, null, sfIdMap, false, this.featureSetName, usePB);

		XMLStreamWriter writer = AbstractDI2XMLMapper.createXmlStreamWriter(di2XMLMapFile, csEncoding);
		DataInstance2XMLMapper testXmlMapper = new DataInstance2XMLMapper(featureSetName, writer, true);

		List<DataInstance> instanceList = new ArrayList<DataInstance>();
		List<SPFeatureIndexInfo> spfIdxInfoList = new ArrayList<SPFeatureIndexInfo>();

		SimpleSequentialIDGenerator idGen = new SimpleSequentialIDGenerator();
		List<SentenceFeatures> filteredSFList = new ArrayList<SentenceFeatures>(sfList.size());
		for (SentenceFeatures sf : sfList) {

			prepTestDataInstances(sf, ftMap, instanceList, idGen, testXmlMapper, spfIdxInfoList, siMap, labelsAreGiven, filteredSFList, usePB);
		}

		if (svmFile != null) {
			SRLDataPrepUtils.saveSVMFile(svmFile, instanceList, csEncoding);
		}

		testXmlMapper.saveXML(di2XMLMapFile, csEncoding);

		saveFilteredSFList(di2XMLMapFile, filteredSFList);
		
		filteredSFList = null;

		// With gold labels, prepTestDataInstances has already kept only ARG phrases, so filtering
		// only rebuilds and saves the lists.
		if (labelsAreGiven) {

			filterArguments(pc, spfIdxInfoList);
		}
		else {

			identifyArguments(pc, spfIdxInfoList);
		}
	}
	
	/**
	 * A path with no parent directory makes getParent null, so the file is resolved against the
	 * working directory.
	 */
	protected void saveFilteredSFList(String aPath, List<SentenceFeatures> filteredSFList) throws IOException {

		File f = new File(FileUtils.adjustPath(aPath));
		File serFile = new File(f.getParent(), "AIfilteredSFList.ser");
		System.out.println("saveFilteredSFList - serFile:" + serFile);
		GenUtils.serialize(filteredSFList, serFile.getAbsolutePath());
	}

	/**
	 * 
	 * @param pc
	 *            identify-args or identify-train-args process configuration
	 * @throws Exception
	 */
	protected void identifyArguments(ProcessConfigurator pc, List<SPFeatureIndexInfo> spfIdxInfoList) throws Exception {
		// Classifies the instances in svm-file, drops rejected phrases from each
		// SPFeatureIndexInfo, and overwrites ser-file with the remaining sentences.
		String svmFile = pc.getValue("svm-file");
		String mdlFile = pc.getValue("svm-model-file");
		boolean useProbabilisticOutputs = pc.getBoolValue("use-prob-outputs");
		boolean useSGMA = pc.getBoolValue("use-sgma");
		
		// ".dat" at the end of svm-file is swapped for ".pred"; another name gets ".pred" appended,
		// so predictions never go to the data file itself.
		String predFile = svmFile.replaceFirst("(\\.dat)?$", ".pred");
		// -----------------------------------------------------------------
		// identify arguments ...

		if (useSGMA && useProbabilisticOutputs)
			throw new Exception("SGMA and probabilistic ouputs don't go together!");
		
		IClassifier classifier = null;
		if (useSGMA) {

			String sgmaModelFile = pc.getValue("sgma-model-file");
			ClassifierParams params = new ClassifierParams();
			// The svm-file is passed as both data and test file, so the classifier predicts on the
			// instances just written.
			params.put(svmFile, sgmaModelFile, svmFile);
			params.putStr("prediction.file", predFile);
			
			classifier = new SVMSGMAClassifier(params);
			_lm.info("Running (SGMA) classifier " + (new File(sgmaModelFile).getName()));
		}
		else {

			// it needs testFile, modelFile, predFile ...
			ClassifierParams params = new ClassifierParams();
			params.put(svmFile, mdlFile, svmFile);
			params.putStr("prediction.file", predFile);
			classifier = cf.createClassifier(classifierType, params);
			_lm.info("Running classifier " + (new File(mdlFile).getName()));
		}

		// Keys are instance ids, which filterPhrases looks up in the id map built below.
		Map<Integer, Float> id2PredMap = classifier.classify();

		SVMProbOutInfo spoi = null;
		if (useProbabilisticOutputs) {
			
			String spoiMapFile = pc.getValue("spoi-map-file");
			Map<String, SVMProbOutInfo> classifierID2SPOIMap = ProbSVMOutputManager.loadClassifier2SPOIMap(spoiMapFile);
			// Only the first entry the map's iterator yields is used; an empty map makes next()
			// throw NoSuchElementException.
			spoi = (SVMProbOutInfo) classifierID2SPOIMap.values().iterator().next();
			Assertion.assertNotNull(spoi);
		}
		// -----------------------------------------------------------------
		// given instanceId, TIntObjectHashMap maps it to corresponding SPFeatureIndexInfo object ...
		TIntObjectHashMap instanceId2SPFIMap = new TIntObjectHashMap();
		// Ids are unique across sentences because one generator numbered them all, so one flat map
		// can cover every sentence.
		for (SPFeatureIndexInfo spfi : spfIdxInfoList) {
			
			if (spfi.instanceId2PFMap != null) {
				for (TIntObjectIterator iter = spfi.instanceId2PFMap.iterator(); iter.hasNext(); ) {
					
					iter.advance();
					int instanceId = iter.key();
					instanceId2SPFIMap.put(instanceId, spfi);
				}
			}
		}

		filterPhrases(useProbabilisticOutputs, id2PredMap, spoi, instanceId2SPFIMap);

		instanceId2SPFIMap = null;
		
		// prepare filtered sentence features list out of spfIdxInfoList
		List<SentenceFeatures> sfList = new ArrayList<SentenceFeatures>(spfIdxInfoList.size());
		
		// A sentence whose phrases were all removed is dropped; the others get their original
		// SentenceFeatures mutated to hold only surviving phrases.
		for (Iterator<SPFeatureIndexInfo> it = spfIdxInfoList.iterator(); it.hasNext();) {
			
			SPFeatureIndexInfo spfi = it.next();
			
			if (spfi.pfList != null && !spfi.pfList.isEmpty()) {
			
				SentenceFeatures sf = spfi.sf;
				sf.setPhraseList(spfi.pfList);
				sfList.add(sf);
			}
		}

		String serFile = pc.getValue("ser-file");
		
		// backup unfiltered data 
		FileUtils.copyFile(serFile, (serFile + ".unfiltered"));
		GenUtils.serialize(sfList, serFile);
	}

	/**
	 * 
	 * @param pc
	 *            identify-train-args or identify-args process configuration
	 * @param spfIdxInfoList
	 * @throws Exception
	 */
	protected void filterArguments(ProcessConfigurator pc, List<SPFeatureIndexInfo> spfIdxInfoList) throws Exception {

		// Rebuilds the sentence list from the recorded phrases with no classification; with gold
		// labels those are exactly the ARG phrases.
		List<SentenceFeatures> sfList = new ArrayList<SentenceFeatures>(spfIdxInfoList.size());
		
		for (Iterator<SPFeatureIndexInfo> it = spfIdxInfoList.iterator(); it.hasNext();) {
			
			SPFeatureIndexInfo spfi = it.next();
			
			if (spfi.pfList != null && !spfi.pfList.isEmpty()) {
				
				SentenceFeatures sf = spfi.sf;
				sf.setPhraseList(spfi.pfList);
				sfList.add(sf);
			}
		}

		String serFile = pc.getValue("ser-file");
		
		// Like identifyArguments, keeps an .unfiltered copy before overwriting ser-file.
		FileUtils.copyFile(serFile, (serFile + ".unfiltered"));
		GenUtils.serialize(sfList, serFile);
	}

	/**
	 * Removes each phrase the classifier rejects from its sentence's record. With probabilistic
	 * outputs, a phrase is dropped when its probability is below 0.7. Otherwise it is dropped when
	 * the raw output is negative, so -0.3 is removed and 0.0 is kept.
	 */
	protected void filterPhrases(boolean useProbabilisticOutputs,
			Map<Integer, Float> id2SVMOutMap, SVMProbOutInfo spoi,
			TIntObjectHashMap instanceId2SPFIMap) {
		
		int filteredCount = 0;
		for (Iterator<Integer> it = id2SVMOutMap.keySet().iterator(); it.hasNext();) {
			
			Integer id = it.next();
			float svmOut = ((Float) id2SVMOutMap.get(id)).floatValue();
			
			// Every predicted id must be registered; an unknown id yields null and
			// removePhraseFeature then throws a NullPointerException.
			SPFeatureIndexInfo spfi = (SPFeatureIndexInfo) instanceId2SPFIMap.get(id);
			
			// filter out phrase features identified as NULL
			if (useProbabilisticOutputs) {
				
				float condProp = spoi.calculateProbability(svmOut);
				if (condProp < 0.7) {

					spfi.removePhraseFeature(id);
				}
			}
			else {

				if (svmOut < 0) {
				
					spfi.removePhraseFeature(id);
					filteredCount++;
				}
			}
		}
		_lm.info("Argument candidates Filtered:" + filteredCount + " out of " + id2SVMOutMap.size());
	}

	/**
	 * Builds one instance per candidate phrase of a sentence and records phrase ids in a new
	 * SPFeatureIndexInfo. When stMap is given, phrases are labelled ARG or NULL against the gold
	 * spans, and the non-argument phrases are added to a filtered copy.
	 */
	public void prepTestDataInstances(SentenceFeatures sf, LinkedHashMap<String, FeatureType> ftMap, List<DataInstance> instanceList,
			SimpleSequentialIDGenerator idGen, DataInstance2XMLMapper testXmlMapper, List<SPFeatureIndexInfo> spfIdxInfoList, 
			Map<String, SentenceInfo> stMap, boolean labelsAreGiven, 
			List<SentenceFeatures> filteredSFList, boolean usePB) throws Exception {
		
		List<PhraseFeatures> pfList = sf.getPhraseList();

		Set<PhraseFeatures> rolePFSet = null;
		// The copy is appended before any checks, so even a sentence that returns early below
		// contributes an entry.
		SentenceFeatures filteredSF = new SentenceFeatures(sf);
		filteredSFList.add(filteredSF);
		
		// When stMap is non-null a missing key is reported and the sentence yields no instances.
		if (stMap != null) {

			String key = prepKey(sf);
			SentenceInfo si = stMap.get(key);
			// this should not happen ..
			if (si == null) {
				
				System.err.println("No matching element for key:" + key);
				return;
			}
			String frame = null;
			if (!usePB)
				frame = si.getFrame();
			String sentence = si.getText().getText();
			
			EligibleFramesRepository repository = EligibleFramesRepository.getInstance();
			
			rolePFSet = new HashSet<PhraseFeatures>(11);
			// PropBank spans must match a phrase's range exactly; FrameNet labels must be eligible
			// for the frame and are matched by partial text.
			if (usePB) {
				
				List<PASLabelInfo> pliList = si.getPasLabelList();
				if (pliList != null) {
					
					for (PASLabelInfo pli : pliList) { 
						int startIdx = pli.getStartIdx();
						int endIdx = pli.getEndIdx();
						// The label offsets must satisfy 0 <= start <= end <= sentence length, or
						// substring throws.
						String constituent = sentence.substring(startIdx, endIdx);
						PhraseFeatures pf = SRLUtils.findPhraseFeaturesExact(startIdx, endIdx, pfList);
						if (pf != null) {
							
							rolePFSet.add(pf);
						} else {
							
							System.err.println("No phrase alignment/match for cons:" + constituent + " key:" + GenUtils.prepKey(si));
						}
					}
				}
			}
			// FN
			else {
				
				List<LabelInfo> labelList = si.getLabelList();
				if (labelList == null) {
				   
				   labelList = new ArrayList<LabelInfo>(0);
				}
				
				for (LabelInfo li : labelList) {

					String feType = li.getFeType();
					String feName = li.getFe();
					
					if (!repository.isFrameElementEligible(frame, feName, feType)) {
						
						continue;
					}
					int startIdx = li.getStartIdx();
					int endIdx = li.getEndIdx();
					String constituent = sentence.substring(startIdx, endIdx);
					
					PhraseFeatures pf = SRLUtils.findPhraseFeaturesWithPartialMatch(constituent, pfList);
					if (pf != null) {
						
						rolePFSet.add(pf);					
					}
				}
			}
			
			// The filtered copy receives only phrases that are not gold arguments.
			for (Iterator<PhraseFeatures> it = pfList.iterator(); it.hasNext(); ) {
				
				PhraseFeatures pf = it.next();
				
				if (!rolePFSet.contains(pf)) {
					
					filteredSF.addPhraseFeatures(pf);
				}
			}	
		}
		
		SPFeatureIndexInfo spfi = new SPFeatureIndexInfo(sf);
		for (PhraseFeatures pf : pfList) {

			int instanceIdx = idGen.nextID();

			// N/A marks instances built without a sentence map; with a map every phrase is ARG or
			// NULL.
			String label = "N/A";
			if (rolePFSet != null) {
				
				label = (rolePFSet.contains(pf) ? "ARG" : "NULL");
			}
			
			// With gold labels only ARG phrases become instances; the id drawn above is still
			// consumed, so instance ids can have gaps.
			if (labelsAreGiven && rolePFSet != null && !label.equals("ARG")) {
				
				continue;
			}

			DataInstance dataInstance = new DataInstance(0, label, 10, String.valueOf(instanceIdx));

			// Features are added the same way whether or not the Xue-Palmer set is in use, unlike
			// the training prep methods.
			SRLDataPrepUtils.addFeatures(sf, ftMap, pf, dataInstance, this.featuresRep);
			dataInstance.checkIntegrity();

			if (testXmlMapper != null) {
				
				testXmlMapper.addInstanceToStream(
						null, 
						null, 
						null, 
						sf, 
						ftMap, 
						pf, 
						instanceIdx, 
						label);
			}

			instanceList.add(dataInstance);
			// Registering the phrase under its id lets filterPhrases remove it later by classifier
			// output.
			spfi.addPhraseFeature(pf, instanceIdx);

		}
		
		// Added even when no phrase was registered; such a record keeps null lists and is skipped
		// when lists are rebuilt.
		spfIdxInfoList.add(spfi);
	}

	/**
	 * Key form is docIdx_idx_placeIdx_predicate; e.g. document 3, sentence 12, place 0 and
	 * predicate "give" give "3_12_0_give".
	 */
	protected String prepKey(SentenceFeatures sf) {
		
		StringBuilder buf = new StringBuilder();
		
		buf.append(sf.getDocIdx()).append('_');
		buf.append(sf.getIdx()).append('_');
		buf.append(sf.getPlaceIdx()).append('_');
		buf.append(sf.getPredicate());

		return buf.toString();
	}

	/**
	 * Returns the first phrase whose range has exactly the label's start and end, e.g. a label
	 * spanning 5 to 17 matches only a phrase ranging 5 to 17; null if none does.
	 */
	public static PhraseFeatures findMatchingPhraseFeatures(PASLabelInfo pli, List<PhraseFeatures> pfList) {
		
		for (PhraseFeatures pf : pfList) {
			
			Range r = pf.getPhraseRange();
			if (r.getStartIdx() == pli.getStartIdx() && r.getEndIdx() == pli.getEndIdx()) {
				
				return pf;
			}
		}
		
		return null;
	}
	
	/**
	 * PropBank training instances: each matched PAS label yields a +1 ARG instance, then every
	 * phrase not matched yields a -1 NULL instance. Two labels matching the same phrase give two
	 * ARG instances.
	 */
	@SuppressWarnings("unchecked")
	protected void prepDataInstances4ArgIdentificationPB(SentenceInfo si, SentenceFeatures sf, LinkedHashMap<String, FeatureType> ftMap, List<DataInstance> instanceList, boolean useXuePalmerSet, SimpleSequentialIDGenerator idGen) throws Exception {

		List<PhraseFeatures> pfList = sf.getPhraseList();
		
		Set<PhraseFeatures> argSet = new HashSet<PhraseFeatures>(7);
		
		String sentence = si.getText().getText();
		
		List<PASLabelInfo> pliList = si.getPasLabelList();
		if (pliList == null) {
			
			// A sentence without PAS labels still yields NULL instances for all its phrases.
			System.out.println(">>>>>>>>> no PAS labels: key:" + GenUtils.prepKey(si) + " S:" + GenUtils.formatText(sentence, 120));
			pliList = new ArrayList<PASLabelInfo>(0);
		}
		
		// Tree type 1 matches constituents by partial text; any other type requires an exact span
		// match.
		int parseTreeType = PropBankUtils.getParseTreeType(si);
		
		for (PASLabelInfo pli : pliList) {
			
			String constituent = sentence.substring(pli.getStartIdx(), pli.getEndIdx());

			PhraseFeatures pf = null;
			if (parseTreeType == 1) {
				pf = SRLUtils.findPhraseFeaturesWithPartialMatch(constituent, pfList);
			}
			else {
				pf = SVMArgumentIdentifier.findMatchingPhraseFeatures(pli, pfList);
			}
			if (pf == null) {
				
				System.err.println("Cannot find a match for constituent '" + constituent 
					+ "' in sentence:" + sentence 
					+ "\nkey:" + GenUtils.prepKey(si));
				
				// Unmatched PropBank labels are reported but, unlike the FrameNet path, not added
				// to skipped.
				continue;
			}
			argSet.add(pf);
			DataInstance dataInstance = null;
			int instanceIdx = idGen.nextID();
			if (useXuePalmerSet) {
				
				dataInstance = SRLDataPrepUtils.prepDataInstanceXuePalmer(
					1, 
					"ARG", 
					sf, 
					ftMap, 
					pf, 
					instanceIdx, featureSetName);
			} else {
				
				dataInstance = SRLDataPrepUtils.prepDataInstance(
					1, 
					"ARG", 
					sf, 
					ftMap, 
					pf, 
					instanceIdx, this.featuresRep);
			}
			if (xmlMapper != null) {
				
				xmlMapper.addInstanceToStream(
						null, // frame 
						null, // feName
						pli.getArgName(), // pbArgName
						sf, 
						ftMap, 
						pf, 
						instanceIdx, 
						"ARG");
			}
			
			instanceList.add(dataInstance);
		}
		
		// argSet filled above decides which phrases are negatives, so positives must be processed
		// first.
		for (PhraseFeatures pf : pfList) {
			
			if (!argSet.contains(pf)) {
				
				DataInstance dataInstance = null;
				int instanceIdx = idGen.nextID();
				
				if (useXuePalmerSet) {
					
					dataInstance = SRLDataPrepUtils.prepDataInstanceXuePalmer(
						-1, 
						"NULL", 
						sf, 
						ftMap, 
						pf, 
						instanceIdx, featureSetName);				
				} else {
					
					dataInstance = SRLDataPrepUtils.prepDataInstance(
						-1, 
						"NULL", 
						sf, 
						ftMap, 
						pf, 
						instanceIdx, this.featuresRep);				
				}
				
				if (xmlMapper != null) {
					
					xmlMapper.addInstanceToStream(
							null, // frame 
							null, // feName
							null, // pbArgName
							sf, 
							ftMap, 
							pf, 
							instanceIdx, 
							"NULL");
				}
				
				instanceList.add(dataInstance);
			}
		}
	}

	/**
	 * Given list of phrase features from sf, prepares data instances either
	 * using Xue Palmer feature set or CPHL feature set.
	 * 
	 * 
	 * @param stElem
	 *            sentence element from index xml file
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	protected void prepDataInstances4ArgIdentification(String sentence, SentenceFeatures sf, Element stElem, LinkedHashMap<String, FeatureType> ftMap,
		List<DataInstance> instanceList, boolean useXuePalmerSet, SimpleSequentialIDGenerator idGen) throws Exception {
		
		List<?> labelElems = stElem.getChildren("label");
		String frame = stElem.getAttributeValue("frame");
		List<PhraseFeatures> pfList = sf.getPhraseList();
		
		Set<PhraseFeatures> argSet = new HashSet<PhraseFeatures>(7);
		
		EligibleFramesRepository repository = EligibleFramesRepository.getInstance();
		// annotated args are prepared first
		for (Iterator<?> iter = labelElems.iterator(); iter.hasNext();) {
			
			Element labelElem = (Element) iter.next();
			String feType = labelElem.getAttributeValue("feType");
			String feName = labelElem.getAttributeValue("fe");
			// Ineligible frame elements are ignored entirely, so their phrases end up as NULL
			// instances.
			if (!repository.isFrameElementEligible(frame, feName, feType)) {
				
				continue;
			}
			// A missing or non-numeric start or end attribute makes parseInt throw a
			// NumberFormatException, aborting the run.
			int startIdx = Integer.parseInt(labelElem.getAttributeValue("start"));
			int endIdx = Integer.parseInt(labelElem.getAttributeValue("end"));
			
			String constituent = sentence.substring(startIdx, endIdx);
			PhraseFeatures pf = SRLUtils.findPhraseFeaturesWithPartialMatch(constituent, pfList);
			if (pf == null) {
				
				_lm.warn("Skipping frame element <" + feName + "> sentence:" + sentence);
				// The unmatched element is counted and its span is never marked as an argument.
				skipped++;
				continue;
			}
			
			argSet.add(pf);
				
			DataInstance dataInstance = null;
			int instanceIdx = idGen.nextID();
			if (useXuePalmerSet) {
			
				dataInstance = SRLDataPrepUtils.prepDataInstanceXuePalmer(
						1, 
						"ARG", 
						sf, 
						ftMap, 
						pf, 
						instanceIdx,
						featureSetName);				
			}
			else {
				
				dataInstance = SRLDataPrepUtils.prepDataInstance(
					1, 
					"ARG", 
					sf, 
					ftMap, 
					pf, 
					instanceIdx, this.featuresRep);
			}
			
			if (xmlMapper != null) {
				
				xmlMapper.addInstanceToStream(
						frame, 
						feName, 
						null,
						sf, 
						ftMap, 
						pf, 
						instanceIdx, 
						"ARG");
			}
			
			instanceList.add(dataInstance);
		}
		
		// build instances for NULLs
		for (PhraseFeatures pf : pfList) {
			
			if (!argSet.contains(pf)) {
							
					DataInstance dataInstance = null;
					int instanceIdx = idGen.nextID();
					if (useXuePalmerSet) {
						
						dataInstance = SRLDataPrepUtils.prepDataInstanceXuePalmer(
								-1, 
								"NULL", 
								sf, 
								ftMap, 
								pf, 
								instanceIdx, featureSetName);
					} else {
						
						dataInstance = SRLDataPrepUtils.prepDataInstance(
							-1, 
							"NULL", 
							sf, 
							ftMap, 
							pf, 
							instanceIdx, this.featuresRep);
					}
					
					if (xmlMapper != null) {
					
						xmlMapper.addInstanceToStream(
								frame, 
								null, 
								null, 
								sf, 
								ftMap, 
								pf, 
								instanceIdx, 
								"NULL");
					}
					
					instanceList.add(dataInstance);
			}
			
		}
		
	}	
	

	public boolean isUseXuePalmer() {
		return useXuePalmer;
	}
	
	/**
	 * Executes a process with the given process name using its process
	 * config information held in the process config file.
	 * 
	 * @param processName
	 * @throws ProcessException
	 */
	@Override
	public void execute(String processName) throws ProcessException {
		
		// Process names with a config but no branch below fall through and run nothing.
		ProcessConfigurator pc = findProcConfig(processName);
		if (pc == null) {
			
			throw new ProcessException("Not a supported process:" + processName);
		}
		
		try { 
			if (processName.equals("ident-prep-svm-data")) {

				this.prepareSVMData(pc);
			}
			else if (processName.equals("ident-train-svm")) {

				this.trainArgIndentifier(pc);
			}
			else if (processName.equals("identify-train-args")) {

				this.identifyAndFilterArguments(pc);
			}
			else if (processName.equals("identify-args")) {

				this.identifyAndFilterTestArguments(pc);
			}
			else if (processName.equals("ident-prep-sgma")) {

				this.prepareSGMA(pc);
			}
		}
		catch (Exception e) {
			
			// Any checked or runtime failure inside a process is rethrown wrapped in a
			// ProcessException.
			throw new ProcessException(e);
		}		
	}	
	
	/**
	 * Ties a sentence to its surviving candidate phrases and to the instance ids they were given,
	 * so classifier outputs can be mapped back to phrases.
	 */
	public static class SPFeatureIndexInfo {
		
		SentenceFeatures sf;
		
		/**
		 * Instance id to phrase; both collections stay null until the first phrase is added.
		 */
		TIntObjectHashMap instanceId2PFMap;
		
		/**
		 * Kept alongside the id map in insertion order; after filtering it becomes the sentence's
		 * new phrase list.
		 */
		List<PhraseFeatures> pfList;
		
		public SPFeatureIndexInfo(SentenceFeatures sf) {
			
			this.sf = sf;
		}
		
		public void addPhraseFeature(PhraseFeatures pf, int instanceId) {
			
			if (instanceId2PFMap == null) {
				
				instanceId2PFMap = new TIntObjectHashMap(11);
				this.pfList = new ArrayList<PhraseFeatures>(10);
			}
			
			instanceId2PFMap.put(instanceId, pf);
			this.pfList.add(pf);			
		}
		
		public void removePhraseFeature(int instanceId) {
			
			if (instanceId2PFMap == null) {
				
				return;
			}
			// An id not in the map makes remove return null, and removing null from the list
			// leaves it unchanged unless it holds a null.
			PhraseFeatures pf = (PhraseFeatures) instanceId2PFMap.remove(instanceId);
			this.pfList.remove(pf);
		}
	}

	@Override
	public String[] getSupportedProcessNames() {
	
		// Each name must match a branch in execute for that process to do anything.
		return new String[] { 
				"ident-prep-svm-data", 
				"ident-train-svm", 
				"identify-args", 
				"identify-train-args",
				"ident-prep-sgma"
		};
	}
	

}

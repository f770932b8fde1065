/*
 * Labels semantic roles in sentences by running one binary classifier per frame element, and
 * optionally one per frame, over a shared test file. It then merges the outputs for each sentence
 * into predictions. srlPreproc either builds the predicate-to-frame-element map, the instance map
 * and the classifier outputs from files (optionally serializing them), or restores them from the
 * serialized file. labelRoles then visits each sentence once, gathers positive outputs into
 * SentenceResults, picks a frame and non-overlapping roles in preparePrediction, and passes each
 * PredictionInfo to the XML generator and the interceptor. siiMap, pfeiMap, rcMap and fcMap are
 * shared between these steps, so srlPreproc must run before labelRoles.
 */
package dorvefen.nlp.sp;

import dorvefen.learning.svm.SVMProbOutInfo;
import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.classification.ClassifierParams;
import dorvefen.nlp.common.classification.IClassifier;
import dorvefen.nlp.common.classification.IClassifierFactory;
import dorvefen.nlp.common.classification.InstanceInfo;
import dorvefen.nlp.common.classification.SentenceInstancesInfo;
import dorvefen.nlp.common.util.SRLUtils;
import dorvefen.nlp.fn.xml.EligibleFramesRepository;
import dorvefen.nlp.fn.xml.FrameMan;
import dorvefen.nlp.sp.common.Utilities;
import dorvefen.nlp.sp.interceptors.ISRLInterceptor;
import dorvefen.nlp.sp.interceptors.SRLabelerReportInterceptor;
import dorvefen.nlp.sp.sequence.fsd.FSDMan;
import dorvefen.nlp.types.PredicateFEInfo;
import dorvefen.nlp.types.Range;
import dorvefen.nlp.util.StringUtils;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.LogMultiplexer;

import gnu.trove.TIntObjectHashMap;
import gnu.trove.TIntObjectIterator;
import gnu.trove.TObjectIntHashMap;
import gnu.trove.TObjectIntIterator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.jdom.Element;

/**
 * Uses support vector machines for semantic role labeling.
 */
public class SVMSemanticRoleLabeler implements Serializable, ISemanticRoleLabeler {
	/**
	 * Loaded from the properties file by the two-argument constructor; the long constructor holds
	 * only a placeholder entry, and the no-argument constructor leaves it null. main reads
	 * srl.goldStandardFile from it.
	 */
	protected Properties props;

	/**
	 * Source of pfeiMap through SRLUtils.prepPredicateFEInfoMap; main also hands it to
	 * EligibleFramesRepository.
	 */
	protected String svmSRLInfoFile;

	/**
	 * Directory scanned for the .mdl model files of both the role classifiers and the frame
	 * classifiers.
	 */
	protected String svmModelDir;

	/**
	 * Test file given to every classifier; all models score the same instances, whose ids key
	 * siiMap.
	 */
	protected String svmTestFile;

	/**
	 * XML file whose "sentence" children become SentenceInstancesInfo objects.
	 */
	protected String di2XMLMapFile;

	/**
	 * Target of serialize and source of deserialize; when null, serialize writes nothing.
	 */
	protected String srlSerFile;

	/**
	 * Loaded into frameMan by prepFrames only when non-null.
	 */
	protected String framesXMLFile;
	
	/**
	 * Used only on the non-cached path, to strip frames from pfeiMap.
	 */
	protected String allowedFramesFile;
	
	/**
	 * Null until prepFrames loads it; doSRL passes it to RoleLabelsXMLGenerator.
	 */
	protected FrameMan frameMan;

	/**
	 * Maps an instance index to an InstanceInfoWrapper that pairs the instance with its sentence;
	 * instances of one sentence share one SentenceInstancesInfo object, which labelRoles relies on
	 * to visit each sentence once.
	 */
	protected TIntObjectHashMap siiMap = new TIntObjectHashMap();

	/**
	 * Maps a predicate to the frame elements and frames it allows; instances whose predicate is
	 * absent are skipped everywhere.
	 */
	protected Map<String, PredicateFEInfo> pfeiMap;

	/**
	 * Frame element name, taken from the model file name, to the RoleClassifier holding that
	 * model's per-instance outputs.
	 */
	protected Map<String, RoleClassifier> rcMap = new HashMap<String, RoleClassifier>();

	/**
	 * When true, role outputs are replaced by probabilities from classifierID2SPOIMap, and
	 * preparePrediction drops best roles below 0.5.
	 */
	protected boolean useProbOutputs = false;

	/**
	 * Keyed by frame element name; prepClassifiers asserts an entry exists for each model when
	 * useProbOutputs is set.
	 */
	protected Map<String, SVMProbOutInfo> classifierID2SPOIMap;
	
	/**
	 * Frame key (frame name with whitespace runs as underscores) to the FrameClassifier built from
	 * its WSD model.
	 */
	protected Map<String, FrameClassifier> fcMap = new HashMap<String, FrameClassifier>(19);
	
	/**
	 * Enables the WSD frame classifiers, frame selection by selectBestFrameByWSD_SVM, and the FSD
	 * output file.
	 */
	protected boolean useFrameClassifiers = false;
	
	protected String classifierType;
	
	protected IClassifierFactory classifierFactory;

	/**
	 * Used when saving the role-label XML, by the report interceptor and by FSDMan.
	 */
	protected CharSetEncoding csEncoding;
	
	/**
	 * Action codes for srlPreproc: CACHE_CLASSIFIERS builds and serializes; USE_CACHED_CLASSIFIERS
	 * restores from srlSerFile. NONE, or any other value, builds without saving.
	 */
	public static final int CACHE_CLASSIFIERS = 1;

	public static final int USE_CACHED_CLASSIFIERS = 2;

	public static final int NONE = 0;
	
	/**
	 * Values for the useFrameClassifiers constructor argument.
	 */
	public static final boolean USE_FRAME_CLASSIFIERS = true;
	
	public static final boolean DONT_USE_FRAME_CLASSIFIERS = false;
	
	public static final double THRESHOLD = 0.5;

	protected static final LogMultiplexer _lm = LogMultiplexer.getLogger("SVMSemanticRoleLabeler");

	static {
		// Screen output stays at INFO while the log file also gets DEBUG, so the per-sentence
		// results from labelRoles reach only the file.
		_lm.setScreenLevel(LogMultiplexer.INFO);
		_lm.setFileLevel(LogMultiplexer.DEBUG);
	}

	private static final long serialVersionUID = -300715209358432908L;

	/**
	 * Paths are stored as given, without FileUtils.adjustPath; props gets only a placeholder
	 * svmlight.dir entry.
	 */
	public SVMSemanticRoleLabeler(String svmSRLInfoFile, String svmModelDir, String svmTestFile,
			String di2XMLMapFile, String srlSerFile, String framesXMLFile, String allowedFramesFile, boolean useFrameClassifiers, String classifierType, IClassifierFactory cf, CharSetEncoding csEncoding) {
		this.svmSRLInfoFile = svmSRLInfoFile;
		this.svmModelDir = svmModelDir;
		this.svmTestFile = svmTestFile;
		this.di2XMLMapFile = di2XMLMapFile;
		this.srlSerFile = srlSerFile;
		this.framesXMLFile = framesXMLFile;
		this.allowedFramesFile = allowedFramesFile;
		this.useFrameClassifiers = useFrameClassifiers;
		classifierFactory = cf;
		this.classifierType = classifierType;
		props = new Properties();
		this.csEncoding = csEncoding;
		props.setProperty("svmlight.dir", "not used");
	}

	/**
	 * Every field keeps its default, so all paths are null until set through the protected fields.
	 */
	public SVMSemanticRoleLabeler() {
	}

	/**
	 * Each srl.* path goes through FileUtils.adjustPath. useFrameClassifiers stays false, and
	 * classifierType and classifierFactory stay null; the USE_CACHED_CLASSIFIERS path of
	 * srlPreproc never creates classifiers.
	 */
	public SVMSemanticRoleLabeler(String propsFile, CharSetEncoding csEncoding) throws Exception {
		props = FileUtils.loadProperties(propsFile);
		svmSRLInfoFile = props.getProperty("srl.svmSRLInfoFile");
		svmModelDir = props.getProperty("srl.svmModelDir");
		svmTestFile = props.getProperty("srl.svmTestFile");
		di2XMLMapFile = props.getProperty("srl.di2XMLMapFile");
		srlSerFile = props.getProperty("srl.serFile");

		svmSRLInfoFile = FileUtils.adjustPath(svmSRLInfoFile);
		svmModelDir = FileUtils.adjustPath(svmModelDir);
		svmTestFile = FileUtils.adjustPath(svmTestFile);
		di2XMLMapFile = FileUtils.adjustPath(di2XMLMapFile);
		srlSerFile = FileUtils.adjustPath(srlSerFile);
		
		allowedFramesFile = props.getProperty("srl.allowedFramesFile");
		allowedFramesFile = FileUtils.adjustPath(allowedFramesFile);
		// FrameNet frames.xml: the label colours of the results (prepFrames)
		framesXMLFile = FileUtils.adjustPath(props.getProperty("srl.framesXMLFile"));
		this.csEncoding = csEncoding;
	}

	/**
	 * Prepares the SentenceInstancesInfo(s) from the di2XML map file.
	 * 
	 * @return SentenceInstancesInfo list
	 * @throws Exception
	 */
	public List<SentenceInstancesInfo> prepSentenceInstancesInfoList()
			throws Exception {
		// A LinkedList keeps the sentences in document order.
		List<SentenceInstancesInfo> list = new LinkedList<SentenceInstancesInfo>();

		Element rootElem = GenUtils.loadXML(di2XMLMapFile);
		List<?> stElems = rootElem.getChildren("sentence");
		Iterator<?> iter = stElems.iterator();
		while (iter.hasNext()) {
			Element stElem = (Element) iter.next();
			SentenceInstancesInfo sii = SentenceInstancesInfo.fromXML(stElem);
			list.add(sii);
		}
		return list;
	}

	/**
	 * Prepares the SentenceInstancesInfo and InstanceInfo map.
	 * 
	 * @throws Exception
	 */
	public void prepSentenceInstancesInfoMap() throws Exception {
		// Later instances with the same index overwrite earlier ones, and the map is not cleared,
		// so repeated calls add to it.
		List<SentenceInstancesInfo> list = prepSentenceInstancesInfoList();
		Iterator<SentenceInstancesInfo> iter = list.iterator();
		while (iter.hasNext()) {
			SentenceInstancesInfo sii = iter.next();
			for (Object element : sii.getInstList()) {
				InstanceInfo ii = (InstanceInfo) element;
				siiMap.put(ii.getInstanceIdx(), new InstanceInfoWrapper(ii, sii));
			}
		}
	}
	
    /**
     * Runs each wsd_train_<frameKey>.mdl model on the test file and keeps an output only for
     * instances whose predicate has that frame. For example, "wsd_train_Cause_motion.mdl" yields
     * key "Cause_motion", which selectBestFrameByWSD_SVM looks up from frame names by turning
     * whitespace into underscores.
     */
    public void prepWSDClassifiers() throws Exception {
        File[] mdlFiles = GenUtils.getFilesMatching(svmModelDir, "^wsd_train_.+\\.mdl$");
        for (int i = 0; i < mdlFiles.length; i++) {
            File mdlFile = mdlFiles[i];
            String frameKey = mdlFile.getName();
            frameKey = frameKey.replaceFirst("\\.mdl", "");
            frameKey = frameKey.replaceFirst("wsd_train_", "");

            ClassifierParams params = new ClassifierParams();
            params.put(svmTestFile, mdlFile.getAbsolutePath(), svmTestFile);
            // Each model gets its own classifier over the same test file, so ids from every model
            // refer to the same siiMap entries.
            IClassifier classifier = classifierFactory.createClassifier(classifierType, params);

            _lm.info("Running WSD classifier " + mdlFile.getName() + " (" + (i + 1) + " of " + mdlFiles.length + ")");
            // Result maps an instance id to that model's raw output for the instance.
            Map<Integer, Float> id2PredMap = classifier.classify();
            
            // for every instance we must prepare and save this
            // frame classifier participation
            FrameClassifier fc = new FrameClassifier(frameKey);
            // A later model with the same key replaces the earlier one in fcMap.
            fcMap.put(frameKey, fc);
            
            for (Integer id : id2PredMap.keySet()) {
                InstanceInfoWrapper iw = (InstanceInfoWrapper) siiMap.get(id);
                if (iw != null) {
                    String predicate = iw.getIi().getPredicate();
                    PredicateFEInfo pfei = pfeiMap.get(predicate);
                    // A predicate missing from pfeiMap is skipped without notice.
                    if (pfei != null && pfei.hasFrameWithKey(frameKey)) {
                        float svmOut = ((Float) id2PredMap.get(id)).floatValue();
                        // A fresh wrapper per classifier lets each hold its own output while
                        // sharing the instance and sentence objects.
                        InstanceInfoWrapper newIW = new InstanceInfoWrapper(iw.getIi(), iw.getSii());
                        newIW.setSvmOutput(svmOut);
                        fc.addIW(newIW);
                    }
                }
            }
        }
    }

	/**
	 * Prepares the classifer objects for every frame element. Every call will
	 * prepare the classifiers from scratch. There is no caching mechanism
	 * here.
	 * 
	 * @throws Exception
	 */
	public void prepClassifiers() throws Exception {
		// Note that this file filter also matches WSD model files.
		File[] mdlFiles = GenUtils.getFilesMatching(svmModelDir, "train_.+\\.mdl$");
		// Model names become frame element keys by dropping ".mdl" and the first "train_"; for
		// example, "train_Agent.mdl" becomes "Agent".
		mdlFiles = Utilities.stripActiveMdlFiles(mdlFiles);
		for (int i = 0; i < mdlFiles.length; i++) {
			File mdlFile = mdlFiles[i];
			String fe = mdlFile.getName();
			fe = fe.replaceFirst("\\.mdl", "");
			fe = fe.replaceFirst("train_", "");
			
			ClassifierParams params = new ClassifierParams();
			params.put(svmTestFile, mdlFile.getAbsolutePath(), svmTestFile);
			IClassifier classifier = classifierFactory.createClassifier(classifierType, params);

			// Each model is classified against the whole test file, one model after another.
			_lm.info("Running classifier " + mdlFile.getName() + " (" + (i + 1) + " of " + mdlFiles.length + ")");

			Map<Integer, Float> id2PredMap = classifier.classify();
			SVMProbOutInfo spoi = null;
			// The probability calibration is per frame element, so it is fetched once per model
			// before looping over instances.
			if (useProbOutputs) {
				spoi = classifierID2SPOIMap.get(fe);
				Assertion.assertNotNull(spoi);
			}
			RoleClassifier rc = new RoleClassifier(fe);
			// rcMap is not cleared, so a model with an existing key replaces that classifier.
			rcMap.put(fe, rc);
			for (Integer id : id2PredMap.keySet()) {
				InstanceInfoWrapper iw = (InstanceInfoWrapper) siiMap.get(id);
				if (iw != null) {
					String predicate = iw.getIi().getPredicate();
					PredicateFEInfo pfei = pfeiMap.get(predicate);
					// Unlike prepWSDClassifiers, an unknown predicate is reported on standard
					// output before it is skipped.
					if (pfei == null) {
						System.out.println("Unrecognized predicate:" + predicate);
						continue;
					}
					// An output is kept only when the predicate allows this frame element, so each
					// RoleClassifier holds only instances it applies to.
					if (pfei.hasFrameElement(fe)) {
						float svmOut = ((Float) id2PredMap.get(id)).floatValue();
						InstanceInfoWrapper newIW = new InstanceInfoWrapper(iw.getIi(), iw.getSii());
						if (useProbOutputs) {
							assert spoi != null;
							// In probability mode the stored output is the calibrated probability,
							// which preparePrediction later compares with 0.5.
							float condProp = spoi.calculateProbability(svmOut);
							newIW.setSvmOutput(condProp);
						} else {
							newIW.setSvmOutput(svmOut);
						}
						rc.addIW(newIW);
					}
				}
			}
		}
	}
	
	/**
	 * frameMan stays null when no frames file is configured, and the frames are reloaded on each
	 * call.
	 */
	public void prepFrames() throws Exception {
		if (framesXMLFile != null) {
			frameMan = new FrameMan();
			frameMan.load(framesXMLFile);
		}
	}

	/**
	 * Returns a fresh set of nine fixed frame element names on each call.
	 */
	protected Set<String> prepAllowedFrameElementsSet() {
		Set<String> set = new HashSet<String>(11);
		String[] feArr = { "Agent", "Attribute", "Difference", "Item", "Means", "Purpose", "Time", "Value_1", "Value_2" };
		for (int i = 0; i < feArr.length; i++) {
			set.add(feArr[i]);
		}
		return set;
	}

	/**
	 * Loops through role classifiers and dumps them
	 */
	public void dumpClassifiers() {
		for (RoleClassifier rc : rcMap.values()) {
			rc.dump();
		}
	}

	/**
	 * Serializion of classifiers is done here. Does nothing if no
	 * serialization file is set.
	 * 
	 * @throws Exception
	 */
	public void serialize() throws Exception {
		// Writes, in order, siiMap, pfeiMap, rcMap, a flag, then fcMap only if it is non-empty;
		// deserialize reads the same order, so the two methods must change together.
		if (srlSerFile == null)
			return;

		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(srlSerFile), 4096));
			out.writeObject(siiMap);
			out.writeObject(pfeiMap);
			out.writeObject(rcMap);
			boolean hasFCMap = fcMap != null && !fcMap.isEmpty();
			out.writeBoolean(hasFCMap);
			if (hasFCMap) {
			    out.writeObject(fcMap);
			}
		} finally {
			FileUtils.close(out);
		}
	}

	/**
	 * Deserializion of classifiers and instance info is done here.
	 * 
	 * @throws Exception
	 */
	public void deserialize() throws Exception {
		// Reads the streams in the order serialize wrote them; because siiMap goes in one
		// writeObject, wrappers of one sentence still share a single SentenceInstancesInfo after
		// reading.
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(srlSerFile), 4096));
			siiMap = (TIntObjectHashMap) in.readObject();
			pfeiMap = (Map) in.readObject();
			rcMap = (Map) in.readObject();
			boolean hasFCMap = in.readBoolean();
			// When the flag is false, fcMap keeps its current value instead of being replaced.
			if (hasFCMap) {
			    fcMap = (Map<String, FrameClassifier>) in.readObject();
			}
		} finally {
			FileUtils.close(in);
		}
	}
	
	/**
	 * The generator is created after srlPreproc because prepFrames is what loads the frameMan it
	 * receives.
	 */
	public void doSRL(int action, String outFile, String goldStdFile) throws Exception {
		srlPreproc(action);
		RoleLabelsXMLGenerator xmlGen = new RoleLabelsXMLGenerator(outFile, frameMan);
	
		ISRLInterceptor interceptor = new SRLabelerReportInterceptor(outFile, goldStdFile, csEncoding);
		labelRoles(xmlGen, interceptor);
	}

	/**
	 * Lets the caller supply the generator and interceptor; they are built before srlPreproc runs
	 * here.
	 */
	public void doSRL(int action, RoleLabelsXMLGenerator generator, ISRLInterceptor interceptor) throws Exception {
		srlPreproc(action);
		labelRoles(generator, interceptor);
	}
	
	/**
	 * Iterates siiMap per instance, so seenSiiSets makes each sentence processed once. Sentence
	 * order follows hash iteration, not document order.
	 */
	protected void labelRoles(RoleLabelsXMLGenerator xmlGen, ISRLInterceptor interceptor) throws Exception {
	    // The frame prediction file always goes to the user's home directory.
	    File fsdXmlFile = new File(System.getProperty("user.home"), "srl_fsd_prediction.xml");
		Set<SentenceInstancesInfo> seenSiiSets = new HashSet<SentenceInstancesInfo>();
		Set<String> predicateSet = new HashSet<String>();
		List<FSDMan.SentenceInstanceInfo> fsdSIList = new ArrayList<FSDMan.SentenceInstanceInfo>();
		List<SentenceResult> srList = new ArrayList<SentenceResult>();
		TIntObjectIterator iter = siiMap.iterator();
		while (iter.hasNext()) {
		    iter.advance();
		    InstanceInfoWrapper iw = (InstanceInfoWrapper) iter.value();
            SentenceInstancesInfo sii = iw.getSii();
            if (seenSiiSets.contains(sii)) {
				continue;
			}
			seenSiiSets.add(sii);
			_lm.info(sii.getSentence());
			String sentence = sii.getSentence();
			boolean hasPositiveOut = false;
			// srList is reused across sentences; the PredictionInfo objects built below keep a
			// copy of it.
			srList.clear();
			String predicate = null;
			// Keys are "<instanceIdx>_<frameElement>", for example "17_Agent", and hold every
			// output, positive or not, for the interceptor's report.
			Map<String, Float> svmOutMap = new HashMap<String, Float>();
			for (Object element : sii.getInstList()) {
				InstanceInfo ii = (InstanceInfo) element;
				// Reset per instance, so only instances with at least one positive role are added
				// to srList.
				hasPositiveOut = false;
				predicate = ii.getPredicate();
				predicateSet.add(predicate);
				PredicateFEInfo pfei = pfeiMap.get(predicate);
				// An instance whose predicate is missing from pfeiMap is skipped.
				if (pfei == null) {
					// Such instances still add their predicate to predicateSet above.
					continue;
				}
				List<String> feList = pfei.getFrameElements();
				SentenceResult sr = new SentenceResult(sentence, ii);
				for (String frameElement : feList) {
					RoleClassifier rc = rcMap.get(frameElement);
					// Frame elements with no trained model are skipped.
					if (rc == null) {
						continue;
					}
					float svmOut = rc.getSVMOutput(sii, ii);
					svmOutMap.put(String.valueOf(ii.getInstanceIdx()) + "_" + frameElement, new Float(svmOut));
					// Any output above zero counts as a role here, even in probability mode; the
					// 0.5 cut comes later in preparePrediction.
					if (svmOut > 0) {
						hasPositiveOut = true;
						String frame = pfei.getFrames(frameElement);
						RoleResult rr = new RoleResult(ii.getPhrase(), ii.getPhraseRange(), frameElement, frame, svmOut);
						sr.addRole(rr);
					}
				}
				if (hasPositiveOut) {
					_lm.debug(sr.toString());
					srList.add(sr);
				} 
			}
			// A sentence with positive roles gets a full prediction written to the XML; otherwise
			// only the interceptor sees it, through an empty prediction.
			if (! srList.isEmpty()) {
			    PredictionInfo pi = preparePrediction(srList, sii);
			    interceptor.addSentenceResults(pi, svmOutMap);
			    xmlGen.addPrediction(pi);
			    if (useFrameClassifiers) {
                    int placeIdx = sii.getPlaceIdx();
                    // An index of 0 is passed to FSDMan as -1.
                    if (placeIdx == 0) {
                        placeIdx = -1;
                    }
                    FSDMan.SentenceInstanceInfo fsdSii = 
                        new FSDMan.SentenceInstanceInfo(
                              sii.getDocIdx()
                            , sii.getSentIdx()
                            , placeIdx
                            , pi.getPredicate()
                            , -1
                              );
                    fsdSii.setFrame(pi.getPredictedFrame());
                    fsdSIList.add(fsdSii);
			    }
			} else {
				// predicate holds the last instance's predicate, or null if the sentence has no
				// instances.
				PredictionInfo pi = new PredictionInfo(null, null, sii.getSentence(), null, predicate, srList);
				interceptor.addSentenceResults(pi, svmOutMap);
			}
		}
		// Output is written only after all sentences, then the frame file, then the interceptor's
		// report.
		xmlGen.saveXML(csEncoding);
		if (useFrameClassifiers) {
		    FSDMan fsdMan = new FSDMan(fsdXmlFile.getAbsolutePath(), csEncoding);
		    fsdMan.init(fsdSIList);
		    fsdMan.save("SRL WSD classifier ensemble");
		}
		interceptor.createOutput();
		_lm.info("Predicates\n------------------");
		for (String predicate : predicateSet) {
			_lm.info(predicate);
		}
		_lm.info("----------------------\n");
	}
	
	/**
	 * Scores each frame of the sentence's predicate with the WSD classifiers and returns the
	 * winner, or null when the predicate has one frame or no clear winner exists. frameList comes
	 * from the first instance, and later instances must list the same number of frames.
	 */
	protected String selectBestFrameByWSD_SVM(SentenceInstancesInfo sii) {
        String bestFrame = null;
        String predicate = null;
        List<String> frameList = null;
        String thePositiveFrame = null;
        Map<String, Float> svmOutMap = new HashMap<String, Float>();
        for (Object element : sii.getInstList()) {
            InstanceInfo ii = (InstanceInfo) element;
            predicate = ii.getPredicate();
            PredicateFEInfo pfei = pfeiMap.get(predicate);
            if (frameList == null) {
                frameList = pfei.getUniqueFrames();
            } else {
                List fl = pfei.getUniqueFrames();
                Assertion.assertTrue(frameList.size() == fl.size());
            }
            for (String frame : frameList) {
                // Gives the fcMap key form, so "Cause motion" becomes "Cause_motion".
                String frameKey = frame.replaceAll("\\s+", "_");
                FrameClassifier fc = (FrameClassifier) fcMap.get(frameKey);
                if (fc == null) {
					continue;
				}
                if (frameList.size() == 2) {
                    // With two frames, this ends as the last listed frame that has a classifier;
                    // the other frame is treated as its negative.
                    thePositiveFrame = frame;
                }
                float svmOut = fc.getSVMOutput(sii, ii);
                svmOutMap.put(String.valueOf(ii.getInstanceIdx()) + "_" + frameKey, new Float(svmOut));
            }
        }
        // The caller treats null as no decision and falls back to selectTheMostLikelyFrame.
        if (frameList.size() == 1) {
			_lm.info("selectBestFrameByWSD_SVM: single frame: skipping rest of the method");
			return null;
		}
        // if we are dealing with two frames, it is easy. If the sum
        // of SVM outputs are greater than zero, then the positive
        // frame should be picked as the best frame regardless of
        // given probabilities.
        if (frameList.size() == 2) {
            // Adds the outputs of all instances; for example 0.4 and -0.1 sum to 0.3, so the
            // positive frame wins, while a sum of exactly 0 leaves bestFrame null.
            double sum = 0;
            for(Float svmOut : svmOutMap.values()) {
                sum += svmOut.floatValue();
            }
            if (sum > 0) {
                bestFrame = thePositiveFrame;
            } else if (sum < 0) {
                bestFrame = frameList.get(0) .equals(thePositiveFrame) ? frameList.get(1) : frameList.get(0);
            }
        } else {
            // we've dealt with one frame and two frames. Handling
            // more than two frames is more difficult. So what we'll
            // do is to calculate which frame is likely to be a better
            // frame.
            PredicateFEInfo pfei = (PredicateFEInfo) pfeiMap.get(predicate);
            class Score {
                double sum = 0;
                int count = 0;
                public void add(float value) {
                    sum += value;
                    count++;
                }
                public double getAvg() {
                    if (count == 0) {
                        return 0;
                    }
                    return sum / count;
                }
            }
            Map<String, Score> frameScoreMap = new HashMap<String, Score>(11);
            Iterator entryIter = svmOutMap.entrySet().iterator();
            while (entryIter.hasNext()) {
                Map.Entry<String, Float> entry = (Map.Entry) entryIter.next();
                String k = entry.getKey();
                // Instance indices contain no underscore, so everything after the first one is the
                // frame key, even when the key itself has underscores.
                int idx = k.indexOf('_');
                Assertion.assertTrue(idx != -1);
                String frameKey = k.substring(idx + 1);
                String frame = pfei.getFrameWithKey(frameKey);
                Assertion.assertNotNull(frame);
                Score s = (Score) frameScoreMap.get(frame);
                if (s == null) {
                    s = new Score();
                    frameScoreMap.put(frame, s);
                }
                s.add(entry.getValue());
            }
            
            double bestScore = Double.NEGATIVE_INFINITY;
            
            // Note that it is possible to get a null bestFrame here
            bestFrame = null;
            
            // Picks the highest average output per frame; for example, frame A with 0.2 and 0.6
            // averages 0.4 and beats B at -0.3. With no outputs, bestScore stays negative infinity
            // and the result is null.
            for (Map.Entry<String, Score> entry : frameScoreMap.entrySet()) {
                String frame = (String) entry.getKey();
                Score sc = entry.getValue();
                if (sc.getAvg() > bestScore) {
                    bestScore = sc.getAvg();
                    bestFrame = frame;
                }
            }
            // A best average of zero or below counts as no frame.
            if (bestScore <= 0) {
                bestFrame = null;
            }
        }
		_lm.info("selectBestFrameByWSD_SVM: bestFrame: " + bestFrame + " out of " + frameList);
		_lm.info("selectBestFrameByWSD_SVM: " + sii.getSentence() + "\n****************");
        return bestFrame;
	}

	protected void srlPreproc(int action) throws Exception {
		// Both CACHE_CLASSIFIERS and NONE rebuild everything from the files.
		if (action != USE_CACHED_CLASSIFIERS) {
			pfeiMap = SRLUtils.prepPredicateFEInfoMap(svmSRLInfoFile);
			
			// remove not allowed frames from pfeiMap
			SRLUtils.removeNotAllowedFrames(pfeiMap, allowedFramesFile);
			
			prepSentenceInstancesInfoMap();
			prepClassifiers();
			if (useFrameClassifiers) {
			    prepWSDClassifiers();
			}
		}

		if (action == CACHE_CLASSIFIERS) {
			serialize();
		}

		// we need to read srl.ser to get the SentenceInstancesInfo map and to
		// get the SVM outputs
		if (action == USE_CACHED_CLASSIFIERS) {
			// Replaces siiMap, pfeiMap, rcMap and possibly fcMap with the saved state.
			deserialize();

			// re-read the SVMSRLInfo file to have *all* predicates
			// with frame info
			pfeiMap = SRLUtils.prepPredicateFEInfoMap(svmSRLInfoFile);
		}

		// Runs for every action, so frameMan is ready before doSRL builds the generator.
		prepFrames();
	}

	/**
	 * Each positive role adds its output to every frame it belongs to, and the frame with the
	 * highest average wins. For example, Agent 1.2 in [A, B] and Time 0.4 in [A] give A an average
	 * of 0.8 and B 1.2, so B is chosen. An empty list returns null.
	 */
	protected String selectTheMostLikelyFrame(List<SentenceResult> srList) {
		class FrameStat {
			int feCount = 0;
			double sum = 0;

			public FrameStat() {
			}

			public double getAvg() {
				// feCount is at least 1 for every entry in fsMap, so this never divides by zero.
				return sum / feCount;
			}
		}

		Map<String, FrameStat> fsMap = new HashMap<String, FrameStat>(7);
		for (SentenceResult sr : srList) {
			for (RoleResult rr : sr.getRoles()) {
				String[] frames = rr.getAllFrames();
				for (int i = 0; i < frames.length; i++) {
					FrameStat fs = fsMap.get(frames[i]);
					if (fs == null) {
						fs = new FrameStat();
						fsMap.put(frames[i], fs);
					}
					fs.sum += rr.getSvmOut();
					fs.feCount++;
				}
			}
		}

		// get entry with best average frame usage
		String bestFrame = null;
		double max = Double.NEGATIVE_INFINITY;
		for (Map.Entry<String, FrameStat> entry : fsMap.entrySet()) {
			FrameStat fs = entry.getValue();
			if (fs.getAvg() > max) {
				max = fs.getAvg();
				bestFrame = entry.getKey();
			}
		}

		return bestFrame;
	}

	/**
	 * Builds the final prediction: chooses a frame, keeps each sentence result's best role if it
	 * belongs to that frame, keeps the strongest role per frame element, and then resolves roles
	 * whose phrases overlap in the sentence. srList must be non-empty, since its first element
	 * supplies the sentence and predicate.
	 */
	protected PredictionInfo preparePrediction(List<SentenceResult> srList, SentenceInstancesInfo sii) {
		// we need to calculate the most likely frame
	    String theFrame = null;
        if (useFrameClassifiers) {
            theFrame = selectBestFrameByWSD_SVM(sii);
            if (theFrame == null) {
                // if we come here, it means that better frame selection based 
                // on frame specific SVMs resulted no clear decision about which
                // frame is desired. So, let's take another method
                theFrame = selectTheMostLikelyFrame(srList);
            }
        } else {
            // this will be the default behavior 
            theFrame = selectTheMostLikelyFrame(srList);
        }

		LinkedHashMap<String, RoleResult> feRRMap = new LinkedHashMap<String, RoleResult>(7);

		for (SentenceResult sr : srList) {
			RoleResult rr = sr.getBestPredictedRole();
			// only prepare prediction for the most likely frame
			if ((useProbOutputs && rr.getSvmOut() < 0.5) || !rr.hasFrame(theFrame)) {
				continue;
			}
			RoleResult oldRR = feRRMap.get(rr.getFrameElement());
			if (oldRR == null) {
				feRRMap.put(rr.getFrameElement(), rr);
			} else if (rr.getSvmOut() > oldRR.getSvmOut()) {
				feRRMap.put(rr.getFrameElement(), rr);
			}
		}

		SentenceResult firstSR = srList.get(0);

		Map<String, Range> rangeMap = new HashMap<String, Range>(7);
		for (RoleResult rr : feRRMap.values()) {
			// All ranges are measured against the first result's sentence, which labelRoles shares
			// across a sentence's results.
			Range range = findPhraseRange(rr, firstSR.getSentence());
			rangeMap.put(rr.getFrameElement(), range);
		}

		List<RoleResult> rrList = new ArrayList<RoleResult>(feRRMap.size());

		// Order of rrList follows rangeMap's hash iteration.
		for (Map.Entry<String, Range> entry : rangeMap.entrySet()) {
			Range r1 = entry.getValue();
			if (r1 == null) {
				System.err.println("r1 was null in SVMSemanticRoleLabeler.preparePrediction() !");
				// A null range is skipped, so that role is left out of rrList but stays in
				// rangeMap.
				continue;
			}
			String fe1 = entry.getKey();
			boolean hasOverlap = false;
			String fe2 = null;
			RoleResult theRR = (RoleResult) feRRMap.get(fe1);
			RoleResult best = theRR;
			for (Map.Entry<String, Range> e : rangeMap.entrySet()) {
				Range r2 = e.getValue();
				// Identity comparison skips the entry itself.
				if (r1 == r2) {
					continue;
				}
				if (r1 != null && r2 != null && SRLUtils.overlaps(r1, r2)) {
					hasOverlap = true;
					fe2 = e.getKey();
					RoleResult r = findBetterOne(feRRMap, fe1, fe2);
					if (best.getSvmOut() < r.getSvmOut()) {
						best = r;
					}
				}
			}
			// A role is kept if it overlaps nothing, or if its output is at least as high as every
			// role it overlaps. For example, Agent 0.9 overlapping Time 0.5 keeps Agent and drops
			// Time.
			if (!hasOverlap) {
				rrList.add(theRR);
			} else {
				if (best == theRR) {
					rrList.add(theRR);
				}
			}
		}

		// A shorter rrList means some roles were dropped by overlap or by a null range.
		if (rrList.size() < feRRMap.size()) {
			_lm.warn("Overlapping FEs: " + firstSR.getSentence());
		}

		PredictionInfo pi = new PredictionInfo(rrList, rangeMap, firstSR.getSentence(), theFrame, firstSR.getIi().getPredicate(), srList);
		pi.setKeyInfo(sii.getDocIdx(), sii.getSentIdx(), sii.getPlaceIdx());
		return pi;
	}

	/**
	 * Counts how many best roles list each frame and returns the most frequent one through
	 * getMostLikelyFrame.
	 */
	protected String getMostLikelyFrameByCount(List<SentenceResult> srList) {
		TObjectIntHashMap frameCountMap = new TObjectIntHashMap(7);
		for (SentenceResult sr : srList) {
			RoleResult rr = sr.getBestPredictedRole();
			String[] frames = rr.getAllFrames();
			for (int i = 0; i < frames.length; i++) {
				int count = frameCountMap.get(frames[i]);
				// Clamps a negative lookup result to zero before the increment, so the first
				// occurrence stores 1.
				count = count < 0 ? 0 : count;
				frameCountMap.put(frames[i], ++count);
			}
		}
		return getMostLikelyFrame(frameCountMap);
	}

	/**
	 * Both frame elements must be in feRRMap; on equal outputs the second one, fe2, is returned.
	 */
	protected RoleResult findBetterOne(Map<String, RoleResult> feRRMap, String fe1, String fe2) {
		RoleResult rr1 = (RoleResult) feRRMap.get(fe1);
		RoleResult rr2 = (RoleResult) feRRMap.get(fe2);
		return rr1.getSvmOut() > rr2.getSvmOut() ? rr1 : rr2;
	}

	/**
	 * Finds the phrase's range in the sentence; a null result makes preparePrediction skip that
	 * role.
	 */
	protected Range findPhraseRange(RoleResult rr, String sentence) {
		String phrase = rr.getPhrase();
		Range r = StringUtils.findContainingRangeNoSpace(phrase, sentence);
		return r;
	}

	/**
	 * Uses a strict comparison starting from -1, so the first highest count in iteration order
	 * wins and an empty map gives null.
	 */
	protected String getMostLikelyFrame(TObjectIntHashMap frameCountMap) {
		String theFrame = null;
		int max = -1;
		TObjectIntIterator iter = frameCountMap.iterator();
		while (iter.hasNext()) {
			iter.advance();
			if (iter.value() > max) {
				max = iter.value();
				theFrame = ((String) iter.key());
			}
		}
		return theFrame;
	}

	public boolean isUseProbOutputs() {
		return useProbOutputs;
	}

	public void setUseProbOutputs(boolean useProbOutputs) {
		this.useProbOutputs = useProbOutputs;
	}

	public Map<String, SVMProbOutInfo> getClassifierID2SPOIMap() {
		return classifierID2SPOIMap;
	}

	/**
	 * Must be set before prepClassifiers runs when useProbOutputs is true.
	 */
	public void setClassifierID2SPOIMap(Map<String, SVMProbOutInfo> classifierID2SPOIMap) {
		this.classifierID2SPOIMap = classifierID2SPOIMap;
	}

	public static void main(String[] args) throws Exception {
		// Reads its paths from nlp.properties, and uses USE_CACHED_CLASSIFIERS below, so the
		// serialized file must already exist.
		SVMSemanticRoleLabeler srl = new SVMSemanticRoleLabeler("nlp.properties", CharSetEncoding.LATIN1);
		// the role labels XML generator needs the frames repository, as in SRLToolCLI
		EligibleFramesRepository.getInstance(srl.svmSRLInfoFile);
		String outFile = "${home}/dev/java/dorvefen/conf/srl/srl_test_results.txt";
		outFile = FileUtils.adjustPath(outFile);
		// the gold standard index of the report (SRLabelerReportInterceptor loads it)
		srl.doSRL(USE_CACHED_CLASSIFIERS, outFile, srl.props.getProperty("srl.goldStandardFile"));
		// Runs after labeling, so it dumps the classifiers restored from the serialized file.
		srl.dumpClassifiers();
	}
}

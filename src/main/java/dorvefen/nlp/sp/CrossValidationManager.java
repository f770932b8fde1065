/*
 * Splits the sentence elements of an XML index into train and test sets, stratified by
 * predicate/frame pair, and writes each set back out as a new index file. The constructor loads
 * the split index and groups its sentence elements under a key built from the lexical unit and
 * frame. split then draws a per-group test quota with a seeded Random, and fullSet puts everything
 * in train. The save methods regroup the chosen elements under their parent document's idx and
 * write clones, so construction must come before any split or save. A separate static path
 * rebuilds a split from a full index by matching each sentence against an existing train index
 * keyed on document, sentence, place, frame and lexical unit.
 */
package dorvefen.nlp.sp;

import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.LabelInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.common.util.SRLUtils;
import dorvefen.nlp.fn.xml.SentenceElementIterator;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.LogMultiplexer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.jdom.Comment;
import org.jdom.Element;

/**
 * Holds the four adjusted index paths, the loaded sentence elements and their grouping; split and
 * the save methods read this state but do not reset it.
 */
public class CrossValidationManager {
	protected String splitIndexXMLFile;
	protected String oldTrainIndexFile;
	protected String newTrainIndexFile;
	protected String newTestIndexFile;

	/**
	 * Seeded in the constructor, so the same seed and the same input give the same coin flips in
	 * split; which elements they select also depends on the order in which split visits the
	 * groups.
	 */
	protected Random rnd;
	protected List<Element> splitSentElemList;
	/**
	 * Maps "predicate_frame" to that group's sentence elements in file order; each element appears
	 * in exactly one list.
	 */
	protected Map<String, List<Element>> predFrameSentElemListMap = new HashMap<String, List<Element>>();

	/**
	 * Counts every sentence element read; split uses it to size the overall test target.
	 */
	protected int splitIndexDataSize = 0;

	static final LogMultiplexer _log = LogMultiplexer
			.getLogger("CrossValidationManager");

	public CrossValidationManager(String splitIndexXMLFile,
			String oldTrainIndexFile, String newTrainIndexFile,
			String newTestIndexFile, long seed) throws Exception {
		// Paths are adjusted once here, and every later load and save uses these adjusted values.
		this.splitIndexXMLFile = FileUtils.adjustPath(splitIndexXMLFile);
		this.oldTrainIndexFile = FileUtils.adjustPath(oldTrainIndexFile);
		this.newTrainIndexFile = FileUtils.adjustPath(newTrainIndexFile);
		this.newTestIndexFile = FileUtils.adjustPath(newTestIndexFile);

		this.rnd = new Random(seed);

		initialize();
	}

	/**
	 * Loads the split index and fills splitSentElemList in document order while bucketing each
	 * element into predFrameSentElemListMap; it then prints each group's size and the total, which
	 * equals the element count.
	 */
	@SuppressWarnings("unchecked")
	public void initialize() throws Exception {

		splitSentElemList = new ArrayList<Element>(1000);
		System.out.println("initializing from " + splitIndexXMLFile);
		Element rootElem = GenUtils.loadXML(splitIndexXMLFile);
		SentenceElementIterator iter = new SentenceElementIterator(rootElem);
		int sentElemCount = 0;
		while (iter.hasNext()) {
			Element stElem = iter.nextStElem();
			splitSentElemList.add(stElem);

			splitIndexDataSize++;
			String frame = stElem.getAttributeValue("frame");
			String predicate = stElem.getAttributeValue("lu");
			// Only a trailing ".v" is stripped, so lu "buy.v" with frame "F" gives key "buy_F",
			// while a non-verb lu such as "run.n" keeps its suffix in the key.
			predicate = predicate.replaceFirst("\\.v$", "");
			String key = predicate + '_' + frame;
			List<Element> sentList = predFrameSentElemListMap.get(key);
			if (sentList == null) {
				sentList = new ArrayList<Element>(30);
				predFrameSentElemListMap.put(key, sentList);
			}
			sentList.add(stElem);
			sentElemCount++;
		}
		System.out.println(
				"[CrossValidationManager.initialize] # sentence elements:"
						+ sentElemCount);
		int total = 0;
		for (String key : predFrameSentElemListMap.keySet()) {
			List<Element> list = predFrameSentElemListMap.get(key);
			System.out.println(key + " => " + list.size());
			total += list.size();
		}
		System.out.println("Total:" + total);
	}

	/**
	 * Puts every loaded sentence element into train, in file order, with an empty test list;
	 * paired with combineAndSaveTrainFile it writes the whole split index on top of the old train
	 * file.
	 */
	public SplitData fullSet() {
		List<Element> trainStElems = new ArrayList<Element>();
		for (Iterator it = splitSentElemList.iterator(); it.hasNext();) {
			Element stElem = (Element) it.next();
			trainStElems.add(stElem);
		}
		SplitData sp = new SplitData(trainStElems, new ArrayList<Element>(0));
		return sp;
	}

	/**
	 * Picks floor(groupSize * testFraction) test elements from each group and puts everything else
	 * in train. The overall target is floor(total * testFraction) and must be positive or the
	 * assertion fails. It is then replaced by the sum of the group quotas; for example, groups of
	 * 3 and 5 at 0.5 give a target of 4, but quotas of 1 + 2 = 3, so the logged difference is 1.
	 */
	@SuppressWarnings("unchecked")
	public SplitData split(double testFraction) {
		int noClasses = predFrameSentElemListMap.size();
		int[] testCaseSizes = new int[noClasses];
		int testSize = (int) (splitIndexDataSize * testFraction);
		Assertion.assertTrue(testSize > 0);
		String[] classIDs = new String[noClasses];
		int i = 0;
		int sum = 0;
		for (Map.Entry<String, List<Element>> entry : predFrameSentElemListMap
				.entrySet()) {
			String classID = entry.getKey();
			List<Element> sentElemList = entry.getValue();
			classIDs[i] = classID;

			testCaseSizes[i] = (int) (sentElemList.size() * testFraction);
			sum += testCaseSizes[i];
			i++;
		}
		_log.info("testSize difference due to roundoff error "
				+ (testSize - sum));
		testSize = sum;
		_log.info("testSize assumed: " + testSize);
		// Keeps test elements in the order they were picked; train order comes from
		// splitSentElemList instead.
		Set<Element> testStElems = new LinkedHashSet<Element>();
		System.out.println("splitSentElemList.size:" + splitSentElemList.size());
		int count;
		for (i = 0; i < classIDs.length; i++) {
			List<Element> sentElemList = predFrameSentElemListMap
					.get(classIDs[i]);
			Set<Element> selectedInstances = new HashSet<Element>();
			count = 0;
			// Sweeps the group repeatedly until its quota is met, skipping elements already taken,
			// so each element is picked at most once; a quota of 0 skips the group.
			while (count < testCaseSizes[i]) {
				for (Element stElem : sentElemList) {
					if (selectedInstances.contains(stElem))
						continue;
					if (count >= testCaseSizes[i]) {
						break;
					}

					// Each unpicked element is taken with probability one half per pass; since a
					// quota never exceeds the group size when testFraction is at most 1, later
					// passes eventually fill it.
					if (rnd.nextDouble() >= 0.5) {
						testStElems.add(stElem);
						selectedInstances.add(stElem);
						count++;
					}
				}
			}
		}
		// Train is the complement of test, in original file order; JDOM Element equality is
		// identity, so membership means the same element object.
		List<Element> trainStElems = new ArrayList<Element>();
		for (Iterator it = splitSentElemList.iterator(); it.hasNext();) {
			Element stElem = (Element) it.next();
			if (!testStElems.contains(stElem)) {
				trainStElems.add(stElem);
			}
		}
		System.out.println("trainStElems.size:" + trainStElems.size()
				+ " testStElems.size=" + testStElems.size());
		SplitData sp = new SplitData(trainStElems,
				new ArrayList<Element>(testStElems));
		return sp;
	}

	/**
	 * Writes the test elements to newTestIndexFile under a fresh index root. It reloads the split
	 * index only to copy the xml, in and out attributes of its first file element.
	 */
	public void saveTestFile(SplitData sp) throws Exception {
		Element rootElem;
		Element newRoot = new Element("index");
		rootElem = GenUtils.loadXML(splitIndexXMLFile);
		Element newFileElem = new Element("file");
		Element fileElem = rootElem.getChild("file");
		newFileElem.setAttribute("xml", fileElem.getAttributeValue("xml"));
		newFileElem.setAttribute("in", fileElem.getAttributeValue("in"));
		newFileElem.setAttribute("out", fileElem.getAttributeValue("out"));
		Comment comment = new Comment(GenUtils.prepCreatorComment(
				SRLUtils.class.getName()));
		newRoot.addContent(comment);
		newRoot.addContent(newFileElem);
		List<Element> testStElems = sp.testStElems;

		// Linked map so document elements come out in the order their first test sentence was
		// picked; sentences of one document that are not adjacent still share one document
		// element.
		Map<String, List<Element>> docIdx2StElemMap = new LinkedHashMap<String, List<Element>>();

		for (Iterator<Element> it = testStElems.iterator(); it.hasNext();) {
			Element stElem = it.next();
			Element docElem = stElem.getParentElement();
			String docIdx = docElem.getAttributeValue("idx");
			List<Element> stList = docIdx2StElemMap.get(docIdx);
			if (stList == null) {
				stList = new ArrayList<Element>(5);
				docIdx2StElemMap.put(docIdx, stList);
			}
			stList.add(stElem);
		}

		for (Map.Entry<String, List<Element>> entry : docIdx2StElemMap
				.entrySet()) {
			String docIdx = entry.getKey();
			List<Element> stList = entry.getValue();

			Element newDocElem = new Element("document");
			newDocElem.setAttribute("idx", docIdx);
			newFileElem.addContent(newDocElem);
			for (Element stElem : stList) {
				// Cloned because each element still belongs to its loaded tree, and JDOM refuses
				// to add content that already has a parent.
				newDocElem.addContent((Element) stElem.clone());
			}
		}

		GenUtils.saveXML(newRoot, newTestIndexFile);
	}

	/**
	 * Like saveTestFile, but it starts from a deep clone of the old train index's file element, so
	 * all of its existing documents are kept and the train split is appended after them. A
	 * document idx present in both inputs therefore appears as two separate document elements.
	 */
	public void combineAndSaveTrainFile(SplitData sp) throws Exception {
		Element rootElem;
		Element newRoot = new Element("index");
		rootElem = GenUtils.loadXML(oldTrainIndexFile);
		Element newFileElem = (Element) rootElem.getChild("file").clone();

		Comment comment = new Comment(GenUtils.prepCreatorComment(
				getClass().getName()));
		newRoot.addContent(comment);
		newRoot.addContent(newFileElem);
		List<Element> trainStElems = sp.trainStElems;

		Map<String, List<Element>> docIdx2StElemMap = new LinkedHashMap<String, List<Element>>();

		for (Iterator<Element> it = trainStElems.iterator(); it.hasNext();) {
			Element stElem = it.next();
			Element docElem = stElem.getParentElement();
			String docIdx = docElem.getAttributeValue("idx");
			List<Element> stList = docIdx2StElemMap.get(docIdx);
			if (stList == null) {
				stList = new ArrayList<Element>(5);
				docIdx2StElemMap.put(docIdx, stList);
			}
			stList.add(stElem);
		}

		for (Map.Entry<String, List<Element>> entry : docIdx2StElemMap
				.entrySet()) {
			String docIdx = entry.getKey();
			List<Element> stList = entry.getValue();

			Element newDocElem = new Element("document");
			newDocElem.setAttribute("idx", docIdx);
			newFileElem.addContent(newDocElem);
			for (Element stElem : stList) {
				newDocElem.addContent((Element) stElem.clone());
			}
		}

		GenUtils.saveXML(newRoot, this.newTrainIndexFile);

	}

	/**
	 * Writes only the train split to newTrainIndexFile, without reading oldTrainIndexFile; the
	 * file element's xml, in and out attributes are set to the literal "none".
	 */
	public void SaveTrainFile(SplitData sp) throws Exception {
		Element newRoot = new Element("index");
		Element newFileElem = new Element("file");
		newFileElem.setAttribute("xml", "none");
		newFileElem.setAttribute("in", "none");
		newFileElem.setAttribute("out", "none");

		Comment comment = new Comment(GenUtils.prepCreatorComment(
				getClass().getName()));
		newRoot.addContent(comment);
		newRoot.addContent(newFileElem);
		List<Element> trainStElems = sp.trainStElems;

		Map<String, List<Element>> docIdx2StElemMap = new LinkedHashMap<String, List<Element>>();

		for (Iterator<Element> it = trainStElems.iterator(); it.hasNext();) {
			Element stElem = it.next();
			Element docElem = stElem.getParentElement();
			String docIdx = docElem.getAttributeValue("idx");
			List<Element> stList = docIdx2StElemMap.get(docIdx);
			if (stList == null) {
				stList = new ArrayList<Element>(5);
				docIdx2StElemMap.put(docIdx, stList);
			}
			stList.add(stElem);
		}

		for (Map.Entry<String, List<Element>> entry : docIdx2StElemMap
				.entrySet()) {
			String docIdx = entry.getKey();
			List<Element> stList = entry.getValue();

			Element newDocElem = new Element("document");
			newDocElem.setAttribute("idx", docIdx);
			newFileElem.addContent(newDocElem);
			for (Element stElem : stList) {
				newDocElem.addContent((Element) stElem.clone());
			}
		}

		GenUtils.saveXML(newRoot, this.newTrainIndexFile);

	}

	/**
	 * Pairs the train and test element lists; the fields are package-private and are read directly
	 * by the save methods.
	 */
	static public class SplitData {
		List<Element> trainStElems;
		List<Element> testStElems;

		public SplitData(List<Element> trainStElems,
				List<Element> testStElems) {
			this.trainStElems = trainStElems;
			this.testStElems = testStElems;
		}
	}

	/**
	 * Fixed-path driver: a 50/50 stratified split of one hand index merged with an older train
	 * index.
	 */
	public static void createTrTestSplitSet1() throws Exception {
		String rootDir = "/home/jdoe/dev/java/qametasearch/runs/common";
		String splitIndexXMLFile = rootDir
				+ "/orig_finished_doc_1_hand_index_1.xml";
		String oldTrainIndexFile = rootDir
				+ "/orig_finished_framenet_train_index.xml";
		String newTrainIndexFile = rootDir + "/finished_framenet_train_index.xml";
		String newTestIndexFile = rootDir + "/finished_doc_1_hand_index.xml";
		stratify(splitIndexXMLFile, oldTrainIndexFile, newTrainIndexFile,
				newTestIndexFile);
	}

	/**
	 * Same as set 1, but the paths start with the literal "${home}" prefix, which reaches
	 * FileUtils.adjustPath in the constructor unchanged.
	 */
	public static void createTrTestSplitSet2() throws Exception {
		String rootDir = "${home}/dev/java/qametasearch/runs/common";
		String splitIndexXMLFile = rootDir + "/orig_finished_hand_1_3_08_index.xml";
		String oldTrainIndexFile = rootDir
				+ "/orig_finished_framenet_train_index_set2.xml";
		String newTrainIndexFile = rootDir
				+ "/finished_framenet_train_index_set2.xml";
		String newTestIndexFile = rootDir + "/finished_doc_1_hand_index_set2.xml";
		stratify(splitIndexXMLFile, oldTrainIndexFile, newTrainIndexFile,
				newTestIndexFile);
	}

	public static void createTrTestSplitSet2Revised() throws Exception {
		String rootDir = "${home}/dev/java/qametasearch/runs/common";
		String splitIndexXMLFile = rootDir
				+ "/orig_finished_hand_1_3_08_index.v1.xml";
		String oldTrainIndexFile = rootDir
				+ "/orig_finished_framenet_train_index_set2.xml";
		String newTrainIndexFile = rootDir
				+ "/finished_framenet_train_index_set2_revised.xml";
		String newTestIndexFile = rootDir
				+ "/finished_doc_1_hand_index_set2_revised.xml";
		stratify(splitIndexXMLFile, oldTrainIndexFile, newTrainIndexFile,
				newTestIndexFile);
	}

	/**
	 * Puts the entire revised hand index into train on top of the old train file; newTestIndexFile
	 * is passed in but not written.
	 */
	public static void createFullTrainSet2Revised() throws Exception {
		String rootDir = "${home}/dev/java/qametasearch/runs/common";
		String splitIndexXMLFile = rootDir
				+ "/orig_finished_hand_1_3_08_index.v1.xml";
		String oldTrainIndexFile = rootDir
				+ "/orig_finished_framenet_train_index_set2.xml";
		String newTrainIndexFile = rootDir
				+ "/finished_framenet_train__full_index_set2_revised.xml";
		String newTestIndexFile = rootDir
				+ "/finished_doc_1_hand_index_set2_revised.xml";
		CrossValidationManager man = new CrossValidationManager(
				splitIndexXMLFile, oldTrainIndexFile, newTrainIndexFile,
				newTestIndexFile, 12789);
		SplitData sp = man.fullSet();
		man.combineAndSaveTrainFile(sp);
	}

	/**
	 * Splits an already merged train index 75/25 into train and test files; the source path also
	 * fills the old-train slot, which SaveTrainFile does not read.
	 */
	public static void prepTrainTestSet4Reranker() throws Exception {
		String rootDir = "${home}/dev/java/qametasearch/runs/common";
		rootDir = FileUtils.adjustPath(rootDir);
		String srcTrainIndexFile = rootDir
				+ "/finished_framenet_train_index_set2_revised.xml";
		String newTrainIndexFile = rootDir + "/rerank_train_index.xml";
		String newTestIndexFile = rootDir + "/rerank_test_index.xml";
		String splitIndexXMLFile = rootDir
				+ "/finished_framenet_train_index_set2_revised.xml";
		CrossValidationManager man = new CrossValidationManager(
				splitIndexXMLFile, srcTrainIndexFile, newTrainIndexFile,
				newTestIndexFile, 12789);
		SplitData sp = man.split(0.25);
		man.SaveTrainFile(sp);
		man.saveTestFile(sp);
	}

	/**
	 * Rebuilds train and test files from a full index by checking each sentence against the
	 * current train index. A key absent from train goes to test, and a key with one train entry
	 * goes to train. A key with several entries goes to train only if isTrainingInstance matches
	 * its labels, and to test otherwise.
	 */
	public static void prepSplitDataFromFullSetData() throws Exception {
		String rootDir = "${home}/dev/java/qametasearch/runs/common";
		String newTrainIndexFile = FileUtils.adjustPath(
				rootDir + "/finished_framenet_train_index_set2_revised.xml");
		String newTestIndexFile = FileUtils.adjustPath(
				rootDir + "/finished_doc_1_hand_index_set2_revised.xml");
		String fullIndexFile = FileUtils.adjustPath(rootDir
				+ "/finished_framenet_train__full_index_set2_revised.xml");
		Map<String, List<KeyInfo>> trainMap = prepMap(newTrainIndexFile);
		Element rootElem = GenUtils.loadXML(fullIndexFile);
		FileInfo fi = new FileInfo(rootElem.getChild("file"), true);

		DocumentInfo di;
		List<DocumentInfo> trainDIList = new ArrayList<DocumentInfo>();
		List<DocumentInfo> testDIList = new ArrayList<DocumentInfo>();

		for (Iterator<DocumentInfo> it = fi.getDiList().iterator(); it
				.hasNext();) {
			di = it.next();
			int docIdx = di.getDocIdx();
			// Reset for each document, so each output side gets at most one DocumentInfo per
			// source document, created on its first sentence.
			DocumentInfo testDI = null;
			DocumentInfo trainDI = null;
			for (SentenceInfo si : di.getSiList()) {
				int sentIdx = si.getSentIdx();
				String key = KeyInfo.getKey(docIdx, sentIdx, si.getPlaceIdx(),
						si.getFrame(), si.getLu());
				SentenceInfo newSi = new SentenceInfo(si);
				List<KeyInfo> list = trainMap.get(key);
				if (list == null) {
					testDI = handleSentenceAdd(testDIList, docIdx, testDI,
							newSi);
				} else {
					if (list.size() == 1) {
						trainDI = handleSentenceAdd(trainDIList, docIdx,
								trainDI, newSi);
					} else {
						if (isTrainingInstance(si, list)) {
							trainDI = handleSentenceAdd(trainDIList, docIdx,
									trainDI, newSi);

						} else {
							System.out.println("adding as test instance");
							testDI = handleSentenceAdd(testDIList, docIdx,
									testDI, newSi);
						}
					}
				}
			}
		}

		Comment comment = new Comment(GenUtils
				.prepCreatorComment(CrossValidationManager.class.getName()));

		FileInfo trainFI = new FileInfo(fi.getXml(), fi.getIn(), fi.getOut(),
				trainDIList);
		trainFI.saveAsXML(newTrainIndexFile, comment);
		trainFI = null;
		comment = new Comment(GenUtils
				.prepCreatorComment(CrossValidationManager.class.getName()));
		FileInfo testFI = new FileInfo(fi.getXml(), fi.getIn(), fi.getOut(),
				testDIList);
		testFI.saveAsXML(newTestIndexFile, comment);
	}

	/**
	 * Creates and registers the DocumentInfo on the first call for a document, adds the sentence,
	 * and returns the DocumentInfo so the caller can reuse it for that document's later sentences.
	 */
	private static DocumentInfo handleSentenceAdd(List<DocumentInfo> diList,
			int docIdx, DocumentInfo di, SentenceInfo newSi) {
		if (di == null) {
			di = new DocumentInfo(docIdx);
			diList.add(di);
		}
		di.addSentenceInfo(newSi, docIdx);
		return di;
	}

	/**
	 * Returns true if some entry contains every label's FE name and every label's start index. The
	 * two checks are independent, so pairs are not matched: a label (Agent, 3) fits an entry with
	 * Agent at 5 and Theme at 3. A sentence with no labels matches the first entry; an empty list
	 * returns false.
	 */
	static boolean isTrainingInstance(SentenceInfo si, List<KeyInfo> list) {
		System.out.println("in isTrainingInstance");
		for (KeyInfo ki : list) {
			System.out.println(ki);
			boolean ok = true;
			for (LabelInfo li : si.getLabelList()) {
				if (!(ki.feSet.contains(li.getFe())
						&& ki.startIdxSet.contains(li.getStartIdx()))) {
					ok = false;
					break;
				}
			}
			if (ok)
				return true;
		}
		return false;
	}

	/**
	 * Indexes every sentence of indexFile by its composite key. Sentences that share document,
	 * sentence, place, frame and lu land in one list, each with its own KeyInfo holding its FE
	 * names and start indices.
	 */
	static Map<String, List<KeyInfo>> prepMap(String indexFile)
			throws Exception {
		Element rootElem = GenUtils.loadXML(indexFile);
		FileInfo fi = new FileInfo(rootElem.getChild("file"), true);
		Map<String, List<KeyInfo>> map = new HashMap<String, List<KeyInfo>>();

		for (Iterator<DocumentInfo> it = fi.getDiList().iterator(); it
				.hasNext();) {
			DocumentInfo di = it.next();
			int docIdx = di.getDocIdx();
			for (SentenceInfo si : di.getSiList()) {
				int sentIdx = si.getSentIdx();
				KeyInfo ki = new KeyInfo(docIdx, sentIdx, si.getPlaceIdx(),
						si.getFrame(), si.getLu());
				String key = ki.getKey();
				List<KeyInfo> list = map.get(key);
				if (list == null) {
					list = new ArrayList<KeyInfo>(1);
					map.put(key, list);
				}
				ki.addFes(si);
				list.add(ki);
			}
		}

		return map;
	}

	public static void showDiff(String firstIndexFile, String secondIndexFile)
			throws Exception {
		Element rootElem = GenUtils.loadXML(firstIndexFile);
		FileInfo firstFI = new FileInfo(rootElem.getChild("file"), true);
		rootElem = GenUtils.loadXML(secondIndexFile);
		FileInfo sectFI = new FileInfo(rootElem.getChild("file"), true);
		rootElem = null;
		List<DocumentInfo> fdiList = firstFI.getDiList();
		List<DocumentInfo> sdiList = sectFI.getDiList();
		// Both document lists are sorted by docIdx so they can be walked in step.
		Collections.sort(fdiList, new MyComparator());
		Collections.sort(sdiList, new MyComparator());

		Iterator<DocumentInfo> sdiIter = sdiList.iterator();
		DocumentInfo sdi = sdiIter.next();
		Iterator<DocumentInfo> fdiIter = fdiList.iterator();
		DocumentInfo fdi = fdiIter.next();
		while (fdi != null) {
			if (fdi.getDocIdx() != sdi.getDocIdx()) {
				System.out.println("No docIdx:" + sdi.getDocIdx() + " in "
						+ firstIndexFile);
				if (sdiIter.hasNext()) {
					sdi = sdiIter.next();
					continue;
				}
				System.out.println("Premature end of second document!");
				return;
			}
			Iterator<SentenceInfo> ssiIter = sdi.getSiList().iterator();
			Iterator<SentenceInfo> fsiIter = fdi.getSiList().iterator();
			SentenceInfo fsi = fsiIter.next();
			SentenceInfo ssi = ssiIter.next();
			boolean finished = false;
			while (!finished) {
				if (fsi.getSentIdx() != ssi.getSentIdx()) {
				}
			}
		}

	}

	/**
	 * Orders documents by ascending docIdx.
	 */
	static class MyComparator implements Comparator<DocumentInfo> {

		public int compare(DocumentInfo o1, DocumentInfo o2) {
			return o1.getDocIdx() - o2.getDocIdx();
		}

	}

	/**
	 * Identifies one annotated predicate instance, with feSet and startIdxSet collecting its
	 * labels' FE names and start offsets as separate sets.
	 */
	public static class KeyInfo {
		int docIdx;
		int sentIdx;
		int placeIdx;
		String frame;
		String lu;

		Set<String> feSet = new HashSet<String>(5);
		Set<Integer> startIdxSet = new HashSet<Integer>(5);

		public KeyInfo(int docIdx, int sentIdx, int placeIdx, String frame,
				String lu) {
			this.docIdx = docIdx;
			this.sentIdx = sentIdx;
			this.placeIdx = placeIdx;
			this.frame = frame;
			this.lu = lu;
		}

		/**
		 * Joins the five fields with colons, so doc 4, sentence 2, place 0, frame "F", lu "x.v"
		 * gives "4:2:0:F:x.v".
		 */
		public String getKey() {
			StringBuilder sb = new StringBuilder();
			sb.append(docIdx).append(':').append(sentIdx).append(':');
			sb.append(placeIdx).append(':');
			sb.append(frame).append(':').append(lu);
			return sb.toString();
		}

		/**
		 * Must build exactly the same string as the instance getKey, because prepMap stores
		 * entries under one form and prepSplitDataFromFullSetData looks them up with the other.
		 */
		public static String getKey(int docIdx, int sentIdx, int placeIdx,
				String frame, String lu) {
			StringBuilder sb = new StringBuilder();
			sb.append(docIdx).append(':').append(sentIdx).append(':');
			sb.append(placeIdx).append(':');
			sb.append(frame).append(':').append(lu);
			return sb.toString();
		}

		/**
		 * Adds every label of the sentence; duplicate FE names or offsets collapse in the sets.
		 */
		public void addFes(SentenceInfo si) {
			for (LabelInfo li : si.getLabelList()) {
				feSet.add(li.getFe());
				startIdxSet.add(li.getStartIdx());
			}
		}

		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("KeyInfo::[");
			sb.append(getKey());
			sb.append(",feSet=").append(feSet);
			sb.append(",startIdxSet=").append(startIdxSet);
			sb.append(']');
			return sb.toString();
		}
	}

	/**
	 * Splits with testFraction 0.5 and fixed seed 12789, then writes train merged with the old
	 * train index before writing test; both save steps reuse the one SplitData.
	 */
	public static void stratify(String splitIndexXMLFile,
			String oldTrainIndexFile, String newTrainIndexFile,
			String newTestIndexFile) throws Exception {
		CrossValidationManager man = new CrossValidationManager(
				splitIndexXMLFile, oldTrainIndexFile, newTrainIndexFile,
				newTestIndexFile, 12789);
		SplitData sp = man.split(0.5);
		man.combineAndSaveTrainFile(sp);
		man.saveTestFile(sp);
	}

	/**
	 * Runs only the 75/25 split preparation; the other drivers must be called by hand.
	 */
	public static void main(String[] args) throws Exception {
		prepTrainTestSet4Reranker();
	}
}

/*
 * Builds an annotated-sentence XML file from frame and lexical-unit annotation files, then reads
 * that file back to produce parser input, frame element statistics, a set of allowed predicates,
 * and serialized SentenceFeatures lists for SVM training or testing. In the asd step,
 * loadFrameInfos picks the frames and lexical units, FrameMan loads frames.xml, and
 * prepAnnotatedSentenceData loads each chosen unit's lu<ID>.xml and hands it to
 * prepareSentenceTags. The sentence and label elements written there, with their frame, lu, fe and
 * feType attributes, are what prepData4SyntacticParsing, showStats and prepAllowedPredicateMap
 * read. The SVM methods pass the predicate map to a ConstituentManager or GeniaConstituentManager,
 * can attach a named-entity repository, and serialize the result. Instances share only fnPath,
 * read from nlp.properties, and the encoding given at construction; main runs one step per
 * invocation.
 */
package dorvefen.nlp.fn.xml;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.ConstituentManager;
import dorvefen.nlp.common.GeniaConstituentManager;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.ner.INERepository;
import dorvefen.nlp.ner.IndexNERepository;
import dorvefen.nlp.ner.NERepository;
import dorvefen.nlp.sp.SRLConstants;
import dorvefen.nlp.types.SentenceFeatures;
import dorvefen.nlp.types.framenet.AnnotationSet;
import dorvefen.nlp.types.framenet.Frame;
import dorvefen.nlp.types.framenet.FrameElement;
import dorvefen.nlp.types.framenet.LexUnitAnnotation;
import dorvefen.nlp.types.framenet.LexicalUnit;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.LogMultiplexer;

import gnu.getopt.Getopt;
import gnu.trove.TObjectIntHashMap;
import gnu.trove.TObjectIntIterator;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Semantic Role Labeling(SRL) Data Preparation Manager.
 */
public class SRLDataPrepMan {
	private String fnPath;
	private CharSetEncoding csEncoding;
	
	static final LogMultiplexer _lm = LogMultiplexer.getLogger("srl");
	static final boolean DEBUG = false;

	/**
	 * Reads fn.path from nlp.properties. If the key is absent, fnPath is null, and every path
	 * later built from it starts with the text "null".
	 */
	public SRLDataPrepMan(CharSetEncoding csEncoding) throws IOException {
		this.csEncoding = csEncoding;
		Properties props = FileUtils.loadProperties("nlp.properties");
		this.fnPath = props.getProperty("fn.path");
	}

	public String getFnPath() {
		return this.fnPath;
	}

	
	/**
	 * loads the frames and their lexical units from the given XML file
	 */
	public List<FrameInfo> loadFrameInfos(String srlTrainXMLFile) throws Exception {
		List<FrameInfo> fiList = null;
		SAXBuilder builder = new SAXBuilder(false);
		Document doc = builder.build(srlTrainXMLFile);
		Element root = doc.getRootElement();
		List<?> fElems = root.getChildren("frame");
		fiList = new ArrayList<FrameInfo>(fElems.size());

		for (Object fElemObj : fElems) {
			Element fElem = (Element) fElemObj;
			FrameInfo fi = new FrameInfo(fElem.getAttributeValue("name"));
			fiList.add(fi);
			List<?> children = fElem.getChildren("le");
			String[] lexicalUnits = new String[children.size()];
			int i = 0;

			for (Iterator<?> it = children.iterator(); it.hasNext();) {
				Element leElem = (Element) it.next();
				lexicalUnits[i++] = leElem.getAttributeValue("name");
			}

			fi.lexicalUnits = lexicalUnits;
		}

		return fiList;
	}

	/**
	 * Only frames named in fiList, and only lexical units listed for them, are exported. The core
	 * frame element names from all processed units are collected into one set, which is printed in
	 * sorted order before the XML is saved to outXMLFile.
	 */
	public void prepAnnotatedSentenceData(FrameMan frameMan,
		List<FrameInfo> fiList, String outXMLFile) throws Exception {
		List<Frame> frames = frameMan.getFrames();
		// Index by name so each FrameInfo can look up its frame; if two frames share a name, the
		// later one replaces the earlier.
		Map<String, Frame> frameMap = new HashMap<String, Frame>();
		Set<String> uniqueFESet = new HashSet<String>();

		for (Frame frame : frames) {
			frameMap.put(frame.getName(), frame);
		}

		Element rootElem = new Element("sentences");
		Comment comment = new Comment(GenUtils.prepCreatorComment(getClass().toString()));
		rootElem.addContent(comment);
		
		for (Iterator<FrameInfo> iter = fiList.iterator(); iter.hasNext();) {
			FrameInfo fi = iter.next();
			// A FrameInfo whose name has no loaded frame is reported on stderr and skipped, so the
			// output simply lacks its sentences.
			Frame frame = frameMap.get(fi.name);

			if (frame == null) {
				System.err.println("No frame for " + fi.name);
				continue;
			}

			Set<String> luSet = fi.lexicalUnits2Set();
			System.out.println("Frame: " + frame.getName());

			for (LexicalUnit lu : frame.getLexicalUnits()) {
				if (!luSet.contains(lu.getName())) {
					continue;
				}
				System.out.println("Lexical Unit:" + lu.getName());

				AnnotationMan am = new AnnotationMan();
				// Each lexical unit's annotations live in their own file, named from the unit ID;
				// for ID 42 this is fnPath/luXML/lu42.xml.
				String path = fnPath + "/luXML/";
				path += "lu" + lu.getID() + ".xml";
				path = FileUtils.adjustPath(path);

				am.load(path);

				// Only the first LexUnitAnnotation from the loaded file is used.
				LexUnitAnnotation lua = (LexUnitAnnotation) am.getLuaList().get(0);
				Set<FrameElement> feSet = am.findUniqueFESet(lua, frameMan);
				Map<String, FrameElement> feMap = toMap(feSet);
				System.out.println("-----------------------------------");

				for (FrameElement fe : feSet) {
					// Only core elements, matched case-insensitively, count toward uniqueFESet.
					// feMap still holds every element, so labels of any type can be resolved in
					// prepareSentenceTags.
					if (fe.getCoreType().equalsIgnoreCase("core")) {
						System.out.println(fe.toString());
						uniqueFESet.add(fe.getName());
					}
				}

				System.out.println("-----------------------------------");
				prepareSentenceTags(lua, rootElem, feMap);
			}
		}

		System.out.println("# of unique FEs:" + uniqueFESet.size());

		List<String> feNames = new ArrayList<String>(uniqueFESet);
		Collections.sort(feNames);
		GenUtils.dumpList(feNames, "Frame Elements", true);
		GenUtils.saveXML(rootElem, outXMLFile);
	}

	/**
	 * Writes one line per sentence element, the trimmed text wrapped as "<s> text </s>", in
	 * document order. FileWriter uses the platform default encoding.
	 */
	public void prepData4SyntacticParsing(String asdXMLFile, String spdOutFile) throws Exception {
		Element asdRootElem = GenUtils.loadXML(asdXMLFile);
		BufferedWriter out = null;

		try {
			out = new BufferedWriter(new FileWriter(spdOutFile));
			List<?> stElems = asdRootElem.getChildren("sentence");
			for (Iterator<?> iter = stElems.iterator(); iter.hasNext();) {
				Element stElem = (Element) iter.next();
				String sentence = stElem.getChildTextTrim("text");
				out.write("<s> " + sentence + " </s>");
				out.newLine();
			}
		} finally {
			// Closes the writer even if reading or writing fails partway.
			FileUtils.close(out);
		}
	}

	/**
	 * Counts label occurrences per frame element and type, so a sentence with two labels for the
	 * same element adds two. For example, Agent/Core labels appearing twice in frame A and once in
	 * frame B give noSentences 3 and frame counts A=2, B=1. Only core entries are printed.
	 */
	public void showStats(String asdXMLFile) throws Exception {
		Element asdRootElem = GenUtils.loadXML(asdXMLFile);
		List<?> stElems = asdRootElem.getChildren("sentence");
		Map<String, FEStats> feStatMap = new HashMap<String, FEStats>();
		for (Iterator<?> iter = stElems.iterator(); iter.hasNext();) {
			Element stElem = (Element) iter.next();
			String frameName = stElem.getAttributeValue("frame");
			List<?> labelElems = stElem.getChildren("label");
			
			for (Iterator<?> it = labelElems.iterator(); it.hasNext();) {
				Element el = (Element) it.next();
				String fe = el.getAttributeValue("fe");
				String feType = el.getAttributeValue("feType");
				// Combines name and type into one key so that the same element name with different
				// types gets separate FEStats entries.
				String key = fe + '_' + feType;
				FEStats fes = feStatMap.get(key);
				if (fes == null) {
					fes = new FEStats(fe, feType);
					feStatMap.put(key, fes);
				}
				
				fes.noSentences++;
				fes.updateFrameCount(frameName);
			}
		}
		
		List<FEStats> fesList = new ArrayList<FEStats>(feStatMap.values());
		Collections.sort(fesList, new Comparator<FEStats>() {
			public int compare(FEStats o1, FEStats o2) {
				// Reversed subtraction sorts in descending order of count. The counts are
				// non-negative label tallies, so the difference cannot overflow in practice.
				return o2.noSentences - o1.noSentences;
			}
		});
		for (Iterator<FEStats> fesIter = fesList.iterator(); fesIter.hasNext(); ) {
			FEStats fes = fesIter.next();
			if (fes.type.equalsIgnoreCase("core")) {
				System.out.println(fes);
			}
		}
	}
	
	/**
	 * Holds the totals for one frame element name and type pair: the overall label count, plus a
	 * per-frame count kept in a Trove map.
	 */
	static class FEStats {
		String fe;
		String type;
		int noSentences = 0;
		TObjectIntHashMap frameSentCountMap = new TObjectIntHashMap();
		
		public FEStats(String fe, String type) {
			this.fe = fe;
			this.type = type;
		}
		
		public void updateFrameCount(String frameName) {
			// The value read for a frame not yet seen is clamped to zero if negative, so the first
			// call for a frame stores 1.
			int sc = frameSentCountMap.get(frameName);
			sc = (sc < 0) ? 0 : sc;
			sc++;
			frameSentCountMap.put(frameName, sc);
		}
		
		/**
		 * Produces text like FEStats::[fe=Agent,type=Core,noSentences=3, [A=2,B=1]]; the order of
		 * the frame entries follows the Trove map's iteration order.
		 */
		public String toString() {
			StringBuffer buf = new StringBuffer();
			buf.append("FEStats::[");
			buf.append("fe=").append(fe);
			buf.append(",type=").append(type);
			buf.append(",noSentences=").append(noSentences);
			buf.append(", [");
			// Trove iterators must be advanced before key() and value() are read. The hasNext
			// check after advance places commas only between entries.
			for (TObjectIntIterator iter = frameSentCountMap.iterator(); iter.hasNext(); ) {
				iter.advance();
				buf.append(iter.key()).append("=").append(iter.value());
				if (iter.hasNext()) {
					buf.append(',');
				}
			}
			buf.append(']');
			buf.append(']');
			return buf.toString();
		}		
	}
	
	public static Map<String, String> prepAllowedPredicateMap(String asdXMLFile) 
		throws Exception {
		Element asdRootElem = GenUtils.loadXML(asdXMLFile);
		return prepAllowedPredicateMap(asdRootElem);
	}
	
	/**
	 * prepare map of allowed predicates
	 * @param asdRootElem	root element of the annotated sentence data xml
	 * @return Map<String, String> key/value both predicate
	 */
	public static Map<String, String> prepAllowedPredicateMap(Element asdRootElem)  {
		Map<String, String> map = new HashMap<String, String>();
		List<?> stElems = asdRootElem.getChildren("sentence");
		for (Iterator<?> iter = stElems.iterator(); iter.hasNext(); ) {
			Element stElem = (Element) iter.next();
			String lu = stElem.getAttributeValue("lu");
			int idx = lu.indexOf(".v");
			if (idx != -1) {
				lu = lu.substring(0, idx);
			}
			map.put(lu, lu);
		}
		
		return map;
	}
	
	/**
	 * Builds the allowed predicates from the annotated sentence file and then finds constituents
	 * in xmlIndexFile. No named-entity repository is attached on this path.
	 */
	public void prepSVMTrainingData(String asdXMLFile, String xmlIndexFile, 
			String serFile, boolean usePruning, boolean useAcronyms, 
			String acrExpansionFile, String pstiXmlFile) throws Exception {
		Element asdRootElem = GenUtils.loadXML(asdXMLFile);
		Map<String, String> allowedPredicateMap  = prepAllowedPredicateMap(asdRootElem);
		_lm.info("prepared allowed predicate map");
		ConstituentManager cm = new ConstituentManager(useAcronyms, acrExpansionFile, pstiXmlFile);
		cm.setUsePruning(usePruning);
		_lm.info("Finding constituents...");
		List<SentenceFeatures> sfList = cm.findConstituents(xmlIndexFile, allowedPredicateMap);
		_lm.info("sfList size: " + sfList.size());
		GenUtils.serialize(sfList, serFile);
	}

	/**
	 * Same flow as the overload above, but takes a prepared predicate map and, when useNEFeatures
	 * is set, attaches a named-entity repository built from the same index file before
	 * constituents are found.
	 */
	public void prepSVMTrainingData(Map<String, String> allowedPredicateMap, 
			String xmlIndexFile, String serFile, boolean usePruning, 
			boolean useNEFeatures, boolean useAcronyms, String acrExpansionFile, 
			String pstiXmlFile)	throws Exception {
		ConstituentManager cm = new ConstituentManager(useAcronyms, acrExpansionFile, pstiXmlFile);
		cm.setUsePruning(usePruning);
		if (useNEFeatures) {
			INERepository neRep = prepNERepository(xmlIndexFile);
			cm.setNeRep(neRep);
		}
		_lm.info("Finding constituents...");
		List<SentenceFeatures> sfList = cm.findConstituents(xmlIndexFile, allowedPredicateMap);
		_lm.info("sfList size: " + sfList.size());
		GenUtils.serialize(sfList, serFile);
	}
	
	/**
	 * The Genia manager reads the index through a FileInfo built from xmlIndexFile, rather than
	 * from the file path string used by ConstituentManager above.
	 */
	public void prepSVMTrainingData4Genia(Map<String, String> allowedPredicateMap, 
			String xmlIndexFile, String serFile, boolean usePruning, 
			boolean useNEFeatures, boolean useAcronyms, String acrExpansionFile, 
			String pstiXmlFile) throws Exception {
		GeniaConstituentManager cm = new GeniaConstituentManager(useAcronyms, acrExpansionFile, pstiXmlFile);
		if (useNEFeatures) {
			INERepository neRep = prepNERepository(xmlIndexFile);
			cm.setNeRep(neRep);
		}
		_lm.info("Finding constituents for Genia corpus...");
		FileInfo fi = new FileInfo(xmlIndexFile);	
		List<SentenceFeatures> sfList = cm.findConstituents(fi, allowedPredicateMap);
		_lm.info("sfList size: " + sfList.size());
		GenUtils.serialize(sfList, serFile);
	}
	
	
	
	/**
	 * currently we use indexing NE (Named Entity) repository
	 */
	public static INERepository prepNERepository(String indexXmlFile) 
	throws Exception { 		
		IndexNERepository neRep = new IndexNERepository(indexXmlFile);
		return neRep;
	}
	
	/**
	 * Registers two named sources, fn and schizo, each given a pair of IOB files from fixed paths
	 * under ${home}. populate is called only after both are added, so it sees every source.
	 */
	public static INERepository prepNERepository() throws IOException {
		String fnBIOIOBFile = FileUtils.adjustPath("${home}/dev/java/qametasearch/runs/common/bio_ner/corpus_tagged.iob");
		String fnIOBFile =  FileUtils.adjustPath("${home}/dev/java/qametasearch/runs/common/ner/corpus_tagged.iob");
		String schizoIOBFile =  FileUtils.adjustPath("${home}/dev/java/qametasearch/srl/corpus/schizophrenia/ner/doc_1_index_training.iob");
		String schizoBIOIOBFile =  FileUtils.adjustPath("${home}/dev/java/qametasearch/srl/corpus/schizophrenia/ner/abner_doc_1.iob");
		NERepository neRep = new NERepository();
		neRep.addInIOBFile("fn", fnIOBFile, fnBIOIOBFile);
		neRep.addInIOBFile("schizo", schizoIOBFile, schizoBIOIOBFile);
		neRep.populate();
		return neRep;
	}
	
	
	/**
	 * Convenience entry point: derives the predicate map from the annotated sentence file and
	 * delegates to the map-based overload.
	 */
	public void prepSVMTestingData(String asdXMLFile, 
			String indexFile, String serFile, boolean usePruning, 
			boolean useNE, boolean useAcronyms, String acrExpansionFile, 
			String pstiXmlFile) throws Exception {
		Element asdRootElem = GenUtils.loadXML(asdXMLFile);
		Map<String, String> allowedPredicateMap  = prepAllowedPredicateMap(asdRootElem);
		prepSVMTestingData(allowedPredicateMap, indexFile, serFile, usePruning, 
			useNE, useAcronyms, acrExpansionFile, pstiXmlFile);
	}

	public void prepSVMTestingData(Map<String, String> allowedPredicateMap, 
			String indexFile, String serFile, boolean usePruning, 
			boolean useNE, boolean useAcronyms, String acrExpansionFile, String pstiXmlFile) 
	throws Exception {
		ConstituentManager cm = new ConstituentManager(useAcronyms, acrExpansionFile, pstiXmlFile);
		cm.setUsePruning(usePruning);
		if (useNE) {
			INERepository neRep = prepNERepository(indexFile);
			cm.setNeRep(neRep);
		}
		
		// The index is loaded with this instance's encoding, and only its first file element is
		// processed. An index with no file elements makes get(0) throw IndexOutOfBoundsException.
		Element imRootElem = GenUtils.loadXML(indexFile, csEncoding);
		List<?> fileElems = imRootElem.getChildren("file");
		Element fileElem = (Element) fileElems.get(0);
		List<SentenceFeatures> sfList = cm.findConstituents(fileElem, allowedPredicateMap);
		_lm.info("sfList size: " + sfList.size());
		_lm.info("serializing sfList to :" + serFile);
		GenUtils.serialize(sfList, serFile);

	}


	public void prepSVMTestingData4Genia(Map<String, String> allowedPredicateMap, 
			String xmlIndexFile, String serFile, boolean usePruning, 
			boolean useNEFeatures, boolean useAcronyms, String acrExpansionFile,
			String pstiXmlFile) throws Exception {
		GeniaConstituentManager cm = new GeniaConstituentManager(useAcronyms, acrExpansionFile, pstiXmlFile);
		if (useNEFeatures) {
			INERepository neRep = prepNERepository(xmlIndexFile);
			cm.setNeRep(neRep);
		}
		_lm.info("Finding constituents for Genia corpus...");
		// Unlike the training variant, the FileInfo here is given the instance encoding.
		FileInfo fi = new FileInfo(xmlIndexFile, csEncoding);	
		List<SentenceFeatures> sfList = cm.findConstituents(fi, allowedPredicateMap);
		_lm.info("sfList size: " + sfList.size());
		_lm.info("serializing sfList to :" + serFile);
		GenUtils.serialize(sfList, serFile);
	}


	/**
	 * convert set of frame elements to a map< fe-name, frame element object >
	 * @return Map<String, FrameElement>
	 */
	protected Map<String, FrameElement> toMap(Set<FrameElement> feSet) {
		Map<String, FrameElement> map = new HashMap<String, FrameElement>(11);

		for (Iterator<FrameElement> iter = feSet.iterator(); iter.hasNext();) {
			FrameElement fe = iter.next();
			map.put(fe.getName(), fe);
		}

		return map;
	}

	/**
	 * Appends one sentence element per annotation set to parent. Every set receives the same
	 * frame, lu and luID attributes from lua. Each label in the set's frame element layer becomes
	 * a label element. Every label name must be a key in feMap, because feType is read from the
	 * matching FrameElement.
	 */
	protected void prepareSentenceTags(LexUnitAnnotation lua, Element parent, 
		Map<String, FrameElement> feMap) {
		List<AnnotationSet> annoSets = lua.getAnnotationSets();

		for (Object annoSetObj : annoSets) {
			AnnotationSet as = (AnnotationSet) annoSetObj;
			Element stElem = new Element("sentence");
			parent.addContent(stElem);
			Element txtElem = new Element("text");
			stElem.addContent(txtElem);
			txtElem.addContent(as.getSentence());
			stElem.setAttribute("frame", lua.getFrameName());
			stElem.setAttribute("lu", lua.getLuName());
			stElem.setAttribute("luID", lua.getLuID());
			AnnotationSet.Layer feLayer = as.getFeLayer();

			for (Object labelObj : feLayer.getLabels()) {
				AnnotationSet.Label label = (AnnotationSet.Label) labelObj;
				FrameElement fe = feMap.get(label.getName());
				Element labelElem = new Element("label");
				labelElem.setAttribute("fe", label.getName());
				labelElem.setAttribute("feType", fe.getCoreType());
				labelElem.setAttribute("start", String.valueOf(label.getStart()));
				labelElem.setAttribute("end", String.valueOf(label.getEnd()));
				stElem.addContent(labelElem);
			}
		}
	}

	/**
	 * Pairs a frame name with the lexical unit names to export for it. lexicalUnits is set by
	 * loadFrameInfos and must be assigned before lexicalUnits2Set is called.
	 */
	public static class FrameInfo {
		String name;
		String[] lexicalUnits;

		public FrameInfo(String name) {
			this.name = name;
		}

		public Set<String> lexicalUnits2Set() {
			Set<String> set = new HashSet<String>();

			for (int i = 0; i < lexicalUnits.length; i++) {
				set.add(lexicalUnits[i]);
			}

			return set;
		}
	}
	
	/**
	 * Prints the options and exits with status 1, so any call here ends the run.
	 */
	public static void usage() {
		System.err.println("Usage: SRLDataPrepMan [-h] [-p <props-file> ] [ -c <command> -i <input-file> -o <output-file> [-s <ser-file>] ]");
		System.err.println("Either provide a properties file or provide a command and corresponding args");
		System.err.println("available commands are: ");
		System.err.println("asd: prepare annotated sentence data");
		System.err.println("\t-i srlTrainXMLFile");
		System.err.println("\t-o xml output file");
		System.err.println("spd: prepare syntactic parser data");
		System.err.println("idx: prepare the index xml for svm (-i x.xml gives x_index.xml)");
		System.err.println("\t-i annotated sentence data xml");
		System.err.println("\t-o parser output of the spd file");
		System.err.println("sta: show stats");
		System.err.println("svm: prep SVM training data and save to the <ser-file>");
		System.exit(1);
	}

	public static void main(String[] args) throws Exception {
		// -h takes no argument; -c, -i, -o, -s and -p each take one, as marked by the trailing
		// colons.
		Getopt g = new Getopt("SRLDataPrepMan", args, "hc:i:o:s:p:");
		String cmd = null;
		String inputFile = null;
		String outputFile = null;
		String serFile = "${home}/fn_srl_sf_list.ser";
		String propsFile = null;
		int c;
		String indexFile = null;
		
		if (args.length < 1)
			usage();
		while ((c = g.getopt()) != -1) {
			switch (c) {
			case 'h':
				usage();
				break;
			case 'c':
				cmd = g.getOptarg();
				// Only these five commands pass -c. svm_test can therefore be selected only
				// through a properties file.
				if (!(cmd.equals("asd") || cmd.equals("spd") || cmd.equals("idx") ||
					cmd.equals("sta") || cmd.equals("svm"))) {
					usage();
				}
				break;
			case 'i':
				inputFile = g.getOptarg();
				break;
			case 'o':
				outputFile = g.getOptarg();
				break;
			case 's':
				serFile = g.getOptarg();
				break;
			case 'p':
				propsFile = g.getOptarg();
				break;
			default:
				break;
			}
		}
		
		// Without -p, a command and at least one of -i or -o are required. With -p, the command,
		// input file and output file come from the properties and replace any values given by
		// option, including -c. serFile and indexFile keep their current values unless the file
		// sets them.
		if (propsFile == null) {
			if (cmd == null || (inputFile == null && outputFile == null)) {
				usage();
			}
		} else {
			Properties props = FileUtils.loadProperties(propsFile);
			cmd = props.getProperty("srl.dataprep.man.cmd");
			inputFile = props.getProperty("srl.dataprep.man.inputFile");
			outputFile = props.getProperty("srl.dataprep.man.outputFile");
			serFile = props.getProperty("srl.dataprep.man.serFile", serFile);
			indexFile = props.getProperty("srl.dataprep.man.indexFile", indexFile);
		}
		// Every path actually set is passed through FileUtils.adjustPath, including the default
		// serFile.
		serFile = FileUtils.adjustPath(serFile);
		if (inputFile != null)
			inputFile = FileUtils.adjustPath(inputFile);
		if (outputFile != null)
			outputFile = FileUtils.adjustPath(outputFile);
		if (indexFile != null)
			indexFile = FileUtils.adjustPath(indexFile);
		
		SRLDataPrepMan sdpMan = new SRLDataPrepMan(CharSetEncoding.UTF8);
		if (cmd.equals("asd")) {
			List<FrameInfo> fiList = sdpMan.loadFrameInfos(inputFile);
			FrameMan frameMan = new FrameMan();

			// frames.xml is loaded from fnPath before prepAnnotatedSentenceData runs, since that
			// method reads frames from frameMan.
			String framesXMLFile = sdpMan.getFnPath() + "/frXML/frames.xml";
			framesXMLFile = FileUtils.adjustPath(framesXMLFile);
			frameMan.load(framesXMLFile);
			sdpMan.prepAnnotatedSentenceData(frameMan, fiList, outputFile);
		} else if (cmd.equals("spd")) {
			sdpMan.prepData4SyntacticParsing(inputFile, outputFile);
		} else if (cmd.equals("idx")) {
			// getInstance is called before the index file is prepared, and its return value is not
			// kept.
			EligibleFramesRepository.getInstance(SRLConstants.svmSRLInfoXMLFile);
			new SVMDataPrepHelper("BASELINE", CharSetEncoding.UTF8).prepareFramenetIndexFile(inputFile, outputFile);
		} else if (cmd.equals("sta")) {
			sdpMan.showStats(inputFile);
		}  else if (cmd.equals("svm")) {
			_lm.warn("starting prepSVMTrainingData");			
			// Here outputFile is passed in as the index file to read, not as a destination; the
			// feature list goes to serFile. Pruning and acronyms are off.
			sdpMan.prepSVMTrainingData(inputFile, outputFile, 
				serFile, false, false, null, null);
			_lm.warn("finished prepSVMTrainingData");
		} else if (cmd.equals("svm_test")) {
			_lm.warn("starting prepSVMTestingData");			
			// indexFile is set only from the properties file, so this command relies on
			// srl.dataprep.man.indexFile.
			sdpMan.prepSVMTestingData(inputFile, indexFile, 
				serFile, false, false, false, null, null);
			_lm.warn("finished prepSVMTestingData");
		}
	}

}

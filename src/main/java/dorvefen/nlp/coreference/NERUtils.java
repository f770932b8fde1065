package dorvefen.nlp.coreference;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.Node;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.NEInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.ner.CRFNERTagger;
import dorvefen.nlp.ner.UMLSSTHelper;
import dorvefen.nlp.tools.IOBIndexXMLConversionManager;
import dorvefen.nlp.tools.sentence.PTTokenInfo;
import dorvefen.nlp.tools.sentence.ParsedTreeSentenceLexer;
import dorvefen.nlp.util.cli.CLIUtils;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.OutputMultiplexer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Comment;

/**
 * Utility class for NER tagging. It uses FileInfo data and a CRF NE tagger.
 * After NE tagging it saves the tagged data as XML file.
 * 
 *
 */
public class NERUtils {
	
	protected String indexXmlFile;
	
	protected String iobFile;
	
	protected CRFNERTagger tagger;
	
	FileInfo theFI;
	
	OutputMultiplexer om;
	
    UMLSSTHelper stHelper = null;
    
    CharSetEncoding csEncoding;
    
	public static final String usageTxt = "Usage: NERUtils OPTIONS -i <index-file> -o <out-index-file>\n\n" +
		"where\n\t-i <index-file> input index file for named entity tagging.\n\t-o <out-index-file> index file " +
		"where the NE tagged version of input will be written.\n" +
		"OPTIONS include;\n\t-bio <bio-CRF-model-file> NE tagger model for BIO-NE \n\tdefault: " +
		"$HOME/dev/java/qametasearch/srl/corpus/schizophrenia/ner/bio/full_baseline_pos_3_18_08/training.crf" +
		"\n\t-crf <CRF-model-file> NE tagger model for the rest of the named entity types.\n\t" +
		"default: $HOME/dev/java/qametasearch/srl/corpus/schizophrenia/ner/full_baseline_pos_loc_3_18_09/training.crf\n";
	
	/**
	 * Constructor that prepares the module for NE tagging.
	 * @param indexXmlFile index XML file to be used.
	 * @param crfModelFile NE CRF model file.
	 * @param csEncoding character set encoding of the index XML file.
	 * @throws Exception
	 */
	public NERUtils(String indexXmlFile, String crfModelFile, CharSetEncoding csEncoding) throws Exception
	{
		this(indexXmlFile, null, crfModelFile, false, null, csEncoding);
	}
	
	/**
	 * Constructor that prepares the module for NE tagging.
	 * @param indexXmlFile index XML file to be used.
	 * @param crfModelFile NE CRF model file.
	 * @param removeExistingNEs remove existing NEs in IndexInfo.
	 * @param stHelper UMLS semantic type helper if available otherwise null.
	 * @param csEncoding character set encoding of the index XML file.
	 * @throws Exception
	 */
	public NERUtils(String indexXmlFile, String crfModelFile,boolean removeExistingNEs, UMLSSTHelper stHelper,
			CharSetEncoding csEncoding) throws Exception
	{
		this(indexXmlFile, null, crfModelFile,removeExistingNEs, stHelper, csEncoding);
	}
	
	/**
	 * Constructor that prepares the module for NE tagging.
	 * @param indexXmlFile index XML file to be used.
	 * @param iobFile File for input data for CRF training.
	 * @param crfModelFile NE CRF model file.
	 * @param removeExistingNEs remove existing NEs in IndexInfo.
	 * @param stHelper UMLS semantic type helper if available otherwise null.
	 * @param csEncoding character set encoding of the index XML file.
	 * @throws Exception
	 */
	public NERUtils(String indexXmlFile, String iobFile, String crfModelFile,boolean removeExistingNEs,
			UMLSSTHelper stHelper, CharSetEncoding csEncoding) throws Exception
	{
	    this.csEncoding = csEncoding;
		this.indexXmlFile = indexXmlFile;
		this.iobFile = iobFile;
		this.stHelper = stHelper;
		om = new OutputMultiplexer();
		Map<String, Boolean> optionMap = new HashMap<String, Boolean>(7);
		optionMap.put("doWordClass", Boolean.TRUE);
		optionMap.put("usePOSTags", Boolean.TRUE);
		optionMap.put("placeLookup", Boolean.TRUE);
		// The general tagger uses gazetteer place lookup but no UMLS helper; semantic types are
		// only used by the bio tagger.
		tagger = new CRFNERTagger(crfModelFile, optionMap, null, null);
		theFI = new FileInfo(this.indexXmlFile, this.csEncoding);
		
		// Clearing runs after the index file is loaded so the tagger's results replace rather than
		// add to NEs already in the file.
		if (removeExistingNEs)
			stripExistingNamedEntities();
	}

	/**
	 * Remove existing named entities.
	 */
	protected void stripExistingNamedEntities()
	{
		for (DocumentInfo di : theFI.getDiList())
		{
			for (SentenceInfo si: di.getSiList())
			{
				// Only empties existing lists; a null NE list is left null.
				if (si.getNeList() != null && !si.getNeList().isEmpty())
					si.getNeList().clear();
			}
		}
	}
	
	/**
	 * Tag named entities in a sentence using the specified tagger.
	 * @param si SentenceInfo object representing a sentence.
	 * @param aTagger CRFNERTagger object used for tagging the sentence.
	 * @throws Exception
	 * @return true if the sentence is successfully processed. false if an error occurs in NE tagging.
	 */
	public boolean tagNamedEntities(SentenceInfo si, CRFNERTagger aTagger) throws Exception
	{
		String key = GenUtils.prepKey(si);
		// A sentence without parse tree text is skipped but still reported as success, so it is
		// not counted as an error by the callers.
		if (si.getPt() == null || si.getPt().getText().trim().length() == 0)
		{
			System.err.println("Skipping NE tagging for this sentence without parse tree! " + "key:" + key);
			System.err.println(GenUtils.formatText(si.getText().getText(), 100));
			return true;
		}
		IOBIndexXMLConversionManager.SentenceTokens st = IOBIndexXMLConversionManager.toSentenceTokens2(si, true, om);
		if (st == null)
		{
			System.err.println("Skipping NE tagging for this sentence! key:" + key);
			System.err.println(GenUtils.formatText(si.getText().getText(), 100));
			// Only a failed token conversion counts as an error; tagging is not attempted for that
			// sentence.
			return false;
		}
		String initialIOB = st.toIOB();
		System.out.println("Input: " + GenUtils.formatText(initialIOB, 100));
		String taggedIOB = aTagger.tagAsIOB(initialIOB);
		System.out.println("output:" + GenUtils.formatText(taggedIOB, 100));
		// Writes the tagger's IOB labels back onto the sentence's NE list through the token
		// mapping built above, so st must come from this same sentence.
		IOBIndexXMLConversionManager.updateNamedEntities(taggedIOB, st, si, om);
		return true;
	}
	
	/**
	 * Tag bio named entities based on IndexInfo data.
	 * @param bioCRFModelFile CRF model for tagging bio named entities.
	 */
	public void tagBioNamedEntities(String bioCRFModelFile) throws Exception
	{
		Map<String, Boolean> optionMap = new HashMap<String, Boolean>(7);
		optionMap.put("doWordClass", Boolean.TRUE);
		optionMap.put("usePOSTags", Boolean.TRUE);
		optionMap.put("forBIO", Boolean.TRUE);
		if (stHelper != null)
		{
			System.out.println("using UMLS semantic types");
			// Semantic type features are enabled only when a helper exists, because the bio tagger
			// is built with that same helper.
			optionMap.put("useSemTypes", Boolean.TRUE);
		}
		
		// The bio tagger is built anew on every call and writes into the same sentences already
		// tagged by the general tagger.
		CRFNERTagger bioTagger = new CRFNERTagger(bioCRFModelFile, optionMap, stHelper, null);
		int errorCount = 0;
		
		for (DocumentInfo di : theFI.getDiList())
		{
			for (SentenceInfo si: di.getSiList())
			{
				System.out.println("BioTagging");
				boolean ok = tagNamedEntities(si, bioTagger);
				if (!ok)
					errorCount += 1;
			}
		}
		System.out.println("# of sentences skipped due to error:" + errorCount);	
	}
	
	/**
	 * Tag named entities based on IndexInfo data.
	 */
	public void tagNamedEntities() throws Exception
	{
		int errorCount = 0;
		for (DocumentInfo di : theFI.getDiList())
		{
			for (SentenceInfo si: di.getSiList())
			{
				System.out.println("Common NER tagging for sentence with key:" + GenUtils.prepKey(si));
				boolean ok = tagNamedEntities(si, tagger);
				if (!ok)
					errorCount += 1;
			}
		}
		System.out.println("# of sentences skipped due to error:" + errorCount);
	}
	
	
	
	/**
	 * Store processed FileInfo to disk as XML.
	 * @param newIndexXmlFile index XML file where the data will be stored.
	 */
	public void saveNEUpdatedIndexFile(String newIndexXmlFile) throws Exception{
		theFI.saveAsXML(newIndexXmlFile, new Comment(GenUtils.prepCreatorComment(NERUtils.class.getName())), csEncoding);
		
		System.out.println("Saved updated index XML file to :" + FileUtils.adjustPath(newIndexXmlFile));
		
	}
	
	/**
	 * Prepare NE tagging data (in IOB format).
	 */
	public void prepareNERTaggingData() throws Exception
	{	
		// The two constructors without an iobFile leave it null, so this method needs the full
		// constructor.
		if (iobFile == null)
			throw new Exception("NO IOB File is specified as output!");
		// The IOB file is always built from the index file on disk in its configured encoding, not from the
		// in-memory FileInfo, so stripped or newly tagged NEs are not reflected.
		IOBIndexXMLConversionManager man = new IOBIndexXMLConversionManager(indexXmlFile, iobFile, csEncoding);
		man.createIOBFileFromIndex(true);
	}
	

	/**
	 * Find NamedEntity types that match the NP.
	 * @param np Noun Phrase
	 * @param si SentenceInfo that contains the NP.
	 * @return set of NamedEntity types.
	 */
	public static Set<String> findMatchingNamedEntities(Node np, SentenceInfo si)
	{
		// Returns null, not an empty set, both when the sentence has no NEs and when none fall
		// inside the NP span; callers must check for null.
		if (!si.hasNamedEntities())
			return null;
		List<Node> npWords = np.getAllLeafNodesBelow();
		List<PTTokenInfo> tokens = toTokens(np.getRoot());
		int startIdx = -1;
		int endIdx = -1;
		
		Node n = null;
		Iterator<Node> npIter = npWords.iterator();
		// Assumes the NP has at least one leaf; next() on an empty leaf list throws
		// NoSuchElementException.
		Node firstWord = npIter.next();
		//Note that tokens are in textual order.
		for (PTTokenInfo token : tokens)
		{
			if (token.getNode() == firstWord)
			{
				startIdx = token.getStart();
				endIdx = token.getEnd();
				// A single-word NP needs no further tokens, so the scan stops here with start and
				// end from that one token.
				if (npIter.hasNext())
					continue;
				else
					break;
			}
			else if (startIdx >= 0) //first node is found and we are looking for the others!
			{
				if (npIter.hasNext())
				{
					n = npIter.next();
					if (n == token.getNode()) // we are still going to the right direction
					{
						endIdx = token.getEnd();
						continue;
					}
				}
				break;
			}
		}
		if (startIdx >= 0 && endIdx >= 0)
		{
			//Note that there may be more than one matching named entities.
			Set<String> neSet = new HashSet<String>(3);
			for (NEInfo nei : si.getNeList())
			{
				// An NE counts as matching when it lies within the NP's character span widened by
				// 2 on each side, so an NP spanning 10..20 accepts an NE spanning 8..22 but not
				// 7..22. Every qualifying type is collected, so one NP can yield several types.
				if (nei.getStartIdx() >= startIdx - 2 && nei.getEndIdx()  <= endIdx + 2)
					neSet.add(nei.getType());
			}
			if (neSet.isEmpty())
				return null;
			return neSet;
		}
		return null;
	}
	
	/**
	 * Create token info from a parse tree.
	 * @param rootNode root node of the parse tree.
	 * @return List of token infos.
	 */
	public static List<PTTokenInfo> toTokens(Node rootNode)
	{
		List<PTTokenInfo> tiList = new ArrayList<PTTokenInfo>();
		ParsedTreeSentenceLexer sl = new ParsedTreeSentenceLexer(rootNode);
		PTTokenInfo ti = null;
		while((ti = sl.getNextTI()) != null)
			tiList.add(ti);
		return tiList;
	}
	
	/**
	 * CLI for NERUtils.
	 * @param args CLI arguments from command line.
	 * @throws Exception if an error occurs during execution.
	 */
	public static void cli(String[] args) throws Exception
	{
		CLIUtils cu = new CLIUtils(usageTxt);
		int i = 0;
		String inIndexFile = null;
		String outIndexFile = null;
		String crfModelFile = FileUtils.adjustPath("${home}/dev/java/qametasearch/srl/corpus/schizophrenia/ner/baseline_pos_loc/training.crf");
		String bioCRFModelFile = FileUtils.adjustPath("${home}/dev/java/qametasearch/srl/corpus/schizophrenia/ner/bio/baseline_pos/training.crf");
		// These reassignments override the defaults two lines above; the later values are the
		// effective defaults and match the usage text.
		crfModelFile = FileUtils.adjustPath("${home}/dev/java/qametasearch/srl/corpus/schizophrenia/ner/full_baseline_pos_loc_3_18_09/training.crf");
		bioCRFModelFile = FileUtils.adjustPath("${home}/dev/java/qametasearch/srl/corpus/schizophrenia/ner/bio/full_baseline_pos_3_18_08/training.crf");
		while (i < args.length)
		{
			if (args[i].equals("-i"))
				inIndexFile = cu.getArgValue(i+1, args);
			else if (args[i].equals("-o"))
				outIndexFile = cu.getArgValue(i+1, args);
			else if (args[i].equals("-bio"))
			{
				bioCRFModelFile = cu.getArgValue(i+1, args);
			}
			else if (args[i].equalsIgnoreCase("-crf"))
			{
				crfModelFile = cu.getArgValue(i+1, args);
			}
			else {
				//ignore!
				i+=1;
				continue;
			}
			i+=2;
		}
		if (inIndexFile == null || outIndexFile == null)
			cu.usage();
		// Both model files must exist before any tagging starts, even though -bio and -crf are
		// optional.
		if (crfModelFile == null || ! (new File(crfModelFile)).isFile() || bioCRFModelFile == null || !(new File(bioCRFModelFile)).isFile())
			cu.usage();
		NERUtils nu = new NERUtils(inIndexFile, crfModelFile, CharSetEncoding.LATIN1);
		// General tagging runs before bio tagging, so both taggers' results end up on each
		// sentence before saving.
		nu.tagNamedEntities();
		nu.tagBioNamedEntities(bioCRFModelFile);
		nu.saveNEUpdatedIndexFile(outIndexFile);
	}
	
	/**
	 * Do named entity tagging for coreference data.
	 * @throws Exception if an error occurs
	 */
	public static void doNETagging4CorefData() throws Exception
	{
		String indexFile = FileUtils.adjustPath("${home}/dev/java/qametasearch/conf/coref/coref_index_merged.xml");
		String crfModelFile = FileUtils.adjustPath("${home}/dev/java/qametasearch/srl/corpus/schizophrenia/ner/baseline_pos_loc/training.crf");
		String bioCRFModelFile = FileUtils.adjustPath("${home}/dev/java/qametasearch/srl/corpus/schizophrenia/ner/bio/baseline_pos/training.crf");
		
		String newIndexFile = FileUtils.adjustPath("${home}/dev/java/qametasearch/conf/coref/coref_index_merged_ne.xml");
		// Uses the older baseline models, not the defaults of the command line path.
		NERUtils nu = new NERUtils(indexFile, crfModelFile, CharSetEncoding.LATIN1);
		nu.tagNamedEntities();
		nu.tagBioNamedEntities(bioCRFModelFile);
		nu.saveNEUpdatedIndexFile(newIndexFile);
	}
	
	/**
	 * Main method for NERUtils.
	 * @param args CLI arguments from command line.
	 */
	public static void main(String[] args) throws Exception
	{
		cli(args);
	}

	
}

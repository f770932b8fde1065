package dorvefen.nlp.tools;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.Node;
import dorvefen.nlp.common.ParseTreeManager;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.common.util.PropBankUtils;
import dorvefen.nlp.common.util.SRLUtils;
import dorvefen.nlp.morph.ILemmanizer;
import dorvefen.nlp.morph.TermMorphRecord;
import dorvefen.nlp.tools.sentence.PTTokenInfo;
import dorvefen.nlp.tools.sentence.ParseTree2SentenceTokenAligner;
import dorvefen.nlp.tools.sentence.TokenInfo;
import dorvefen.nlp.util.cli.CLIUtils;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.NumberUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jdom.Comment;
import org.jdom.Element;

/**
 * Class to prepare files for hand tagging by Semantic Role Labeling verb.<br>
 * Merges files and extracts recognized verbs only.<br>
 */

public class SRLPrepTools {
	// Set of recognized predicates.
	protected Set<String> predicateSet = new HashSet<String>(23);
	protected String allowedPredicatesFile;
	protected List<String> inputIndexFiles;
	protected String outIndexFile;
	protected ILemmanizer lemmanizer;
	
	/**
	 * Constructor
	 * @param allowedPredicatesFile path to predicates file
	 * @param inputIndexFiles List of index files to process
	 * @param outIndexFile path to index file to write results to
	 * @throws Exception
	 */
	public SRLPrepTools(String allowedPredicatesFile, List<String> inputIndexFiles, String outIndexFile) throws Exception {
		this.allowedPredicatesFile = allowedPredicatesFile;
		this.inputIndexFiles = inputIndexFiles;
		this.outIndexFile = outIndexFile;
		
		// Init list of allowed predicates (verbs) from predicates file.
		String[] predicates = FileUtils.readLines(allowedPredicatesFile, true, CharSetEncoding.LATIN1);
		for (String predicate : predicates) {
			predicateSet.add(predicate);
		}
		// Prep and init Lemmanizer.
		lemmanizer = SRLUtils.prepLemmanizer();
	}
	
	/**
	 * Constructor
	 * @param predicateSet set of predicates
	 * @param inputIndexFile path to file to process
	 * @param outIndexFile path to index file to write results to
	 * @throws Exception
	 */
	public SRLPrepTools(Set<String> predicateSet, String inputIndexFile, String outIndexFile) throws Exception {
		inputIndexFiles = new ArrayList<String>(1);
		inputIndexFiles.add(inputIndexFile);
		this.outIndexFile = outIndexFile;
		this.predicateSet = predicateSet;
		// Prep and init Lemmanizer.
		lemmanizer = SRLUtils.prepLemmanizer();
	}
	
	/**
	 * Shutdown the object.
	 */
	public void shutdown() {
		if (lemmanizer != null) {
			lemmanizer.shutdown();
		}
	}
	
	/**
	 * Starts the processing by looping through each of the input index files.
	 * @throws Exception something went wrong.
	 */
	public void prepMergedSet() throws Exception {
		// Each input file's document ids are shifted by its own offset, 0, 1000, 2000 and so on,
		// so that ids from different files do not collide in the merged set. This only holds while
		// each file's ids stay below 1000.
		int offset = 0;		// Current offset for multiple files
		List<DocumentInfo> mergeDIList = new ArrayList<DocumentInfo>();
		String xml = null, in = null, out = null;
		for (String indexXmlFile : inputIndexFiles) {
			Element rootElem = GenUtils.loadXML(indexXmlFile);
			FileInfo fi = new FileInfo(rootElem.getChild("file"), true);
			System.out.println("Loaded " + fi.getDiList().size() + " documents from " + indexXmlFile);
			// The xml, in and out attributes of the merged file come from the first input file
			// only. Later files' values are ignored.
			if (xml == null) {
				xml = fi.getXml();
				in = fi.getIn();
				out = fi.getOut();
			}
			List<DocumentInfo> newDiList = stripUnrecognizedPredicates(fi, offset);
			if (!newDiList.isEmpty()) {
				mergeDIList.addAll(newDiList);
			}
			// The offset advances even when a file contributes no documents, so the Nth file
			// always gets offset (N-1)*1000.
			offset += 1000;
		}
		FileInfo fi = new FileInfo(xml, in, out, mergeDIList);
		Comment comment = new Comment(GenUtils.prepCreatorComment(SRLPrepTools.class.getName()));
		
		fi.saveAsXML(outIndexFile, comment, CharSetEncoding.UTF8);
		System.out.println("Saved merged cleaned output to :" + outIndexFile);
	}
	
	/**
	 * Given sentence and recognized Verb node, find the location of the verb in terms of
	 * indices in the actual text pulled out of the parsetree.
	 * @param rootNode main parsetree
	 * @param nsi sentenceinfo (which has parsetree attached to it)
	 * @param verbNode verb node
	 * @return true in success.
	 */
	boolean setVerbLocInfo(Node rootNode, SentenceInfo nsi, Node verbNode) {
		// The sentence text and the parse tree are tokenized the same way, so the aligner can map
		// each parse-tree token to character positions in the text.
		int parseTreeType = PropBankUtils.getParseTreeType(nsi);
		String sentence = nsi.getText().getText();
		List<PTTokenInfo> pttList = ParseTree2SentenceTokenAligner.toTokens(rootNode, parseTreeType);

		try {
			List<TokenInfo> tiList = ParseTree2SentenceTokenAligner.toTokens(sentence, parseTreeType);
			ParseTree2SentenceTokenAligner aligner = new ParseTree2SentenceTokenAligner(pttList, tiList);
			aligner.align();
		} catch (Throwable t) {
			t.printStackTrace();
			return false;
		}
		
		// Find PTT with same node reference.
		for (PTTokenInfo ptt : pttList) {
			if (verbNode == ptt.getNode()) {
				nsi.setStartIdx(ptt.getStart());
				nsi.setEndIdx(ptt.getEnd());
			}
		}
		return true;
	}
	
	/**
	 * Process the sentences, and for those sentences, at least one (any) of their verbs should be in the recognized list and discard
	 * others.  Recognized verbs are stored in lu field.  If there are more than one verb, the sentence is duplicated and
	 * adjusted appropriately. 
	 * @param fi input index file (xml) parsed dom
	 * @param offset offset to add to doc id, e.g. 0, 1000, etc...
	 * @return list of document infos
	 * @throws Exception 
	 */
	protected List<DocumentInfo> stripUnrecognizedPredicates(FileInfo fi, int offset) throws Exception {
		List<DocumentInfo> newDiList = new ArrayList<DocumentInfo>();
		// This list is reused across sentences and is cleared at the start of each one. It holds
		// the per-verb copies of the current sentence only.
		List<SentenceInfo> tsiList = new ArrayList<SentenceInfo>(10);
		for (DocumentInfo di : fi.getDiList()) {
			int newDocIdx = di.getDocIdx() + offset;
			DocumentInfo ndi = new DocumentInfo(newDocIdx, di.getAbstractInfo());
			
			// Go through each sentence and verb(s) and find nodes for those verb with their ptt locations.
			// Make a copy of the sentence for each verb.
			Iterator<SentenceInfo> iter = di.getSiList().iterator();
			while (iter.hasNext()) {
				SentenceInfo si = iter.next();
				tsiList.clear();
				String pt = si.getPt().getText();
				// Sentences without a parse tree are dropped, since verbs cannot be located
				// without one.
				if (pt == null || pt.trim().length() == 0) {
					continue;
				}
				Node rootNode = ParseTreeManager.asParseTree(pt);
				List<Node> verbNodeList = new ArrayList<Node>(2);
				SRLUtils.findVerbs(rootNode, verbNodeList);
				if (verbNodeList.isEmpty()) {
					continue;
				}

				Set<String> seenPredSet = new HashSet<String>(3);
				boolean skip = false;
				boolean found = false;
				for (Node vn : verbNodeList) {
					TermMorphRecord tmr = lemmanizer.getInfinitive(vn.getToken().toLowerCase());
					
					// If token not in predicate set, then ignore it.
					if (tmr == null || !predicateSet.contains(tmr.getBaseWord())) {
						continue;
					}
					// If the same recognized predicate appears twice in one sentence, the whole
					// sentence is discarded, because one LU per copy could not tell the
					// occurrences apart.
					if (seenPredSet.contains(tmr.getBaseWord())) {
						skip = true;
						break;
					}
					
					// Check the predicate in the sentence's LU field and ignore this one
					// if it is not a recognized predicate.
					if (si.getLu() != null && si.getLu().length() > 3) {
						String luPred = si.getLu();
						luPred = luPred.replaceFirst("\\.v$", "");
						if (!predicateSet.contains(luPred)) {
							continue;
						}
					}
					
					seenPredSet.add(tmr.getBaseWord());
					// One copy of the sentence is made per recognized verb, so a sentence with two
					// allowed verbs produces two entries with different LUs and spans.
					SentenceInfo nsi = new SentenceInfo(si);
					// Override LU field with the predicate that is present in the final document set.
					nsi.setLu(tmr.getBaseWord() + ".v");
					nsi.getPt().setSource("ch");

					boolean ok = setVerbLocInfo(rootNode, nsi, vn);
					if (ok) {
						tsiList.add(nsi);
						found = true;
					}
				}
				// A sentence is added only if at least one verb copy aligned, and no predicate was
				// repeated.
				if (!found || skip) {
					continue;
				}
				// Add each new sensible sentence to this modified document.
				for (SentenceInfo nsi : tsiList) {
					ndi.addSentenceInfo(nsi, newDocIdx);
				}
			}
			// Documents left with no sentences are omitted from the merged output.
			if (!ndi.getSiList().isEmpty()) {
				newDiList.add(ndi);
			}
		}
		return newDiList;
	}

	public static final String usageTxt = "Usage: SRLPrepTools OPTIONS -id <in-dir> -s <start-idx> -e <end-idx> -o <out-file>\n" 
		+ "or\n"
		+ "SRLPrepTools -i <input-index-file> -o <out-file> (-p <comma-separated-list-of-predicates> | -pred <predicate-file>)\n\n"
		+ "where\n"
		+ "\t-id <in-dir> the input index file directory\n"
		+ "\t-s <start-idx> the starting index of the index file to be processed (1 based)\n"
		+ "\t-e <end-idx> the ending index of the index file to be processed (1 based)\n"
		+ "\t-o <out-file> the output index file where the merged result will be written\n"
		+ "the default allowedPredicatesFile is \n$HOME/dev/java/asvmtools/conf/srl/finished_hand_tagged_srl_predicates_set2.list\n"
		+ "OPTIONS include;\n"
		+ "\t-dry-run\n"
		+ "\t-suffix <suffix> index filename suffix (default is " + ".xml" + ")";

	/**
	 * CLI
	 * @param args command line arguments
	 * @throws Exception
	 */
	public static void cli(String[] args) throws Exception {
		CLIUtils cu = new CLIUtils(usageTxt);
		
		int i = 0;
		String outIndexFile = null;
		String inDir = null;
		int startIdx = -1;
		int endIdx = -1;
		boolean dryRun = false;
		String suffix = ".xml";
		String allowedPredicatesFile = FileUtils.adjustPath("${home}/dev/java/asvmtools/conf/srl/finished_hand_tagged_srl_predicates_set2.list");
		String inputIndexFile = null;
		Set<String> predSet = new HashSet<String>();
		
		// Options that take a value consume two slots. Unknown tokens are skipped one at a time.
		while (i < args.length) {
			if (args[i].equals("-id")) {
				inDir = cu.getArgValue(i+1, args);
				i+=2;
			} else if (args[i].equals("-s")) {
				startIdx = NumberUtils.getInt(cu.getArgValue(i+1, args));
				i+=2;
			} else if (args[i].equals("-e")) {
				endIdx = NumberUtils.getInt(cu.getArgValue(i+1, args));
				i+=2;
			} else if (args[i].equals("-o")) {
				outIndexFile = cu.getArgValue(i+1, args);
				i+=2;
			} else if (args[i].equals("-dry-run")) {
				dryRun = true;
				i++;
			} else if (args[i].equals("-suffix")) {
				suffix = cu.getArgValue(i+1, args);
				i+=2;
			} else if (args[i].equals("-i")) {
				inputIndexFile = cu.getArgValue(i+1, args);
				i+=2;
			} else if (args[i].equals("-p")) {
				String s = cu.getArgValue(i+1, args);
				String[] toks = s.split(",");
				for (String tok : toks) {
					predSet.add(tok);
				}
				i+=2;
			} else if (args[i].equals("-pred")) {
				String predicatesFile = cu.getArgValue(i+1, args);
				// The -pred file is read as UTF-8, while the constructor's predicates file is read
				// as Latin-1.
				String[] predicates = FileUtils.readLines(predicatesFile, true, CharSetEncoding.UTF8);
				for (String verb : predicates) {
					predSet.add(verb);
				}
				i+=2;
			} else {
				i++;	// ignore unknown option.
			}
		}
		// The mode is chosen by whether any predicates were given. With none, the directory range
		// form needs 1 <= start <= end. With some, -i and -o are required.
		if (predSet.isEmpty()) {
			if (inDir == null || outIndexFile == null || startIdx < 1 || endIdx < 1 || startIdx > endIdx) {
				cu.usage();
			}
		} else {
			if (inputIndexFile == null || outIndexFile == null) {
				cu.usage();
			}
		}
		// Having -i set selects single-file mode, even if no predicates were given.
		if (inputIndexFile != null) {
			SRLPrepTools spt = null;
			try {
				spt = new SRLPrepTools(predSet, inputIndexFile, outIndexFile);
				// In a dry run the tool is still built, which loads the predicates and the
				// lemmanizer, but nothing is written.
				if (!dryRun) {
					spt.prepMergedSet();
				}
			} finally {
				if (spt != null) {
					spt.shutdown();
				}
			}
		} else {
			List<String> inIndexFiles = CLIUtils.prepIndexFiles(inDir, startIdx, endIdx, suffix);
			for (String inIndexFile : inIndexFiles) {
				System.out.println(inIndexFile);
			}
			SRLPrepTools spt = null;
			try {
				spt = new SRLPrepTools(allowedPredicatesFile, inIndexFiles, outIndexFile);
				if (!dryRun) {
					spt.prepMergedSet();
				}
			} finally {
				if (spt != null) {
					spt.shutdown();
				}
			}
		}
	}

	/**
	 * Main 
	 * @param args command line arguments
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		cli(args);
	}

}

/*
 * Loads an index XML file into a FileInfo tree of documents and sentences, changes it with one
 * chosen operation, and saves the result with a creator comment naming this class. main reads the
 * flags, derives the destination path and calls one method per command. Each method builds its own
 * FileInfo from the source path stored by the constructor, so separate calls never share in-memory
 * changes. The predicate-based operations share one pattern: parse the sentence's tree, collect
 * its verb nodes, lemmatize each lowercased verb token and pick a matching one; the lemmatizer is
 * shut down in a finally block. The ascii command only prints and saves nothing.
 */
package dorvefen.nlp.tools;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.GeniaConstituentManager;
import dorvefen.nlp.common.Node;
import dorvefen.nlp.common.ParseTreeManager;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.PASLabelInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.common.util.PropBankUtils;
import dorvefen.nlp.common.util.SRLUtils;
import dorvefen.nlp.morph.ILemmanizer;
import dorvefen.nlp.morph.TermMorphRecord;
import dorvefen.nlp.tools.sentence.PTTokenInfo;
import dorvefen.nlp.tools.sentence.ParseTree2SentenceTokenAligner;
import dorvefen.nlp.util.cli.CLIUtils;
import dorvefen.util.Assertion;
import dorvefen.util.GenUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jdom.Comment;

public class IndexFileUpdater {
	private String srcIndexXmlFile;
	
	/**
	 * Characters counted as ASCII by isAscii: letters, digits, punctuation, space and tab. Newline
	 * and carriage return are not in the string, so isAscii returns false for them.
	 */
	public static final String ASCII = 
		"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~ \t" +
		"" ;
	public static char [] asciiChars = ASCII.toCharArray();

	public IndexFileUpdater(String srcIndexXmlFile) {
		this.srcIndexXmlFile = srcIndexXmlFile;
	}
	
	
	/**
	 * Prints the key and the text, wrapped at 120 columns, the first time a sentence has a
	 * character outside ASCII. After that it prints one line for each such character. The final
	 * count is of sentences, not characters.
	 */
	public void indicateNonAsciiCharsInSentences() throws Exception {
		FileInfo fi = new FileInfo(srcIndexXmlFile);
		
		int count=0;
		for (DocumentInfo di : fi.getDiList()) {
			for (SentenceInfo si : di.getSiList()) {
				String sentence = si.getText().getText();
				char[] carr = sentence.toCharArray();
				boolean hasNonAscii = false;
				for (int i=0; i<carr.length; i++) {
					if (!isAscii(carr[i])) {
						if (!hasNonAscii) {
							System.out.println("key:"+GenUtils.prepKey(si));
							System.out.println(GenUtils.formatText(sentence,120));
							hasNonAscii = true;
						}
						
						// The following character is printed beside the offending one for context;
						// at the end of the sentence an empty string is used so the index stays in
						// range.
						String next = (i + 1 < carr.length) ? String.valueOf(carr[i+1]) : "";
						System.out.println(">> non ASCII char "+carr[i]+next+" ("+((int)carr[i])+"): ");
					}
				}
				if (hasNonAscii) {
					count++;
					System.out.println("---------------------------");
				}
			}
		}
		
		System.out.println("# of sentences with non ASCII chars:"+count);
	}
	
	/**
	 * Replaces the parse trees of sentences for the given predicates with the parse trees
	 * from the alternative index file when no matching verb is found in the current parse tree.
	 *  
	 * @param predicates
	 * @param alternativeParseIndexXmlFile
	 * @param destIndexXmlFile
	 * @throws Exception
	 */
	public void replaceParseTrees(List<String> predicates, String alternativeParseIndexXmlFile, String destIndexXmlFile) throws Exception {

		// A set gives constant-time lookups, and duplicate predicates collapse into one entry.
		Set<String> predicateSet = new HashSet<String>(predicates);

		FileInfo fi = new FileInfo(srcIndexXmlFile);

		ILemmanizer lemmanizer = null;

		// The matcher reads the alternative file as Latin-1 and is built before the try, so a
		// failure here happens before any lemmatizer exists to shut down.
		PTSentenceMatcher matcher = PTSentenceMatcher.createFromIndexXmlFile(alternativeParseIndexXmlFile, CharSetEncoding.LATIN1);
		
		try {
			lemmanizer = SRLUtils.prepLemmanizer();

			for (DocumentInfo di : fi.getDiList()) {

				for (SentenceInfo si : di.getSiList()) {
					// Sentences whose predicate is not listed are left as they are and are still
					// saved.
					if (!predicateSet.contains(si.getPredicate())) {
						// ignore non-predicates
						continue;
					}

					String sentence = si.getText().getText();
					
					String pt = si.getPt().getText();
					Node rootNode = ParseTreeManager.asParseTree(pt);
			
					// find the verbs
					List<Node> verbNodeList = new ArrayList<Node>(2);
					SRLUtils.findVerbs(rootNode, verbNodeList);

					if (verbNodeList.isEmpty()) {
						System.err.println("No verbs for sentence "+GenUtils.prepKey(si));
						continue;
					}

					// Takes the first verb whose infinitive is any listed predicate, not
					// necessarily this sentence's own predicate.
					Node theVN = null;
					for(Node vn : verbNodeList) {
						TermMorphRecord tmr = lemmanizer.getInfinitive(vn.getToken().toLowerCase());
						if (tmr != null) {
							if (predicateSet.contains(tmr.getBaseWord())) {
								theVN = vn;
								break;
							}
						}
					}

					// The parse tree is replaced only when no verb in the current tree lemmatizes
					// to a listed predicate; the alternative file must contain a matching
					// sentence, or the assertion fails.
					if (theVN == null) {
						PTSentenceMatcher.MatchInfo mi = matcher.matches(sentence);
						Assertion.assertNotNull(mi);

						String newPt = mi.getPTree();
						si.getPt().setText(newPt);
						
						System.out.println("Replaced parse tree for sentence "+GenUtils.prepKey(si));
					} else {
						System.out.println("Skipping parse tree replacement for sentence "+GenUtils.prepKey(si)+" "+theVN.toString());
					}
				}
			}


			// The file is saved even when no tree was replaced.
			fi.saveAsXML(destIndexXmlFile, new Comment(GenUtils.prepCreatorComment(IndexFileUpdater.class.getName())));
		} finally {
			if (lemmanizer != null) lemmanizer.shutdown();
		}
		
		return ;
	}
	
	
	/**
	 * Keeps only sentences that have a verb whose infinitive is a listed predicate. For each kept
	 * sentence it sets the start and end indices to that verb's token span and sets the LU.
	 * Documents left with no sentences are dropped. Explicit iterators are used so that elements
	 * can be removed during traversal.
	 */
	public void filter4Predicates(List<String> predicates, String destIndexXmlFile) throws Exception {

		Set<String> predicateSet = new HashSet<String>(predicates);

		FileInfo fi = new FileInfo(srcIndexXmlFile);

		ILemmanizer lemmanizer = null;

		try {
			lemmanizer = SRLUtils.prepLemmanizer();

			for (Iterator<DocumentInfo> diIter = fi.getDiList().iterator(); diIter.hasNext(); ) {
				DocumentInfo di = diIter.next();

				for (Iterator<SentenceInfo> siIter = di.getSiList().iterator(); siIter.hasNext(); ) {
					SentenceInfo si = siIter.next();

					String pt = si.getPt().getText();
					Node rootNode = ParseTreeManager.asParseTree(pt);
			
					// For parse type 2, null-instantiation nodes are stripped before toTokens
					// runs, so the aligned tokens come from the stripped tree.
					int parseType = PropBankUtils.getParseTreeType(si);
					if (parseType == 2) {
						GeniaConstituentManager.stripNullInstantiationNodes(rootNode);
					}
					
					List<PTTokenInfo> pttList = ParseTree2SentenceTokenAligner.toTokens(rootNode, parseType);
					
					// find the verbs
					List<Node> verbNodeList = new ArrayList<Node>(2);
					SRLUtils.findVerbs(rootNode, verbNodeList);

					if (verbNodeList.isEmpty()) {
						System.err.println("No verbs for sentence "+GenUtils.prepKey(si));
						siIter.remove();
						continue;
					}

					Assertion.assertTrue(!verbNodeList.isEmpty());

					Node theVN = null;
					String thePredicate = null;
					for(Node vn : verbNodeList) {
						TermMorphRecord tmr = lemmanizer.getInfinitive(vn.getToken().toLowerCase());
						if (tmr != null) {
							if (predicateSet.contains(tmr.getBaseWord())) {
								theVN = vn;
								thePredicate = tmr.getBaseWord();
								break;
							}
						}
					}

					if (theVN != null) {
						PTTokenInfo ptt = findPTTokenInfo(theVN, pttList);
						Assertion.assertNotNull(ptt);
						si.setStartIdx(ptt.getStart());
						si.setEndIdx(ptt.getEnd());
						// The LU is the matched base word plus ".v"; for example, "bind" becomes
						// "bind.v".
						si.setLu(thePredicate+".v");
					}else {
						siIter.remove();
					}
				}

				if (di.getSiList().isEmpty()) {
					diIter.remove();
				}
			}


			fi.saveAsXML(destIndexXmlFile, new Comment(GenUtils.prepCreatorComment(IndexFileUpdater.class.getName())));
		} finally {
			if (lemmanizer != null) lemmanizer.shutdown();
		}
		
		return ;
	}
	
	
	/**
	 * Sets each sentence's predicate token span, using the zero-based place index to choose among
	 * repeated occurrences of its predicate. For example, with place index 1 and verbs "binds",
	 * "is", "bound" (lemmas bind, be, bind, predicate bind): "binds" has idx 0 and is skipped,
	 * "is" does not count, and "bound" matches at idx 1. Every sentence must have a verb and a
	 * matching occurrence, or an assertion fails.
	 */
	public void addPredicateBoundaries(String destIndexXmlFile) throws Exception {

		FileInfo fi = new FileInfo(srcIndexXmlFile);

		ILemmanizer lemmanizer = null;

		try {
			lemmanizer = SRLUtils.prepLemmanizer();

			for (DocumentInfo di : fi.getDiList()) {

				for (SentenceInfo si : di.getSiList()) {

					String pt = si.getPt().getText();
					Node rootNode = ParseTreeManager.asParseTree(pt);
			
					int parseType = PropBankUtils.getParseTreeType(si);
					if (parseType == 2) {
						GeniaConstituentManager.stripNullInstantiationNodes(rootNode);
					}
					
					List<PTTokenInfo> pttList = ParseTree2SentenceTokenAligner.toTokens(rootNode, parseType);
					
					// find the verbs
					List<Node> verbNodeList = new ArrayList<Node>(2);
					SRLUtils.findVerbs(rootNode, verbNodeList);

					Assertion.assertTrue(!verbNodeList.isEmpty());

					int placeIdx = si.getZeroBasedPlaceIdx();
					int idx = 0;
					Node theVN = null;
					for(Node vn : verbNodeList) {
						TermMorphRecord tmr = lemmanizer.getInfinitive(vn.getToken().toLowerCase());
						// Verbs with no infinitive are reported and do not advance idx.
						if (tmr == null) {
							System.out.println("no infinitive for :"+vn.getToken());
							continue;
						}
						
						if (si.getPredicate().equals(tmr.getBaseWord())) { 
							// same predicate
							if (idx == placeIdx) {
								theVN = vn;
								break;
							}
							idx++;
						}
					}
					
					Assertion.assertNotNull(theVN);

					PTTokenInfo ptt = findPTTokenInfo(theVN, pttList);
					Assertion.assertNotNull(ptt);
					si.setStartIdx(ptt.getStart());
					si.setEndIdx(ptt.getEnd());

				}
			}


			fi.saveAsXML(destIndexXmlFile, new Comment(GenUtils.prepCreatorComment(IndexFileUpdater.class.getName())));
		} finally {
			if (lemmanizer != null) lemmanizer.shutdown();
		}
		
		return ;
	}

	/**
	 * Matches by reference (==), so aNode must come from the same tree that pttList was built
	 * from; it returns null when no token holds that node. The search is linear.
	 */
	public static PTTokenInfo findPTTokenInfo( Node aNode, List<PTTokenInfo> pttList) {
		for(PTTokenInfo ptt : pttList) {
			if (ptt.getNode() == aNode) {
				return ptt;
			}
		}
		
		return null;
	}
	
	
	/**
	 * A null source leaves that part unchanged. Sentences with a null or empty label list get no
	 * PAS source.
	 */
	public void addSourceProperty(String destIndexXmlFile, String ptSource, String pasSource) throws Exception {
		FileInfo fi = new FileInfo(srcIndexXmlFile);

		for (DocumentInfo di : fi.getDiList()) {

			for (SentenceInfo si : di.getSiList()) {

				if (ptSource != null){
					si.getPt().setSource(ptSource);
				}

				if (pasSource != null) {
					List<PASLabelInfo> pliList = si.getPasLabelList();
					if (pliList != null && !pliList.isEmpty()) {
						for (PASLabelInfo pli : pliList) {
							pli.setSource(pasSource);
						}

					}
				}
			}
		}

		fi.saveAsXML(destIndexXmlFile, new Comment(GenUtils.prepCreatorComment(IndexFileUpdater.class.getName())));
	}
	
	
	
	/**
	 * Drops sentences with a null or empty PAS label list. Unlike filter4Predicates, documents are
	 * kept even when all of their sentences are removed.
	 */
	public void removeEmptyPASSentences(String destIndexXmlFile) throws Exception {
		FileInfo fi = new FileInfo(srcIndexXmlFile);
		
		for (DocumentInfo di : fi.getDiList()) {
			
			for (Iterator<SentenceInfo> it = di.getSiList().iterator(); it.hasNext(); ) {
				SentenceInfo si = it.next();
				
				if (si.getPasLabelList() == null || si.getPasLabelList().isEmpty()) {
					// no PAS labels, remove the sentence
					String key = GenUtils.prepKey(si);
					System.out.println("Removing ("+key+") S:"+GenUtils.formatText(si.getText().getText(), 120));
					it.remove();
				}
			}
		}
		
		fi.saveAsXML(destIndexXmlFile, new Comment(GenUtils.prepCreatorComment(IndexFileUpdater.class.getName())));
	}

	/**
	 * Stamps the given source on every PAS label of every sentence, skipping sentences with a null
	 * or empty label list.
	 */
	public void addPasLabelSourceProperty(String destIndexXmlFile, String source) throws Exception {
		FileInfo fi = new FileInfo(srcIndexXmlFile);
		
		for (DocumentInfo di : fi.getDiList()) {
			
			for (SentenceInfo si : di.getSiList()) {
				
				List<PASLabelInfo> pliList = si.getPasLabelList();
				if (pliList != null && !pliList.isEmpty()) {
					for (PASLabelInfo pli : pliList) {
						pli.setSource(source);
					}
					
				}
			}
		}
		
		fi.saveAsXML(destIndexXmlFile, new Comment(GenUtils.prepCreatorComment(IndexFileUpdater.class.getName())));
	}
	
	
	/**
	 * Checks the character against each entry in asciiChars in turn.
	 */
	public static boolean isAscii(char c) {
		for (int i=0; i<asciiChars.length; i++) {
			if (c == asciiChars[i]) return true;
		}
		
		return false;
	}
	
	/**
	 * Pairs a sequence of character codes with a single replacement character.
	 */
	public static class NonAsciiCharMap implements Serializable {
		private static final long serialVersionUID = 1L;
		int [] naCharComp;
		char mappedChar;
		
		public NonAsciiCharMap(int[] naCharComp, char mappedChar) {
			this.naCharComp = naCharComp;
			this.mappedChar = mappedChar;
		}
		
		public int getFirstNAChar() {
			return naCharComp[0];
		}
		
		/**
		 * Compares naCharComp.length characters from startIdx onward; for example, a length of 2
		 * at startIdx 5 checks carr[5] and carr[6]. The caller must make sure that startIdx +
		 * length() <= carr.length, or indexing throws.
		 */
		public boolean doesMatch(char[] carr, int startIdx){
			boolean ok = true;
			for (int i=0; i<naCharComp.length; i++) {
				if (carr[i+startIdx] != naCharComp[i]) {
					ok = false;
					break;
				}
			}
			
			return ok;
		}
		
		public char getMappedChar() {
			return mappedChar;
		}
		
		public int length() {
			return naCharComp.length;
		}
	}
	
	/**
	 * Help text passed to CLIUtils and shown by usage().
	 */
	private static String usageText =
		"Usage: IndexFileUpdater -c <cmd> [-args <args-for-cmd>] -i <index-xml-file> [-overwrite]\n" +
		"where\n" +
		"	-c <cmd> includes\n" +
		"	*) apls -args <source-label> -- add the specified source label to each pasLabel element\n" +
		"	*) source -pt <pt-src> -pas <pas-src>  -- add the specified source labels to parse tree and/or PAS label\n" +
		"	*) apb  -- apply predicate boundaries\n" +
		"	*) rep -- remove sentences with no PAS labels\n" +
		"	*) ascii -- display all sentences with non-ASCII characters\n" +
		"	*) filter -args <predicates> -- filter out all but the sentences having verbs from the comma-separated verb list\n" +
		"	*) replace_pt -args <predicates> -a <alternative-parse-index-xml-file> -- \n" +
		"\n" +
		""
		;
	
	/**
	 * Flags may come in any order. Each flag that takes a value reads the next token through
	 * getArgValue and skips both, and unknown tokens are skipped one at a time.
	 */
	public static void main(String[] args) throws Exception {
		CLIUtils cu = new CLIUtils(usageText);
		
		if (args.length == 0) {
			cu.usage();
		}
		int i=0;
		String cmd=null;
		String cmdArgs=null;
		String ptSrc=null;
		String pasSrc=null;
		String srcIndexXmlFile=null;
		String alternativeIndexXmlFile=null;
		
		boolean overwrite = false;
		while (i < args.length) {
			if (args[i].equals("-c")) {
				cmd = cu.getArgValue(i+1, args);
				i+=2;
				continue;
			}
			
			if (args[i].equals("-args")) {
				cmdArgs = cu.getArgValue(i+1, args);
				i+=2;
				continue;
			}
			
			if (args[i].equals("-pt")) {
				ptSrc = cu.getArgValue(i+1, args);
				i+=2;
				continue;
			}
			
			if (args[i].equals("-pas")) {
				pasSrc = cu.getArgValue(i+1, args);
				i+=2;
				continue;
			}
			
			if (args[i].equals("-i")) {
				srcIndexXmlFile = cu.getArgValue(i+1, args);
				i+=2;
				continue;
			}
			if (args[i].equals("-a")) {
				alternativeIndexXmlFile = cu.getArgValue(i+1, args);
				i+=2;
				continue;
			}
			
			
			if (args[i].equals("-overwrite")) {
				overwrite = true;
				i++;
				continue;
			}
			
			i++;
		}

		if (srcIndexXmlFile == null  || cmd == null) {
			cu.usage();
		}

		// The destination replaces a trailing ".xml" with "_updated.xml"; for example, "train.xml"
		// becomes "train_updated.xml". A name without that suffix stays the same, so the next
		// check rejects it unless -overwrite is given.
		String destIndexXmlFile = srcIndexXmlFile.replaceFirst("\\.xml$", "_updated.xml"); 
		// ascii forces overwrite so that the destination checks do not block a command that only
		// reads.
		if (cmd.equals("ascii")) {
			overwrite = true;
		}
		if (!overwrite && srcIndexXmlFile.equals(destIndexXmlFile)) {
			// source is same as destination
			throw new Exception("Destination Index Xml file is same as source:"+srcIndexXmlFile);
		}
		if (!overwrite && new File(destIndexXmlFile).exists()) {
			throw new Exception("Destination Index Xml file already exists!:"+destIndexXmlFile);
		}
		
		// With overwrite, the source file itself is rewritten.
		if (overwrite) {
			destIndexXmlFile = srcIndexXmlFile;
		}
		
		IndexFileUpdater ifu = new IndexFileUpdater(srcIndexXmlFile);
		if (cmd.equals("apls")) {
			if (cmdArgs == null || cmdArgs.trim().length() == 0) {
				cu.usage();
			}
			
			cmdArgs = cmdArgs.trim();
			ifu.addPasLabelSourceProperty(destIndexXmlFile, cmdArgs);
		}
		
		else if (cmd.equals("source")) {
			if (ptSrc == null && pasSrc == null) {
				cu.usage();
			}
			
			
			
			ifu.addSourceProperty(destIndexXmlFile, ptSrc, pasSrc);
		}
		
		else if (cmd.equals("apb")) {
			ifu.addPredicateBoundaries(destIndexXmlFile);
		}
		
		else if (cmd.equals("rep")) {
			ifu.removeEmptyPASSentences(destIndexXmlFile);
		}
		
		else if (cmd.equals("ascii")) {
			ifu.indicateNonAsciiCharsInSentences();
		}else if (cmd.equals("filter")) {
			if (cmdArgs == null || cmdArgs.trim().length() == 0) {
				cu.usage();
			}
			
			cmdArgs = cmdArgs.trim();
			// Splits on commas with any whitespace around them; for example, "bind, activate
			// ,inhibit" gives bind, activate and inhibit.
			String [] toks = cmdArgs.split("\\s*,\\s*");
			List<String> predicates=new ArrayList<String>(toks.length);
			
			for (String tok : toks) {
				predicates.add(tok);
			}
			ifu.filter4Predicates(predicates, destIndexXmlFile);
		}
		
		else if (cmd.equals("replace_pt")) {
			// replace_pt needs both the alternative file (-a) and the predicate list (-args).
			if (alternativeIndexXmlFile == null ) {
				cu.usage();
			}
			
			if (cmdArgs == null || cmdArgs.trim().length() == 0) {
				cu.usage();
			}
			
			cmdArgs = cmdArgs.trim();
			String [] toks = cmdArgs.split("\\s*,\\s*");
			List<String> predicates=new ArrayList<String>(toks.length);
			
			for (String tok : toks) {
				predicates.add(tok);
			}
			ifu.replaceParseTrees(predicates, alternativeIndexXmlFile, destIndexXmlFile);
		}
		
		
	}
}

/*
 * Adds typed dependency parses to the sentences of an index XML file. handle checks that both
 * files are index XML files. It then writes each sentence's parse tree text, one per line, to the
 * configured tree file and collects the sentences in siList. Next, handleDepParseViaAPI rereads
 * the input as UTF-8 and turns each Penn tree into collapsed typed dependencies with the Stanford
 * API. It stores them on the sentence and saves the output file. handleDepParse and
 * addDepParseToSentenceInfos form a second route through an external dep_parse.sh script. That
 * route matches the script's text output back to siList in order and saves fi, so it relies on
 * handle having filled both first.
 */
package dorvefen.nlp.parsing.dep;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.NLPFile;
import dorvefen.nlp.common.NLPFileTypes;
import dorvefen.nlp.common.Node;
import dorvefen.nlp.common.ParseTreeManager;
import dorvefen.nlp.common.Triple;
import dorvefen.nlp.common.index.DependencyInfo;
import dorvefen.nlp.common.index.DependencyTreeInfo;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.common.services.pipeline.IPipelineable;
import dorvefen.util.Assertion;
import dorvefen.util.Executor;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.NumberUtils;

import edu.stanford.nlp.trees.GrammaticalStructure;
import edu.stanford.nlp.trees.GrammaticalStructureFactory;
import edu.stanford.nlp.trees.LabeledScoredTreeReaderFactory;
import edu.stanford.nlp.trees.PennTreebankLanguagePack;
import edu.stanford.nlp.trees.Tree;
import edu.stanford.nlp.trees.TreeReader;
import edu.stanford.nlp.trees.TreeReaderFactory;
import edu.stanford.nlp.trees.TreebankLanguagePack;
import edu.stanford.nlp.trees.TypedDependency;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jdom.Comment;

/*
 * apply dep parse and add the info to the <dti> tag ... 
 */
public class DepParseApplier implements IPipelineable {

	
	private DepParseConfig config;
	/**
	 * The index is loaded by handle and saved by addDepParseToSentenceInfos. handleDepParseViaAPI
	 * works on its own separately loaded copy.
	 */
	private FileInfo fi = null;
	/**
	 * Holds the sentences in the same order as the lines of the tree file. The script route pairs
	 * its output blocks with them by position.
	 */
	private List<SentenceInfo> siList = new ArrayList<SentenceInfo>();
	
	public DepParseApplier(DepParseConfig config) {
		this.config = config;
	}
	
	@Override
	public void handle(NLPFile inNLPFile, NLPFile outNLPFile) throws Exception {
		Assertion.assertTrue(inNLPFile.isOfType(NLPFileTypes.INDEX_XML_FILE));
		Assertion.assertTrue(outNLPFile.isOfType(NLPFileTypes.INDEX_XML_FILE));
		
		String inputIndexXmlFile = inNLPFile.getPath();
		String outputIndexXmlFile = outNLPFile.getPath();
		
		fi = new FileInfo(inputIndexXmlFile);
		
		BufferedWriter out = null;
		try {
			out = FileUtils.newLatin1CharSetWriter(config.getTreeFile());
			
			for (DocumentInfo di : fi.getDiList()) {
				for (SentenceInfo si : di.getSiList()) {
					String pt = si.getPt().getText();
					siList.add(si);
					out.write(pt);
					out.newLine();
				}
			}
		} finally {
			FileUtils.close(out);
		}
		
		handleDepParseViaAPI(inputIndexXmlFile, outputIndexXmlFile);
	}

	protected void handleDepParseViaAPI(String inputIndexXmlFile, String outputIndexXmlFile) throws Exception {
		TreebankLanguagePack tlp = new PennTreebankLanguagePack();
        GrammaticalStructureFactory gsf = tlp.grammaticalStructureFactory();
		// Loaded again as UTF-8 and edited here, independently of the fi field filled by handle.
		FileInfo fi = new FileInfo(inputIndexXmlFile, CharSetEncoding.UTF8);
		
		// do the Tree iteration 
		LabeledScoredTreeReaderFactory factory = new LabeledScoredTreeReaderFactory();
		for (DocumentInfo di : fi.getDiList()) {
			for (SentenceInfo si : di.getSiList()) {
				String pt = si.getPt().getText();						
		          TreeReader tr = ((TreeReaderFactory)factory).newTreeReader(new StringReader(pt));
		          // Each sentence's tree string is read as one bracketed tree.
		          Tree parseTree = tr.readTree();
		          GrammaticalStructure gs = gsf.newGrammaticalStructure(parseTree);
		          // Each TypedDependency prints as label(word-index, word-index), which
		          // getDepTriple and DepTokenInfo.create split apart below.
		          Collection<TypedDependency> tdList = gs.typedDependenciesCollapsedTree();
								
				DependencyTreeInfo dti = new DependencyTreeInfo();
								
				for (TypedDependency td : tdList) {
					Triple<String, String, String> depTriple = getDepTriple(td.toString());
					
					DepTokenInfo first = DepTokenInfo.create(depTriple.getSecond());
					DepTokenInfo second = DepTokenInfo.create(depTriple.getThird());
					DependencyInfo depInfo = new DependencyInfo(depTriple.getFirst(), 
							first.token, second.token,
							first.locIdx, second.locIdx);
									
					dti.addDependencyInfo(depInfo);
				}								
				
				// add it to the si
				si.setDti(dti);
			}
		}
		
		System.out.println("saving results to file:" + outputIndexXmlFile);
		fi.saveAsXML(outputIndexXmlFile, new Comment(GenUtils.prepCreatorComment(DepParseApplier.class.getName())),
				CharSetEncoding.UTF8);
	}
	
	protected void handleDepParse() throws Exception {
		// Runs dep_parse.sh on the tree file. Only on exit code 0 is its output written to the
		// dependency output file; on any other code nothing is written.
		Executor exec = new Executor("dep_parse.sh ");
	
		StringBuilder sb = new StringBuilder();
		sb.append(config.getTreeFile());
		String args = sb.toString();
		
		System.out.println("running dep_parse.sh " + args);
		int rc = exec.execute3(args, new String[0]);
		if (rc == 0) {
			String output = exec.getOutput();
			
            BufferedWriter out = null;
			try {
				out = FileUtils.newLatin1CharSetWriter(config.getDepOutFile());
				out.write(output);
				out.newLine();
			} finally {
				FileUtils.close(out);
			}			
		}
	}
	
	protected void addDepParseToSentenceInfos(String outputIndexXmlFile) throws Exception {
		BufferedReader in = null;
		try {
			in = FileUtils.newLatin1CharSetReader(config.getDepOutFile());
			String line;
			// True while reading the lines of one collapsed-dependencies block. The header line
			// opens a block and the next empty line closes it.
			boolean inCCDep = false;
			SentenceInfo si = null;
			DependencyTreeInfo dti = null;
			Iterator<SentenceInfo> iter = siList.iterator();
			
			while ((line = in.readLine()) != null) {
				if (inCCDep) {
					if (line.trim().length() == 0) {
						// done
						inCCDep = false;
						// Dependencies are attached and checked only when a block ends with an
						// empty line, so a block cut off by the end of the file is not attached.
						si.setDti(dti);
						sanityCheck(si);
						dti = null;
						continue;
					}
					
					Triple<String, String, String> depTriple = getDepTriple(line);					
					
					DepTokenInfo first = DepTokenInfo.create(depTriple.getSecond());
					DepTokenInfo second = DepTokenInfo.create(depTriple.getThird());
					DependencyInfo di = new DependencyInfo(depTriple.getFirst(), 
							first.token, second.token,
							first.locIdx, second.locIdx);
									
					dti.addDependencyInfo(di);
				}
				
				if (line.indexOf("----------- collapsed dependencies tree -----------") != -1) {
					inCCDep = true;
					dti = new DependencyTreeInfo();
					// Each block header takes the next sentence, so the script output must hold
					// one block per sentence, in tree-file order.
					si = iter.next();
				}
			}
		} finally {
			FileUtils.close(in);
		}
		
		System.out.println("saving results to file:" + outputIndexXmlFile);
		fi.saveAsXML(outputIndexXmlFile, new Comment(GenUtils.prepCreatorComment(DepParseApplier.class.getName())));
	}
	
	/**
	 * Each dependency's 0-based indexes pick leaves of the sentence's parse tree, and those
	 * indexes must be below the leaf count. Leaf tokens are mapped back from bracket placeholders
	 * before comparing. The first token that differs stops the loop and raises a RuntimeException
	 * naming the sentence key.
	 */
	protected void sanityCheck(SentenceInfo si) throws Exception {
		String pt = si.getPt().getText();
		Node rootNode = ParseTreeManager.asParseTree(pt);
		
		List<Node> leafNodes = rootNode.getAllLeafNodesBelow();
		DependencyTreeInfo dti = si.getDti();
		
		boolean hasMisMatch = false;
		
		for (DependencyInfo di : dti.getDepList()) {
			Node firstNode = leafNodes.get(di.getFirstIdx());
			Node secondNode = leafNodes.get(di.getSecondIdx());
			
			String firstNodeToken = getCharniakTokValue(firstNode.getToken());
			String secondNodeToken = getCharniakTokValue(secondNode.getToken());
			
			if (! firstNodeToken.equals(di.getFirstToken())) {
				hasMisMatch = true;
				System.out.println("Mismatch " + firstNodeToken + " vs. " + di.getFirstToken());
				break;
			}
			
			if (! secondNodeToken.equals(di.getSecondToken())) {
				hasMisMatch = true;
				System.out.println("Mismatch " + secondNodeToken + " vs. " + di.getSecondToken());
				break;
			}
		}
		
		if (hasMisMatch) {
			String key = GenUtils.prepKey(si);
			throw new RuntimeException("Mismatch found between the dep parse predicate tokens and the parse tree tokens for sentence with key:"
					+ key);
		}
	}

	/**
	 * Maps -LRB-, -RRB-, -LSB- and -RSB- to the brackets they replace, so tree tokens and
	 * dependency tokens compare equal. Any other token is returned unchanged.
	 */
	public static String getCharniakTokValue(String tokValue) {
		if (tokValue.equals("-LRB-")) {
			return "(";
		}
		
		if (tokValue.equals("-RRB-")) {
			return ")";
		}
		
		if (tokValue.equals("-LSB-")) {
			return "[";
		}
		
		if (tokValue.equals("-RSB-")) {
			return "]";
		}
		
		return tokValue;
	}
	
	/**
	 * Splits "nsubj(likes-2, John-1)" into the label "nsubj" and the arguments "likes-2" and
	 * "John-1". The label ends at the first '(' and the last character is dropped as the closing
	 * parenthesis. The rest must split into exactly two parts at a comma followed by whitespace.
	 */
	public static Triple<String, String, String> getDepTriple(String line) {
		int idx = line.indexOf('(');
		Assertion.assertTrue(idx > 0);
		String label = line.substring(0, idx);
		int len = line.length();
		String[] toks = line.substring(idx+1, len - 1).split(",\\s+");
		
		Assertion.assertEquals(toks.length, 2);
		return new Triple<String, String, String>(label, toks[0], toks[1]);
	}
	
	static class DepTokenInfo {
		String token;
		short locIdx;
		
		public DepTokenInfo(String token, short locIdx) {
			this.token = token;
			this.locIdx = locIdx;
		}
		
		/**
		 * Splits at the last '-' and turns the 1-based number into a 0-based index. So "likes-2"
		 * gives token "likes" at index 1, and "-LRB--3" gives "(" at index 2.
		 */
		public static DepTokenInfo create(String s) {
			int idx = s.lastIndexOf('-');
			Assertion.assertTrue(idx > 0);
			String tok = s.substring(0, idx);
			tok = getCharniakTokValue(tok);
			String numStr =  s.substring(idx+1);
			
			// in a rare case may need to lop off stuff from the end ...
			int x = NumberUtils.toInt(numStr, -1);
			while (x == -1) {
				System.out.println("problem with " + s);
				numStr = numStr.substring(0, numStr.length() - 1);
				x = NumberUtils.toInt(numStr, -1);
				
			}
			
			short locIdx = (short) (NumberUtils.getShort(numStr) - 1); // 0 based index
			return new DepTokenInfo(tok, locIdx);
		}
	}
	
	/**
	 * Sample run on a fixed pair of index files; the configuration's work directory is created
	 * first.
	 */
	public static void main(String[] args) throws Exception {
		new File("/tmp/dep").mkdir();
		DepParseConfig config = new DepParseConfig("/tmp/dep");
		IPipelineable dpa = new DepParseApplier(config);
		
		String rootDir = FileUtils.adjustPath("${home}/dev/java/qametasearch/srl/corpus/schizophrenia/new_index");
		String inputIndexXmlFile = rootDir + "/doc_31_index_ne-stripped-srl.xml";
		String outputIndexXmlFile = rootDir + "/doc_31_index_ne-stripped-srl-dep.xml";
		NLPFile inNLPFile = NLPFile.createIndexXmlFile(inputIndexXmlFile);
		NLPFile outNLPFile = NLPFile.createIndexXmlFile(outputIndexXmlFile);
		
		dpa.handle(inNLPFile, outNLPFile);
	}
	
}

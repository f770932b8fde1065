/*
 * Searches every "_ne.xml" index file in a directory for sentences that match a term query, taking
 * the files in ascending order of the number after the first underscore, and prints each matching
 * sentence with its key. A document counts as matched when any of its sentences matches. With the
 * "save" command, each matched document is copied, renumbered, into new index files that hold at
 * most 1000 documents each. SearchQuery keeps the lower-cased terms and the AND/OR rule; main
 * builds it from the "-q" string, and extractMatchingAbstracts relies on the file list that the
 * constructor has already collected and sorted.
 */
package dorvefen.nlp.tools;

import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.util.cli.CLIUtils;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.NumberUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jdom.Comment;

/**
 * 
 * Tool for extracting the given annotated document from the set of index
 * files.
 * 
 */
public class IndexFileExtractor {
	String indexXmlFileRootDir =null;
	List<File> indexXmlFiles = new ArrayList<File>() ;
	
	public IndexFileExtractor(String indexXmlFileRootDir){
		// build candidate list of index files:
		indexXmlFileRootDir = FileUtils.adjustPath(indexXmlFileRootDir);
		File rootDir = new File(indexXmlFileRootDir);
		// Only direct children of the root are examined, so subdirectories are not walked, and any
		// file whose name ends in "_ne.xml" is taken whatever its prefix.
		File[] files = rootDir.listFiles();
		for (File f:files) {
			if ( f.getName().endsWith("_ne.xml"))
				indexXmlFiles.add(f);
		}
		
		// Files are sorted by number rather than by name, so "filtered_10_index_ne.xml" follows
		// "filtered_2_index_ne.xml" instead of coming before it as it would alphabetically.
		Collections.sort(indexXmlFiles, new Comparator<File>(){
			public int compare(File o1, File o2){
				String n1 = o1.getName();
				String n2 = o2.getName();
				return extractIndexFileNo(n1) - extractIndexFileNo(n2);
			}
		});
		
	}
	
	/* extracts the 1 from filtered_1_index_ne.xml and returns 1 */
	public static int extractIndexFileNo(String indexXmlFileName){
		// The number is the text between the first and second underscores: for
		// "filtered_1_index_ne.xml", fidx is 8, sidx is 10 and the substring is "1".
		int fidx = indexXmlFileName.indexOf('_');
		int sidx = indexXmlFileName.indexOf('_', fidx+1);
		String s = indexXmlFileName.substring(fidx+1, sidx);
		return NumberUtils.getInt(s);
	}
	
	public void extractMatchingAbstracts(SearchQuery sq, String cmd, String outputDir) throws Exception{
		int matchDocCount =0;
		FileInfo newFI = null;
		// fiIndex numbers the output files from 1, and docIdx is the index the next copied
		// document gets inside the current output file, so indices restart at 0 in every file.
		int fiIndex = 1;
		int docIdx = 0;
		
		// The output directory is created before any input is read, so an unusable directory stops
		// the run before any searching starts.
		if (cmd.equals("save")){
			File dir = new File(outputDir);
			dir.mkdirs();
			Assertion.assertTrue(dir.exists());
		}
		
		for (File f:indexXmlFiles) {
			FileInfo fi = new FileInfo(f.getAbsolutePath());
			for (DocumentInfo di: fi.getDiList()) {
				// see if we can find the search term in this document
				boolean hasMatch = false;
				// Every sentence is tested and printed, even after the first match, so a document
				// with three matching sentences prints three entries but adds only one to
				// matchDocCount.
				for (SentenceInfo si : di.getSiList()) {
					String sentence = si.getText().getText();
					
					if (sq.hasMatch(sentence)){
						hasMatch = true;
						System.out.println("key:"+GenUtils.prepKey(si));
						System.out.println(GenUtils.formatText(sentence, 120));
						System.out.println("=======================");
					}
				}
				
				if (hasMatch){
					matchDocCount++;
					
					if (cmd.equals("save")) {
						if (newFI == null)
							newFI = new FileInfo("xml", "in", "out"); // dummy path
						// Rollover is checked before a document is added: after 1000 documents
						// docIdx is 1000, so the 1001st matched document first causes filtered_1
						// to be written with documents 0 to 999, and then becomes document 0 of
						// the next file.
						if (docIdx >= 1000) {
							// save to a file and set docIdx to 0
							String outXmlFile = createOutXmlFile(outputDir, "filtered", fiIndex);
							newFI.saveAsXML(outXmlFile, new Comment(GenUtils.prepCreatorComment(IndexFileExtractor.class.getName())));
							docIdx = 0;
							fiIndex++;
							newFI = new FileInfo("xml", "in", "out"); // dummy path
						}
						
						DocumentInfo newDI = new DocumentInfo(docIdx);
						// Because the copy is renumbered, the description records the source file
						// name and the original docIdx, so each saved document can be traced back
						// to where it came from.
						String description = di.getDescription();
						if (description == null)
							description = "source:"+f.getName()+ " docIdx:"+di.getDocIdx();
						else
							description = description+" source: "+ f.getName() + " docIdx:"+ di.getDocIdx();
						newDI.setDescription(description);
						// copy sentence info
						for (SentenceInfo si: di.getSiList()){
							// Each sentence is rebuilt with the new docIdx so that it agrees with
							// the renumbered document.
							SentenceInfo newSI = new SentenceInfo(si, new Integer(docIdx));
							newDI.addSentenceInfo(newSI, docIdx);
						}
						
						newFI.appendDocument(newDI);
						docIdx++;
					} // end saving to document
					
				}
				
			}
		}
		
		// save the remaining into a file
		if (cmd.equals("save") && newFI != null && newFI.getDiList().size() > 0) {
			// The last, partly filled batch is written here. With exactly 1000 matches nothing
			// rolls over inside the loop, so all of them land in filtered_1 at this point; with no
			// matches newFI stays null and no file is written.
			String outXmlFile = createOutXmlFile(outputDir, "filtered", fiIndex);
			newFI.saveAsXML(outXmlFile, new Comment(GenUtils.prepCreatorComment(IndexFileExtractor.class.getName())));
		}

		System.out.println("Total # of matched abstracts:"+matchDocCount);
	}
	
	public static String createOutXmlFile(String outputDir, String prefix, int fiIndex){
		File f = new File(outputDir, prefix+"_"+fiIndex+"_index_ne.xml");
		return f.getAbsolutePath();
	}
	
	public static class SearchQuery {
		public static final int AND = 1;
		public static final int OR = 2;
		List<String> terms  = new ArrayList<String>(2);
		int conLogicOp = OR;
		boolean caseSensitive = false;
		
		public SearchQuery(int conLogicOp, boolean caseSensitive){
			this.conLogicOp = conLogicOp;
			this.caseSensitive = caseSensitive;
		}
		
		public void addTerm(String term){
			if (!caseSensitive)
				term = term.toLowerCase();
			terms.add(term);
		}
		
		/**
		 * In the case-insensitive mode, terms are lower-cased once in addTerm and content on each
		 * call. With OR, the first term found returns true; with AND, every term must be found, so
		 * an AND query with no terms matches everything and an OR query with none matches nothing.
		 * Any other conLogicOp value falls through to false.
		 */
		public boolean hasMatch(String content){
			if (!caseSensitive)
				content = content.toLowerCase();
			if (conLogicOp == OR){
				for (String term: terms){
					if (matchTerm(content, term, 0))
						return true;
				}
			}
			if (conLogicOp == AND){
				for (String term: terms){
					if (matchTerm(content, term, 0) == false)
						return false;
				}
				return true;
			}
			
			return false;
		}
		
		/**
		 * Only the character right after an occurrence is checked, so a term must end a word but
		 * may start mid-word. For the term "schizo" in "schizophrenic schizo x", the first hit
		 * ends at 6 where 'p' follows, so the search resumes at 6, finds the hit ending at 20
		 * where a space follows, and returns true. An occurrence followed by only the last
		 * character, or by nothing, is accepted without that check.
		 */
		boolean matchTerm(String content, String term, int offset){
			int idx = content.indexOf(term, offset);
			if (idx == -1) return false;
			idx += term.length();
			if (idx < content.length()-1){
				if (Character.isWhitespace(content.charAt(idx)))
					return true;
				else
					return matchTerm(content, term, idx);
			}
			return true;
		}
	} // end of SearchQuery
	
	private static String usageText =
		"Usage: IndexFileExtractor -q <query>  -c <cmd>  [-o <out-dir>]\n"+
		"where\n"+
		"\t-c <show|save>\n";
	
	public static void main(String [] args) throws Exception {
		CLIUtils cu = new CLIUtils(usageText);
		if (args.length == 0) cu.usage();
		int i=0;
		String cmd=null, query=null, outputDir = null;
		while (i < args.length) {
			if (args[i].equals("-c")) {
				cmd = cu.getArgValue(i+1, args);
				i += 2; continue;
			}
			if (args[i].equals("-q")) {
				query = cu.getArgValue(i+1, args);
				i += 2; continue;
			}
			if (args[i].equals("-o")) {
				outputDir = cu.getArgValue(i+1, args);
				i += 2; continue;
			}
			i++;
		}
		if (query == null || cmd == null)
			cu.usage();
		
		if (cmd.equals("save") && outputDir == null)
			cu.usage();
		
		
		int conLogicOp = SearchQuery.OR;
		String terms[] = null;
		// Commas take precedence: "a, b; c" splits only on commas, into "a" and "b; c" under OR,
		// while a semicolon-only query such as "a; b" becomes an AND of "a" and "b". The regex
		// drops spaces around the separators.
		if (query.indexOf(',') != -1){
			
			terms = query.split("\\s*,\\s*");
			
		} else if (query.indexOf(';') != -1){
			conLogicOp = SearchQuery.AND;
			
			terms = query.split("\\s*;\\s*");
		} else {
			terms = new String[]{ query };
		}
		
		SearchQuery sq = new SearchQuery(conLogicOp, false);
		for (String term: terms){
			sq.addTerm(term);
		}
		
		// The index directory is fixed here and goes through FileUtils.adjustPath in the
		// constructor; only the query, the command and the output directory come from the command
		// line.
		IndexFileExtractor ife = new IndexFileExtractor("${home}/dev/java/qametasearch/srl/corpus/schizophrenia/new_index");
		ife.extractMatchingAbstracts(sq,cmd, outputDir);
		
	}
	
}

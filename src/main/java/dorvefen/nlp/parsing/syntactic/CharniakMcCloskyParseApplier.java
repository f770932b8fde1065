/*
 * Adds parse trees to the sentences of an index XML file by running a parser over them in batches,
 * reading and writing all intermediate files as Latin-1. handle loads the index into the fi field
 * and writes each sentence as "<s> ... </s>" to the configured parse input file. splitParseInFile
 * cuts that file into chunk files of at most splitSize lines in a "4parser" directory. Each chunk
 * is handed to a ParserManager, and addParseTrees matches the trees from its output files back to
 * sentences by text, removes empty sentences and saves the index. main runs the whole step on
 * fixed paths under /tmp.
 */
package dorvefen.nlp.parsing.syntactic;

import dorvefen.nlp.common.NLPFile;
import dorvefen.nlp.common.NLPFileTypes;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.common.index.TextInfo;
import dorvefen.nlp.common.services.pipeline.IPipelineable;
import dorvefen.nlp.tools.PTSentenceMatcher;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Comment;

public class CharniakMcCloskyParseApplier implements IPipelineable {

	private CharniakMcCloskyParseConfig config; 
	/**
	 * Set by handle and then changed and saved by addParseTrees, so addParseTrees relies on handle
	 * having run first.
	 */
	private FileInfo fi = null;
	/**
	 * handle appends each written sentence here, in order, without clearing the list first.
	 */
	private List<SentenceInfo> siList = new ArrayList<SentenceInfo>(); 
	
	public CharniakMcCloskyParseApplier(CharniakMcCloskyParseConfig config) {
		this.config = config; 
	}
	
	/**
	 * handle
	 * - result of parsing is written to outputIndexXmlFile
	 */
	@Override
	public void handle(NLPFile inNLPFile,
			NLPFile outNLPFile) throws Exception {		
		// Both paths must be index XML files; the check fails before anything is written.
		Assertion.assertTrue(inNLPFile.isOfType(NLPFileTypes.INDEX_XML_FILE));
		Assertion.assertTrue(outNLPFile.isOfType(NLPFileTypes.INDEX_XML_FILE));
		String inputIndexXmlFile = inNLPFile.getPath();
		String outputIndexXmlFile = outNLPFile.getPath();
		
		fi = new FileInfo(inputIndexXmlFile);
		BufferedWriter out = null;
		try {
			out = FileUtils.newLatin1CharSetWriter(config.getParseInFile());			
			for (DocumentInfo di : fi.getDiList()) {
				for (SentenceInfo si : di.getSiList()) {
					String sentence = si.getText().getText();
					siList.add(si);						
					// An empty sentence still produces the non-blank line "<s>  </s>", so it goes
					// to the parser; addParseTrees removes such sentences later.
					out.write("<s> " + sentence + " </s>");
					out.newLine();
				}
			}
		} finally {
			// Closing flushes the writer, which matters because splitParseInFile reads this same
			// file next.
			FileUtils.close(out);
		}
		
		// Chunks are parsed in order, one manager each; the path each manager reports is where its
		// trees are read from.
		List<File> splitFiles = splitParseInFile();
		List<File> splitParseOutFiles = new ArrayList<File>(splitFiles.size()); 
		for (File splitFile : splitFiles) {
			System.out.println(">> processing " + splitFile);
			ParserManager pm = new ParserManager(config,
					splitFile.getAbsolutePath());
			pm.parse();
			splitParseOutFiles.add(new File(pm.getParseOutFile()));
		}
		
		addParseTrees(outputIndexXmlFile, splitParseOutFiles);
	}

	protected void addParseTrees(String outputIndexXmlFile, List<File> splitParseOutFiles) 
		throws Exception {
		
		PTSentenceMatcher ptsMatcher = new PTSentenceMatcher();
		BufferedReader in = null;
		// Indexes run on across output files, so the trees of the second file start where the
		// first file's lines ended, e.g. at 400 after a 400-line file.
		int lineIdx = 0;
		for (File spaf : splitParseOutFiles) {
			try {
				in = FileUtils.newLatin1CharSetReader(spaf.getAbsolutePath());
				for (String line; (line = in.readLine()) != null;) {
					ptsMatcher.addParseTree(line, lineIdx);
					lineIdx++;
				}
			} catch (Exception x) {
				x.printStackTrace();
			} finally {
				FileUtils.close(in);
			}
		}
		
		int ptCount = 0;
		for (DocumentInfo di : fi.getDiList()) {
			// Empty sentences are removed only after the loop, because removing them while
			// iterating would change the list being walked.
			List<SentenceInfo> degSiList = new ArrayList<SentenceInfo>(1);
			
			for (SentenceInfo si : di.getSiList()) {
				String sentence = si.getText().getText();
			
				if (sentence == null || sentence.length() == 0) {
					degSiList.add(si);
					continue;
				}
						
				// Lookup by text means a sentence missing from the parser output just stays
				// without a tree, and later trees are not shifted onto the wrong sentences.
				PTSentenceMatcher.MatchInfo mi = ptsMatcher.matches(sentence);
										
				if (mi != null) {
					TextInfo pt = new TextInfo(mi.getPTree(),
							si.getSentIdx()); 
					// Attached trees are tagged with source "ch".
					pt.setSource("ch");
					si.setPt(pt);
					ptCount++;
				} else {
					System.err.println("No parse tree for sentence:" +
							GenUtils.formatText(sentence, 80));
				}
			}
			
			// now remove degenerate sentences 
			if (!degSiList.isEmpty()) {
				for (SentenceInfo si : degSiList) { 
					di.removeSentenceInfo(si);
				}
			}
		}
		
		System.out.println("added " + ptCount + " parse trees to sentences.");
		System.out.println("saving results to file:" + outputIndexXmlFile);
		// The saved file carries the new trees, lacks the empty sentences, and has a comment
		// naming this class as creator.
		fi.saveAsXML(outputIndexXmlFile,
				new Comment(GenUtils.prepCreatorComment(CharniakMcCloskyParseApplier.class.getName())));
	}
	
	/**
	 * Splits the parse input file into files of at most splitSize sentences each.
	 * @return the split files
	 */
	protected List<File> splitParseInFile() throws Exception {
		File wd = new File(config.getWorkDir(), "4parser");
		// The mkdir result is ignored; an existing directory is reused and chunk files with the
		// same names are overwritten.
		wd.mkdir();
		int splitSize = config.getSplitSize();
		Assertion.assertTrue(splitSize > 0);
		List<List<String>> splitListArr = new ArrayList<List<String>>();
		BufferedReader in = null;
		try {
			in = FileUtils.newLatin1CharSetReader(config.getParseInFile());
			String line = null;
			int count = 0;
			List<String> list = new ArrayList<String>(splitSize);
			while ((line = in.readLine()) != null) {
				// Blank lines are skipped without being counted, so they do not shift where chunks
				// are cut.
				if (line.trim().length() == 0)
					continue;
				count++;
				list.add(line);
				// With splitSize 400, 950 lines give chunks of 400, 400 and 150; the last one is
				// added after the loop, and 800 lines give exactly two chunks.
				if (count % splitSize == 0) {
					splitListArr.add(list);
					list = new ArrayList<String>(splitSize);
				}
			}
			if (!list.isEmpty()) {
				splitListArr.add(list);
			}
		} finally {
			FileUtils.close(in);
		}
		
		List<File> splitFiles = new ArrayList<File>(splitListArr.size()); 
		int count = 1;
		for (List<String> lines : splitListArr) {
			// Chunk files are numbered from 1: split_1.in, split_2.in, and so on.
			String splitFilename = "split_" + count + ".in";
			File splitFile = new File(wd, splitFilename);
			splitFiles.add(splitFile);
			
			System.out.println(" writing " + lines.size() + " " +
					"sentences to file " + splitFile);
			
			BufferedWriter out = null;
			try {
				out = FileUtils.newLatin1CharSetWriter(splitFile.getAbsolutePath());			
				for (String sentence : lines) {
					out.write(sentence);
					out.newLine();
				}
			} finally {
				FileUtils.close(out);
			}
			
			count++;
		}		
		
		return splitFiles;
	}	

	public static void main(String[] args) throws Exception {
		// Fixed paths: the input index must already exist at this path, and the work directory is
		// created if it is missing.
		String inputIndexXmlFile = "/tmp/x.xml";
		String outputIndexXmlFile = "/tmp/x_with_pt.xml";
		NLPFile inNLPFile = NLPFile.createIndexXmlFile(inputIndexXmlFile);
		NLPFile outNLPFile = NLPFile.createIndexXmlFile(outputIndexXmlFile);
		File workDir = new File("/tmp/parsing");
		workDir.mkdir();
		CharniakMcCloskyParseConfig config = new CharniakMcCloskyParseConfig(workDir.getAbsolutePath());
		CharniakMcCloskyParseApplier pa = new CharniakMcCloskyParseApplier(
				config);
		pa.handle(inNLPFile, outNLPFile);
	}
	
}

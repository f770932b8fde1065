/*
 * Adds syntactic parse trees to the sentences of an index XML file by running an external parser
 * over them in batches. handle loads the input index into the fi field and writes each sentence,
 * wrapped in "<s> ... </s>", to the configured parse input file. splitParseInFile then cuts that
 * file into numbered chunk files of at most splitSize lines in a "4parser" subdirectory. Each
 * chunk is parsed by its own BLLIPParserManager, and addParseTrees matches the resulting trees
 * back to sentences by text, drops empty sentences and saves the changed index to the output path.
 */
package dorvefen.nlp.parsing.syntactic;

import dorvefen.nlp.common.CharSetEncoding;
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

public class BLLIPParserApplier  implements IPipelineable {

	private BLLIPParserConfig config; 
	/**
	 * Index loaded by handle and changed and saved by addParseTrees, so addParseTrees only works
	 * after handle has set it.
	 */
	private FileInfo fi = null;
	private CharSetEncoding csEncoding;
	/**
	 * Gets each sentence in the order it was written to the parse input; handle appends to it
	 * without clearing it first.
	 */
	private List<SentenceInfo> siList = new ArrayList<SentenceInfo>(); 
	
	public BLLIPParserApplier(BLLIPParserConfig config, CharSetEncoding csEncoding) {
		this.config = config;
		this.csEncoding = csEncoding;
	}
	
	/**
	 * handle
	 * - result of parsing is written to outputIndexXmlFile
	 */
	@Override
	public void handle(NLPFile inNLPFile,
			NLPFile outNLPFile) throws Exception {		
		// Both paths must be index XML files; the check fails before any file is written.
		Assertion.assertTrue(inNLPFile.isOfType(NLPFileTypes.INDEX_XML_FILE));
		Assertion.assertTrue(outNLPFile.isOfType(NLPFileTypes.INDEX_XML_FILE));
		String inputIndexXmlFile = inNLPFile.getPath();
		String outputIndexXmlFile = outNLPFile.getPath();
		
		fi = new FileInfo(inputIndexXmlFile);
		BufferedWriter out = null;
		try {
			out = FileUtils.getBufferedWriter(config.getParseInFile(), csEncoding);			
			for (DocumentInfo di : fi.getDiList()) {
				for (SentenceInfo si : di.getSiList()) {
					String sentence = si.getText().getText();
					siList.add(si);						
					// An empty sentence still yields the non-blank line "<s>  </s>", so it is kept
					// by splitParseInFile and sent to the parser; addParseTrees drops such
					// sentences afterwards.
					out.write("<s> " + sentence + " </s>");
					out.newLine();
				}
			}
		} finally {
			// The writer must be closed here, because splitParseInFile rereads this same file and
			// would otherwise miss buffered text.
			FileUtils.close(out);
		}
		
		// Chunks are parsed one after another; each manager writes its trees to a ".out" file
		// beside its ".in" chunk.
		List<File> splitFiles = splitParseInFile();
		List<File> splitParseOutFiles = new ArrayList<File>(splitFiles.size()); 
		for (File splitFile : splitFiles) {
			System.out.println(">> processing " + splitFile);
			BLLIPParserManager pm = new BLLIPParserManager(config,
					splitFile.getAbsolutePath(), csEncoding);
			pm.parse();
			splitParseOutFiles.add(new File(pm.getParseOutFile()));
		}
		
		addParseTrees(outputIndexXmlFile, splitParseOutFiles);
	}

	protected void addParseTrees(String outputIndexXmlFile, List<File> splitParseOutFiles) 
		throws Exception {
		
		PTSentenceMatcher ptsMatcher = new PTSentenceMatcher();
		BufferedReader in = null;
		// lineIdx keeps counting across all output files, so tree indexes are unique over the
		// whole run; if the first file holds 400 lines, the second file's trees start at 400.
		int lineIdx = 0;
		for (File spaf : splitParseOutFiles) {
			try {
				in = FileUtils.getBufferedReader(spaf.getAbsolutePath(), csEncoding);
				String line = null;
				while ((line = in.readLine()) != null) {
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
			// Empty sentences are collected here and removed after the loop, because removing them
			// inside it would change the list being iterated.
			List<SentenceInfo> degSiList = new ArrayList<SentenceInfo>(1);
			
			for (SentenceInfo si : di.getSiList()) {
				String sentence = si.getText().getText();
			
				if (sentence == null || sentence.length() == 0) {
					degSiList.add(si);
					continue;
				}
						
				// Trees are found by sentence text rather than by position, so a sentence the
				// parser skipped just gets no tree instead of shifting later trees onto the wrong
				// sentences.
				PTSentenceMatcher.MatchInfo mi = ptsMatcher.matches(sentence);
										
				if (mi != null) {
					TextInfo pt = new TextInfo(mi.getPTree(),
							si.getSentIdx()); 
					// Every attached tree is tagged with source "ch".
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
		// The saved index holds both the new trees and the removal of empty sentences, with a
		// comment naming this class as its creator.
		fi.saveAsXML(outputIndexXmlFile,
				new Comment(GenUtils.prepCreatorComment(BLLIPParserApplier.class.getName())));
	}
	
	/**
	 * Splits the parse input file into files of at most splitSize sentences each.
	 * @return the split files
	 */
	protected List<File> splitParseInFile() throws Exception {
		File wd = new File(config.getWorkDir(), "4parser");
		// mkdir's result is ignored, so an existing directory is reused and same-named chunk files
		// from an earlier run are overwritten.
		wd.mkdir();
		int splitSize = config.getSplitSize();
		Assertion.assertTrue(splitSize > 0);
		List<List<String>> splitListArr = new ArrayList<List<String>>();
		BufferedReader in = null;
		try {
			in = FileUtils.getBufferedReader(config.getParseInFile(), csEncoding);
			String line = null;
			int count = 0;
			List<String> list = new ArrayList<String>(splitSize);
			while ((line = in.readLine()) != null) {
				// Blank lines are neither stored nor counted, so they do not take a slot in a
				// chunk or move the split points.
				if (line.trim().length() == 0)
					continue;
				count++;
				list.add(line);
				// With splitSize 400, 950 non-blank lines give chunks of 400, 400 and 150 (the
				// last added after the loop); 800 lines give exactly two chunks and no empty third
				// one.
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
			// Names run split_1.in, split_2.in and so on; the ".in" ending is what
			// BLLIPParserManager turns into ".out".
			String splitFilename = "split_" + count + ".in";
			File splitFile = new File(wd, splitFilename);
			splitFiles.add(splitFile);
			
			System.out.println(" writing " + lines.size() + " " +
					"sentences to file " + splitFile);
			
			BufferedWriter out = null;
			try {
				out = FileUtils.getBufferedWriter(splitFile.getAbsolutePath(), csEncoding);			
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
}

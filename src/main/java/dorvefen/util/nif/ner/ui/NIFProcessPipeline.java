/*
 * Runs a named-entity pipeline whose stages are each switched on by a flag in optionMap and take
 * their file paths from paramMap and crfParamMap. doProcessing walks the stages in a fixed order:
 * repair tokenizer output in the IOB file, build a POS-tagged IOB file, add NP chunk information,
 * split and train a CRF model, split and tag the test part, and finally build an HTML report from
 * the gold and tagged files. Because the order is fixed, a file one stage writes is already in
 * place when a later stage reads the same path. taggerType chooses between two trainer/tagger
 * families. Progress goes to the optional log panel and to standard output.
 */
package dorvefen.util.nif.ner.ui;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.ner.NERClassificationResultManager;
import dorvefen.nlp.ner.NonRecursiveNPTagger;
import dorvefen.nlp.ner.ui.NERIOBWithPOSManager;
import dorvefen.nlp.tools.NERHelper;
import dorvefen.util.FileUtils;
import dorvefen.util.NumberUtils;
import dorvefen.util.nif.ner.NIFCRFNERTagger;
import dorvefen.util.nif.ner.NIFCRFNERTagger2;
import dorvefen.util.nif.ner.NIFCRFNERTrainer;
import dorvefen.util.nif.ner.NIFCRFNERTrainer2;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTextArea;

public class NIFProcessPipeline {

	/**
	 * The constructor replaces these defaults with the caller's maps by reference, so changes the
	 * caller makes to them later are seen here.
	 */
	protected Map<String,String> paramMap = new HashMap<String,String>(11);
	protected Map<String,Boolean> optionMap = new HashMap<String,Boolean>(11);
	protected Map<String,String> crfParamMap = new HashMap<String,String>(11);
	protected Map<String,Boolean> crfOptionMap = new HashMap<String,Boolean>(11);

	protected String scriptDir = "${home}/dev/java/dorvefen/bin";
	
	protected JTextArea logPanel;
	protected CharSetEncoding csEncoding;
	
	/**
	 * Only TAGGER1 picks the first trainer and tagger; any other value, not just TAGGER2, falls to
	 * the second family.
	 */
	protected int taggerType = 1;
	
	public final static int TAGGER1 = 1;
	public final static int TAGGER2 = 2;
	
	public NIFProcessPipeline(Map<String,String> paramMap, Map<String,Boolean> optionMap,
			Map<String,String> crfParamMap, Map<String,Boolean> crfOptionMap,
			JTextArea logPanel, CharSetEncoding csEncoding, int taggerType) {
		this.paramMap = paramMap;
		this.optionMap = optionMap;
		this.crfParamMap = crfParamMap;
		this.crfOptionMap = crfOptionMap;
		this.logPanel = logPanel;
		this.csEncoding = csEncoding;
		this.taggerType = taggerType;
	}
	
	public void doSplitting(String iobFile, String crfTrainFile, String crfPlainTestFile, 
			String crfTaggedTestFile, String goldTestFile, int splitLoc) throws IOException {
		String[] lines = FileUtils.readLines(iobFile, false, csEncoding);
		boolean useFullSet = false;
		// A split of zero or less means train on the whole file and, further down, also test
		// against the whole file.
		if ( splitLoc <= 0 ) {
			splitLoc = lines.length;
			useFullSet = true;
		}
		BufferedWriter trainOut = null;
		try {
			trainOut = FileUtils.getBufferedWriter(crfTrainFile,csEncoding);
			for(int i=0; i<splitLoc && i<lines.length; i++) {
				trainOut.write(lines[i]); 
				trainOut.newLine();
			}
		} finally {
			FileUtils.close(trainOut);
		}
		// When the split point is at or past the end of the file, there are no test lines, so only
		// the training file is written.
		if ( ! useFullSet && lines.length <= splitLoc ) {
			return;
		}
		if ( useFullSet ) splitLoc = 0;

		BufferedWriter goldOut = null;
		try {
			goldOut = FileUtils.getBufferedWriter(goldTestFile, csEncoding);
			for(int i=splitLoc; i<lines.length; i++) {
				goldOut.write(lines[i]); 
				goldOut.newLine();
			}
		} finally {
			FileUtils.close(goldOut);
		}
		
		int numLines = 0;
		// The test lines first go to a temporary file beside the plain test file; the helper below
		// turns that into the plain test file, and then the temporary file is deleted.
		String testIOBFile = crfPlainTestFile + ".tmp";
		System.out.println("******* creating testIOBFile: " + testIOBFile);
		BufferedWriter tifOut = null;
		try {
			tifOut = FileUtils.getBufferedWriter(testIOBFile, csEncoding);
			for(int i=splitLoc; i<lines.length; i++) {
				tifOut.write(lines[i]);
				tifOut.newLine();
				numLines++;
			}
		} finally {
			FileUtils.close(tifOut);
		}
		System.out.println("testIOBFile: # of lines: " + numLines + "\nfilename:" + testIOBFile);
		NERHelper.stripIOBTagsOnly(testIOBFile, 0, crfPlainTestFile, csEncoding);
    	new File(testIOBFile).delete();	
	}
	
	/** The trainer of TAGGER1. */
	protected NIFCRFNERTrainer createTrainer() {
		return new NIFCRFNERTrainer(crfParamMap.get("crfTrainFile"), crfParamMap.get("modelFile"),
				crfOptionMap, csEncoding);
	}

	/** The tagger of TAGGER1. */
	protected NIFCRFNERTagger createTagger() throws Exception {
		return new NIFCRFNERTagger(crfParamMap.get("modelFile"), crfOptionMap, csEncoding, null);
	}

	public void doProcessing() throws Exception {
		// fix tokenizer bugs
		if ( optionMap.get("fixTokenizerBugs") ) {
			String iobFile = paramMap.get("iobFile");
			if ( logPanel != null ) logPanel.append("running NERIOBWithPOSManager.fixTokenizerBugs\niobFile:" + iobFile + "\n");
			NERIOBWithPOSManager.fixSomeTokenizerBugs(iobFile, csEncoding);
			if ( logPanel != null ) logPanel.append("finished NERIOBWithPOSManager.fixTokenizerBugs\n");
		}
		
		// prepare IOB with POS tag
		if ( optionMap.get("prepIOBWithPOSTag") ) {
			// The plain text file sits beside the IOB file, with ".iob" at the end of the name
			// swapped for ".txt", or with ".txt" appended when the name has no ".iob" ending.
			String textFile = paramMap.get("iobFile");
			textFile = textFile.replaceFirst("(\\.iob)?$", ".txt");
			System.out.println("textfile:" + textFile);
			if ( logPanel != null ) {
				logPanel.append("running NERIOBWithPOSManager.prepIOBWithPOSTag\n");
				if ( optionMap.get("stripIOBTags") ) {
					logPanel.append("Also stripping IOB Tags:\ntextFile:" + textFile + "\n");
				}
			}
			boolean decodeParserSpecialChars = true;
			// Always true here; no option in the maps turns this off.
			NERHelper.prepIOBWithPOSTagFromIndexFile(paramMap.get("indexXmlFile"),paramMap.get("iobFile"),
					textFile,paramMap.get("iobPOSFile"), optionMap.get("stripIOBTags"),
					decodeParserSpecialChars, csEncoding);
			if ( logPanel != null ) logPanel.append("finished NERIOBWithPOSManager.prepIOBWithPOSTag\n");
		}
		
		// add chunk info to iobPOS file
		if ( optionMap.get("addNPCInfo2IOBPOSFile") ) {
			System.out.println("paramMap: " + paramMap);
			// Note that this stage reads its output path from paramMap under "iobPosNPCFile",
			// while training and tagging read crfParamMap under "iobPOSNPCFile".
			NonRecursiveNPTagger nrnpTagger = new NonRecursiveNPTagger(paramMap.get("indexXmlFile"), paramMap.get("iobPOSFile"));
			nrnpTagger.applyNPChunk(paramMap.get("iobPosNPCFile"), csEncoding);
		}		
		
		// train CRF NER
		if ( optionMap.get("trainCRFNER") ) {
			if ( logPanel != null ) logPanel.append("starting CRFNER training...\n");
			// The split point comes from crfParamMap as text and is trimmed before parsing, so a
			// missing "splitLoc" key fails here before any file is written.
			int splitLoc = NumberUtils.getInt(crfParamMap.get("splitLoc").trim());
			doSplitting(crfParamMap.get("iobPOSNPCFile"), crfParamMap.get("crfTrainFile"), 
					crfParamMap.get("crfPlainTestFile"), crfParamMap.get("crfTaggedTestFile"), 
					crfParamMap.get("goldTestFile"), splitLoc);
			if ( logPanel != null ) {
				logPanel.append("crfOptionMap:\n ");
				for(Map.Entry<String,Boolean> entry : crfOptionMap.entrySet()) {
					logPanel.append(entry.getKey() + " -> " + entry.getValue() + "\n");
				}
			}
			if ( taggerType == TAGGER1 ) {
				NIFCRFNERTrainer trainer = createTrainer();
				trainer.train();
			} else {
				NIFCRFNERTrainer2 trainer = new NIFCRFNERTrainer2(crfParamMap.get("crfTrainFile"), crfParamMap.get("modelFile"),
						crfOptionMap, csEncoding);
				trainer.train();				
			}
			if ( logPanel != null ) logPanel.append("finished NIF CRFNER training.\n");
		}
		
		// tag with crfner
		if ( optionMap.get("tagWithCRFNER") ) {
			if ( logPanel != null ) logPanel.append("starting CRFNER tagging...\n");
			int splitLoc = NumberUtils.getInt(crfParamMap.get("splitLoc").trim());
			// Tagging repeats the split so that the plain test and gold files exist even when
			// training was not run, which also rewrites the training file.
			doSplitting(crfParamMap.get("iobPOSNPCFile"), crfParamMap.get("crfTrainFile"), 
					crfParamMap.get("crfPlainTestFile"), crfParamMap.get("crfTaggedTestFile"), 
					crfParamMap.get("goldTestFile"), splitLoc);
			// The whole plain test file is loaded into one string and tagged in a single call, and
			// the IOB result goes to crfTaggedTestFile.
			String text = FileUtils.loadAsString(crfParamMap.get("crfPlainTestFile"), csEncoding);
			if ( taggerType == TAGGER1 ) {
				NIFCRFNERTagger tagger = createTagger();
				String taggedText = tagger.tagAsIOB(text);
				tagger.saveAsIOB(taggedText, new File(crfParamMap.get("crfTaggedTestFile")));
			} else {
				NIFCRFNERTagger2 tagger = new NIFCRFNERTagger2(crfParamMap.get("modelFile"), crfOptionMap, csEncoding, null);
				String taggedText = tagger.tagAsIOB(text);
				tagger.saveAsIOB(taggedText, new File(crfParamMap.get("crfTaggedTestFile")));				
			}
			if ( logPanel != null ) logPanel.append("finished CRFNER tagging.\nTagged File:" + crfParamMap.get("crfTaggedTestFile") + "\n");
		}
		
		// prepare NER Tag results
		if ( optionMap.get("prepNERTagResults") ) {
			// Compares goldTestFile with crfTaggedTestFile, which is why this stage comes after
			// tagging.
			NERClassificationResultManager man = null;
			try {
				man = new NERClassificationResultManager(crfParamMap.get("goldTestFile"), 
						crfParamMap.get("crfTaggedTestFile"), csEncoding);
				man.prepHTMLReport(crfParamMap.get("nerResultsHtmlFile"));
				System.out.println("finished.");
				if ( logPanel != null ) logPanel.append("prepared HTML report file:" + 
						crfParamMap.get("nerResultsHtmlFile") + "\n");
			} finally {
				// Shutdown runs in finally, so the manager is released even when building the
				// report throws.
				if ( man != null ) man.shutdown();
			}
		}
	}	
}

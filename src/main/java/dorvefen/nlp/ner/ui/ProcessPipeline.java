/*
 * Runs a configurable named-entity pipeline with optional Swing logging. Each step in doProcessing
 * runs only when its flag in optionMap is true. The steps run in a fixed order: tokenizer fixes,
 * POS and NP-chunk file preparation, CRF training, CRF tagging and an HTML results report. Both
 * CRF steps first call doSplitting, which cuts the IOB file into a train file, a gold file and a
 * plain test file. Tagging then reads the plain test file and writes the tagged file that the
 * report step compares against the gold file. File names come from paramMap and crfParamMap, and
 * progress is appended to logPanel when it is not null.
 */
package dorvefen.nlp.ner.ui;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.ner.CRFNERTagger;
import dorvefen.nlp.ner.CRFNERTrainer;
import dorvefen.nlp.ner.NERClassificationResultManager;
import dorvefen.nlp.ner.NonRecursiveNPTagger;
import dorvefen.nlp.ner.UMLSSTHelper;
import dorvefen.nlp.ner.WordClusterHelper;
import dorvefen.nlp.tools.NERHelper;
import dorvefen.util.FileUtils;
import dorvefen.util.NumberUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTextArea;

public class ProcessPipeline {

	/**
	 * These maps are only placeholders. Both constructors replace them with the caller's own map
	 * objects, so later changes made by the caller are seen here.
	 */
	protected Map<String, String> paramMap = new HashMap<String, String>(11);
	protected Map<String, Boolean> optionMap = new HashMap<String, Boolean>(11);
	protected Map<String, String> crfParamMap = new HashMap<String, String>(11);
	protected Map<String, Boolean> crfOptionMap = new HashMap<String, Boolean>(11);
	
	protected String scriptDir = "${home}/dev/java/qametasearch/bin";
	
	protected JTextArea logPanel; 
	/**
	 * The five-argument constructor keeps this Latin-1 default. doSplitting reads and writes all
	 * of its files with this encoding.
	 */
	protected CharSetEncoding csEncoding = CharSetEncoding.LATIN1;
	
	public ProcessPipeline(Map<String, String> paramMap, 
			Map<String, Boolean> optionMap, Map<String, String> crfParamMap,
			Map<String, Boolean> crfOptionMap,
			JTextArea logPanel, CharSetEncoding csEncoding) {
		this.paramMap = paramMap;
		this.optionMap = optionMap;
		this.crfParamMap = crfParamMap;
		this.crfOptionMap = crfOptionMap;
		this.logPanel = logPanel;
		this.csEncoding = csEncoding;
	}
	
	public ProcessPipeline(Map<String, String> paramMap, 
			Map<String, Boolean> optionMap, Map<String, String> crfParamMap,
			Map<String, Boolean> crfOptionMap,
			JTextArea logPanel) {
		this(paramMap, optionMap, crfParamMap, crfOptionMap, logPanel, CharSetEncoding.LATIN1);
	}
	
	
	public void doSplitting(String iobFile, String crfTrainFile,
			String crfPlainTestFile, String crfTaggedTestFile,
			String goldTestFile, int splitLoc) throws IOException {
		
		// Input is read and the outputs are written with csEncoding.
		String[] lines = FileUtils.readLines(iobFile, false, csEncoding);
		boolean useFullSet = false;
		if (splitLoc <= 0) {
			splitLoc = lines.length;
			useFullSet = true;
		}

        BufferedWriter trainOut = null;
        	
        try {        	
        	trainOut = FileUtils.getBufferedWriter(crfTrainFile, csEncoding);
	        for (int i = 0; i < splitLoc && i < lines.length; i++) {
	        	trainOut.write(lines[i]);
	        	trainOut.newLine();
	        }
        } finally {
        	FileUtils.close(trainOut);
        }
        
		// A positive split at or past the end leaves no test lines, so the gold and test files are
		// left untouched.
		if (! useFullSet && lines.length <= splitLoc) {
			return;
		}
		
		// Full-set mode reuses every line as test data, so the test range starts at 0.
		if (useFullSet) {
			splitLoc = 0;
		}
		
        BufferedWriter goldOut = null;
        	
        try {        	
        	goldOut = FileUtils.getBufferedWriter(goldTestFile, csEncoding);

	        for (int i = splitLoc; i < lines.length; i++) {
	        	goldOut.write(lines[i]);
	        	goldOut.newLine();
	        }
        } finally {
        	FileUtils.close(goldOut);
        }
        
        int numLines = 0;
        
        // The raw test lines go to a temporary file first, because stripIOBTagsOnly reads its
        // input from a file. The temporary file is deleted once the plain test file has been
        // written.
        String testIOBFile = crfPlainTestFile + ".tmp";
        System.out.println("******* creating testIOBFile: " + testIOBFile);
        BufferedWriter tifOut = null;
        
        try {
        	tifOut = FileUtils.getBufferedWriter(testIOBFile, csEncoding);
	        for (int i = splitLoc; i <lines.length; i++) {
	        	tifOut.write(lines[i]);
	        	tifOut.newLine();
	        	numLines++;
	        }
        } finally {
        	FileUtils.close(tifOut);
        }
        
        System.out.println("testIOBFile: # of lines: " + numLines + "\nfilename:" + testIOBFile);
        NERHelper.stripIOBTagsOnly(testIOBFile,  0,  crfPlainTestFile, csEncoding);
        new File(testIOBFile).delete();
	}
	
	/*
	 * runs the pipeline steps enabled in the option map
	 */
	public void doProcessing() throws Exception {
		// Each flag is read with booleanValue(), so optionMap must hold every key checked below,
		// or this method throws a NullPointerException.
		if (optionMap.get("fixTokenizerBugs").booleanValue()) {
			String iobFile = paramMap.get("iobFile");
			
			if (logPanel != null) {
				logPanel.append("running NERIOBWithPOSManager.fixTokenizerBugs\niobFile:" + iobFile + "\n");
			}
			
			NERIOBWithPOSManager.fixSomeTokenizerBugs(iobFile, csEncoding);
			if (logPanel != null) {
				logPanel.append("finished NERIOBWithPOSManager.fixTokenizerBugs\n");
			}
		}
		
		if (optionMap.get("prepIOBWithPOSTag").booleanValue()) {
			String textFile = paramMap.get("iobFile");
			// The text file path is derived by swapping a trailing ".iob" for ".txt". A path
			// without that suffix stays unchanged.
			textFile = textFile.replaceAll("\\.iob$", ".txt");
			System.out.println("textfile:" + textFile);
			if (logPanel != null) {
				logPanel.append("running NERIOBWithPOSManager.prepIOBWithPOSTag\n");
				if (optionMap.get("stripIOBTags").booleanValue()) {
					logPanel.append("Also stripping IOB Tags:\ntextFile:" + textFile + "\n");
				}
			}
			NERHelper.prepIOBWithPOSTagFromIndexFile(paramMap.get("indexXmlFile"), paramMap.get("iobFile"), textFile, paramMap.get("iobPOSFile"), optionMap.get("stripIOBTags").booleanValue(), false, csEncoding);
			if (logPanel != null) {
				logPanel.append("finished NERIOBWithPOSManager.prepIOBWithPOSTag\n");
			}	
		}
		
		if (optionMap.get("prepNPChunkTrainFile").booleanValue()) {
			
		}
		
		if (optionMap.get("doNPChunking").booleanValue()) {
			
			
		}
		
		if (optionMap.get("addNPCInfo2IOBPOSFile").booleanValue()) {
			System.out.println("paramMap: " + paramMap);
			
			NonRecursiveNPTagger nrnpTagger = new NonRecursiveNPTagger(paramMap.get("indexXmlFile"), paramMap.get("iobPOSFile"));
			nrnpTagger.applyNPChunk(paramMap.get("iobPosNPCFile"), csEncoding);
		}
		
		if (optionMap.get("trainCRFNER").booleanValue()) {
			if (logPanel != null) {
				logPanel.append("starting CRFNER training...\n");
			}
			// splitLoc is stored as text and is trimmed before parsing. A value of 0 or less means
			// the whole file is used for training.
			int splitLoc = NumberUtils.getInt(crfParamMap.get("splitLoc").trim());
			// Training and tagging each redo the split, so the train and test files are rewritten
			// from the current IOB file every time either step runs.
			doSplitting(crfParamMap.get("iobPOSNPCFile"), crfParamMap.get("crfTrainFile"),
					crfParamMap.get("crfPlainTestFile"), crfParamMap.get("crfTaggedTestFile"),
					crfParamMap.get("goldTestFile"), splitLoc);
			
			if (logPanel != null) {
				logPanel.append("crfOptionMap:\n ");
				for (Map.Entry<String, Boolean> e : crfOptionMap.entrySet()) {
					logPanel.append(e.getKey() + " -> " + e.getValue() + "\n");  
				}
			}
			UMLSSTHelper stHelper = null;  
			// Each feature helper is created only when its option is present and true; otherwise
			// null is passed on.
			if (crfOptionMap.containsKey("useSemTypes") && crfOptionMap.get("useSemTypes") == Boolean.TRUE) {
				stHelper =  new UMLSSTHelper();
			}
	
			WordClusterHelper wcHelper = null;
			if (crfOptionMap.containsKey("useWordClusters") && crfOptionMap.get("useWordClusters") == Boolean.TRUE) {
				wcHelper =  new WordClusterHelper();
			}
			
			try {
				CRFNERTrainer trainer = new CRFNERTrainer(crfParamMap.get("crfTrainFile"), crfParamMap.get("modelFile"), crfOptionMap, stHelper, wcHelper);	        

				trainer.train(); 
			} finally {
				if (stHelper != null) {
					stHelper.shutdown();
				}
			}
			if (logPanel != null) {
				logPanel.append("finished CRFNER training.\n");
			}
		}
		
		if (optionMap.get("tagWithCRFNER").booleanValue()) {
			if (logPanel != null) {
				logPanel.append("starting CRFNER tagging...\n");
			}
			
			int splitLoc = NumberUtils.getInt(crfParamMap.get("splitLoc").trim());
			doSplitting(crfParamMap.get("iobPOSNPCFile"), crfParamMap.get("crfTrainFile"),
					crfParamMap.get("crfPlainTestFile"), crfParamMap.get("crfTaggedTestFile"),
					crfParamMap.get("goldTestFile"), splitLoc);
			
			UMLSSTHelper stHelper = null;  
			if (crfOptionMap.containsKey("useSemTypes") && crfOptionMap.get("useSemTypes") == Boolean.TRUE) {
				stHelper =  new UMLSSTHelper();
			}
	
			WordClusterHelper wcHelper = null;
			if (crfOptionMap.containsKey("useWordClusters") && crfOptionMap.get("useWordClusters") == Boolean.TRUE) {
				wcHelper =  new WordClusterHelper();
			}
			
			try {
				CRFNERTagger tagger = new CRFNERTagger(crfParamMap.get("modelFile"), crfOptionMap, 
						stHelper, wcHelper);
				
				// get content from plain test file
				String text = FileUtils.loadAsString(crfParamMap.get("crfPlainTestFile"), csEncoding);
				String taggedText = tagger.tagAsIOB(text);
				
				FileUtils.saveText(taggedText, crfParamMap.get("crfTaggedTestFile"), csEncoding);
				if (logPanel != null) {
					logPanel.append("finished CRFNER tagging.\nTagged File:" + crfParamMap.get("crfTaggedTestFile") + "\n");
				}
			} finally {
				if (stHelper != null) {
					stHelper.shutdown();
				}
			}
		}
		
		// The report needs both the gold file and the tagged test file, from this run or an
		// earlier one. The manager is shut down even if the report fails.
		if (optionMap.get("prepNERTagResults").booleanValue()) {
			NERClassificationResultManager man = null;
			try {
				man = new NERClassificationResultManager(crfParamMap.get("goldTestFile"), 
						crfParamMap.get("crfTaggedTestFile"), csEncoding);

				man.prepHTMLReport(crfParamMap.get("nerResultsHtmlFile"));
				System.out.println("finished.");
				if (logPanel != null) {
					logPanel.append("prepared HTML report file:" + crfParamMap.get("nerResultsHtmlFile") + "\n");
				}
			} finally {
				if (man != null) {
					man.shutdown();
				}
			}
		}
		
	}	
}

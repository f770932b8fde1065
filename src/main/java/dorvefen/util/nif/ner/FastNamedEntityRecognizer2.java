/*
 * Runs the same NER chain as FastNamedEntityRecognizer but with a NIFStreamingNER2 as the entity
 * tagger: sentence detection for text, OpenNLP POS tagging and chunking, then IOB entity tagging.
 * initialize() must come after the verbose and chunking setters and before any handle call, since
 * it passes those flags into the tagger and builds every tagger field. Text input becomes a new
 * single-document FileInfo, while index XML input is updated sentence by sentence and written back
 * through saveOutput. There is no command-line parsing; main runs a fixed RESOURCE-mode test with
 * a separately registered model.
 */
package dorvefen.util.nif.ner;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.NLPFile;
import dorvefen.nlp.common.NLPFileTypes;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.common.index.TextInfo;
import dorvefen.nlp.common.services.pipeline.IPipelineable;
import dorvefen.nlp.sbt.SentenceBoundaryDetector;
import dorvefen.nlp.tools.IOBIndexXMLConversionManager;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.NERUtils;
import dorvefen.util.nif.ner.NERConfig.TagMode;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import opennlp.tools.chunker.ChunkerME;
import opennlp.tools.chunker.ChunkerModel;
import opennlp.tools.postag.POSModel;
import opennlp.tools.postag.POSTaggerME;

import org.jdom.Comment;

/**
 * 
 * Optimized implementation for running the NIF based NER task
 *
 */
public class FastNamedEntityRecognizer2 implements IPipelineable {
	private NERConfig config;
	private boolean verbose = false;
	/**
	 * Null until initialize(); every handle path calls it once per sentence.
	 */
	NIFStreamingNER2 nerTagger;
	POSTaggerME tagger;
	ChunkerME chunker;

	SentenceBoundaryDetector sbd;

	private boolean suppressChunkingUse = false; 

	public FastNamedEntityRecognizer2(NERConfig config) { 
		this.config = config; 
	}

	/**
	 * Must be called once before any handle method, and flags set after this call do not reach the
	 * NER tagger.
	 */
	public void initialize() throws Exception {

		List<String> crfModelFiles = new ArrayList<String>(2); 
		// Only the last branch, taken for ALL or any mode besides the three named ones, turns on
		// overlapping entities in the conversion manager.
		if (config.getTagMode() == NERConfig.TagMode.ANTIBODY) { 
			crfModelFiles.add(config.getAntibodyCRFModelFile());
		} else if (config.getTagMode() == NERConfig.TagMode.OTHERS) { 
			crfModelFiles.add(config.getOthersCRFModelFile());
		} else if (config.getTagMode() == NERConfig.TagMode.RESOURCE) { 
			crfModelFiles.add(config.getResourceCRFModelFile());
		} else {
			crfModelFiles.add(config.getAntibodyCRFModelFile());
			crfModelFiles.add(config.getOthersCRFModelFile());
			crfModelFiles.add(config.getResourceCRFModelFile());
			IOBIndexXMLConversionManager.setAllowOverlappingNEs(true); // turning on extra processing for all mode
		}

		InputStream pin = null, cin = null; 
		nerTagger = new NIFStreamingNER2(config);
		nerTagger.setVerbose(verbose);
		nerTagger.setSuppressChunkingUse(suppressChunkingUse); 
		nerTagger.initialize(); 

		// The streams are closed in finally even if a model constructor throws.
		try { 
			pin = this.getClass().getClassLoader().getResourceAsStream("opennlp/models/en-pos-maxent.bin"); 
			cin = this.getClass().getClassLoader().getResourceAsStream("opennlp/models/en-chunker.bin");
			POSModel model = new POSModel(pin);
			ChunkerModel chunkerModel = new ChunkerModel(cin);
			tagger = new POSTaggerME(model);
			chunker = new ChunkerME(chunkerModel);
		} finally {
			FileUtils.close(pin);
			FileUtils.close(cin); 
		}
		// This local config shadows the NERConfig field from here to the end of the method.
		SentenceBoundaryDetector.Config config = new SentenceBoundaryDetector.Config();
		sbd = new SentenceBoundaryDetector(config, 2, CharSetEncoding.UTF8);
	}

	/**
	 * Returns an unsaved FileInfo with one document at index 1, whose sentences are numbered 1, 2,
	 * 3 and so on in detector order. The normalized sentence, not the raw one, is stored as the
	 * text.
	 */
	FileInfo handleWithSBDInMem(String inText) throws Exception { 
		List<String> sentences = sbd.tagSentenceBoundariesStreaming(inText,false);
		FileInfo fi =  new FileInfo("", "", ""); // create empty fileinfo structure 
		DocumentInfo di = new DocumentInfo(1); 
		fi.appendDocument(di); 
		int sentIdx = 1; 
		for (String sentence : sentences) { 
			sentence = NERUtils.toWSDelimTokenSentence(sentence);
			if (verbose) System.out.println("handleWithSBDInMem:: sentence:" + sentence); 
			String[] toks = sentence.split("\\s+");
			if (verbose) System.out.println("handleWithSBDInMem:: starting POS tagging");
			// POS and chunk tags come back one per token, so tags and ctags line up with toks by
			// position.
			String[] tags = tagger.tag(toks);
			if (verbose) System.out.println("handleWithSBDInMem:: starting chunking");
			String[] ctags = chunker.chunk(toks, tags);
			if (verbose) System.out.println("handleWithSBDInMem:: starting NER tagging");
			String[] iobTags = nerTagger.tagNamedEntities(toks, tags, ctags);
			if (verbose) System.out.println("handleWithSBDInMem:: finished NER tagging");
			String pt = NERUtils.toLispNotation(toks, tags);

			SentenceInfo si = new SentenceInfo(di.getDocIdx(), sentIdx, 
					new TextInfo(sentence, sentIdx), new TextInfo(pt, sentIdx)); 
			// Sentences without entities are still added, so the sentence numbering has no gaps.
			if ( NERUtils.hasNamedEntities(iobTags) ) { 
				NERUtils.addNamedEntities2Sentence(si, iobTags);
			}
			di.addSentenceInfo(si, di.getDocIdx()); 	
			sentIdx++; 
		}
		return fi; 
	}


	/**
	 * Loads the whole file in csEncoding, runs the same per-sentence chain as handleWithSBDInMem
	 * without verbose output, and then saves.
	 */
	void handleWithSBD(NLPFile inNLPFile, NLPFile outNLPFile, final CharSetEncoding csEncoding) throws Exception {
		String inTextFile = inNLPFile.getPath();
		String outputIndexXmlFile = outNLPFile.getPath();

		String text = FileUtils.loadAsString(inTextFile, csEncoding);
		List<String> sentences = sbd.tagSentenceBoundariesStreaming(text,false);
		FileInfo fi =  new FileInfo("", inTextFile, ""); // create empty fileinfo structure 
		DocumentInfo di = new DocumentInfo(1); 
		fi.appendDocument(di); 
		int sentIdx = 1; 
		for (String sentence : sentences) { 
			sentence = NERUtils.toWSDelimTokenSentence(sentence);
			String[] toks = sentence.split("\\s+");
			String[] tags = tagger.tag(toks);
			String[] ctags = chunker.chunk(toks, tags);
			String[] iobTags = nerTagger.tagNamedEntities(toks, tags, ctags);
			String pt = NERUtils.toLispNotation(toks, tags);

			SentenceInfo si = new SentenceInfo(di.getDocIdx(), sentIdx, 
					new TextInfo(sentence, sentIdx), new TextInfo(pt, sentIdx)); 
			if ( NERUtils.hasNamedEntities(iobTags) ) { 
				NERUtils.addNamedEntities2Sentence(si, iobTags);
			}
			di.addSentenceInfo(si, di.getDocIdx()); 	
			sentIdx++; 
		}
		// The text path is passed as the input path, so an equal output path makes a .bak copy of
		// the text file first.
		saveOutput(inTextFile, outputIndexXmlFile, fi);
	}

	/**
	 * A backup is made only when the two path strings are equal; with input and output both
	 * "a.xml", the input is first copied to "a.xml.bak".
	 */
	void saveOutput(String inputIndexXmlFile, String outputIndexXmlFile, FileInfo fi) throws Exception {
		if (outputIndexXmlFile.equals(inputIndexXmlFile)) {
			// backup overwritten input 
			String backupFile = inputIndexXmlFile + ".bak";
			System.out.println("backing up input '" + inputIndexXmlFile + "' before overwriting to " + backupFile);
			FileUtils.copyFile(inputIndexXmlFile, backupFile);
		}

		System.out.println("saving results to file:" + outputIndexXmlFile);
		fi.saveAsXML(outputIndexXmlFile, new Comment(GenUtils.prepCreatorComment(FastNamedEntityRecognizer.class.getName())), CharSetEncoding.UTF8);
		System.out.println("Saved updated index XML file to :" + FileUtils.adjustPath(outputIndexXmlFile));
	}

	public boolean isVerbose() {
		return verbose;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	public boolean isSuppressChunkingUse() {
		return suppressChunkingUse;
	}

	public void setSuppressChunkingUse(boolean suppressChunkingUse) {
		this.suppressChunkingUse = suppressChunkingUse;
	}

	/**
	 * Text input goes through sentence detection. Otherwise the input must be index XML, and any
	 * other type fails the assertion.
	 */
	@Override
	public void handle(NLPFile inNLPFile, NLPFile outNLPFile) throws Exception {
		/*
		 * handle NIF based NER tagging of the sent input file and writing to the output xml file  
		 */ 		
		Assertion.assertTrue(outNLPFile.isOfType(NLPFileTypes.INDEX_XML_FILE)); // assert only output to indexXML format 

		if (inNLPFile.isOfType(NLPFileTypes.TEXT_FILE)) {
			handleWithSBD(inNLPFile,outNLPFile,CharSetEncoding.UTF8);
			return; 
		}

		Assertion.assertTrue(inNLPFile.isOfType(NLPFileTypes.INDEX_XML_FILE)); 
		String inputIndexXmlFile = inNLPFile.getPath();
		String outputIndexXmlFile = outNLPFile.getPath();

		FileInfo fi = new FileInfo(inputIndexXmlFile, CharSetEncoding.UTF8);
		for (DocumentInfo di : fi.getDiList()) {
			for (SentenceInfo si : di.getSiList()) {
				String sentence = si.getText().getText();
				// The stored sentence text is split on whitespace as it is, with no detection or
				// normalization.
				String[] toks = sentence.split("\\s+");
				String[] tags = tagger.tag(toks);

				String[] ctags = chunker.chunk(toks, tags);

				String[] iobTags = nerTagger.tagNamedEntities(toks, tags, ctags);

				if ( NERUtils.hasNamedEntities(iobTags) ) { 
					NERUtils.addNamedEntities2Sentence(si, iobTags);
				}		
				// Existing parse text is kept, and only a null or empty one is rebuilt from the
				// new POS tags.
				if (si.getPt() == null || si.getPt().getText() == null || si.getPt().getText().length() == 0) {
					String pt = NERUtils.toLispNotation(toks, tags);
					si.setPt(new TextInfo(pt, si.getSentIdx()));
				}
			}
		}
		saveOutput(inputIndexXmlFile, outputIndexXmlFile, fi);
	}

	/**
	 * Test run in RESOURCE mode with confidence estimation. It registers a CRF model file under
	 * the name "special", sets that name as the case number, and tags an index XML file in /tmp
	 * into a new file there.
	 */
	static void testIt() throws Exception { 
		String outIndexFile = "/tmp/elsevier_train_resources_ne.xml";
		NLPFile inNLPFile = new NLPFile("/tmp/elsevier_train_resources_test.xml", NLPFileTypes.INDEX_XML_FILE);
		NLPFile outNLPFile = NLPFile.createIndexXmlFile(outIndexFile); // will be overwritten if exists 
		NERConfig config =  new NERConfig(); 
		String resourceCRFModelFile = FileUtils.adjustPath("${home}/ner_nif/run300/training.crf");
		config.addNewModel("special", resourceCRFModelFile, null, null);
		config.setCaseNo("special"); // using the model registered above 
		config.setTagMode(TagMode.RESOURCE);
		config.setEstimateConfidence(true);
		FastNamedEntityRecognizer2 fast = new FastNamedEntityRecognizer2(config);
		fast.setVerbose(true);
		fast.initialize(); 
		fast.handle(inNLPFile, outNLPFile); 
	}

	public static void main(String[] args) throws Exception { 
		testIt(); 
	}
}

/*
 * Tags named entities in plain text or in an existing index XML file and writes the result as
 * index XML. initialize() loads a sentence boundary detector, an OpenNLP POS tagger and chunker
 * from classpath models, and a NIFStreamingNER built from the NERConfig. Each sentence then runs
 * through the same chain: whitespace tokens, POS tags, chunk tags, then IOB entity tags, and any
 * entities found are attached to that sentence's SentenceInfo. Text input is split into sentences
 * and built into a fresh FileInfo with a single document, while index XML input reuses the
 * sentences it already holds. The verbose and chunking flags must be set before initialize(),
 * which copies them into the NER tagger, and every handle method needs initialize() to have run
 * first.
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

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.jdom.Comment;

/**
 * 
 * Optimized implementation for running the NIF based NER task
 *
 */
public class FastNamedEntityRecognizer implements IPipelineable {
	/**
	 * Tag mode and model settings, read in initialize() and handed to the NER tagger.
	 */
	private NERConfig config;
	private boolean verbose = false;
	/**
	 * This field and the tagger fields below are null until initialize() assigns them, and the
	 * handle methods use them directly.
	 */
	NIFStreamingNER nerTagger;
	POSTaggerME tagger;
	ChunkerME chunker;

	SentenceBoundaryDetector sbd;

	/**
	 * Passed to the NER tagger only inside initialize(), so a later change to this field does not
	 * reach the tagger already built.
	 */
	private boolean suppressChunkingUse = false; 

	public FastNamedEntityRecognizer(NERConfig config) { 
		this.config = config; 
	}

	/**
	 * Must run once before any handle call, because it builds every tagger those methods use.
	 */
	public void initialize() throws Exception {

		List<String> crfModelFiles = new ArrayList<String>(2); 
		// Only the last branch, taken for ALL or any mode other than the three named ones, turns
		// on overlapping entities in the conversion manager; the single-model branches leave that
		// static setting as it was.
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
		// The verbose and chunking flags are read here, so setVerbose and setSuppressChunkingUse
		// must be called before initialize() for the NER tagger to see them.
		nerTagger = new NIFStreamingNER(config);
		nerTagger.setVerbose(verbose);
		nerTagger.setSuppressChunkingUse(suppressChunkingUse); 
		nerTagger.initialize(); 

		// Both model streams are closed in finally, so neither stays open when a model constructor
		// throws.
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
		// This local config shadows the NERConfig field for the rest of the method; the field
		// itself is not changed.
		SentenceBoundaryDetector.Config config = new SentenceBoundaryDetector.Config();
		sbd = new SentenceBoundaryDetector(config, 2, CharSetEncoding.UTF8);
	}

	/**
	 * Splits raw text into sentences and returns an unsaved FileInfo holding one document numbered
	 * 1. Sentences are numbered from 1 in detector order, so three sentences get indices 1, 2 and
	 * 3, and each index is used for both the sentence text and its parse text.
	 */
	FileInfo handleWithSBDInMem(String inText) throws Exception { 
		List<String> sentences = sbd.tagSentenceBoundariesStreaming(inText,false);
		FileInfo fi =  new FileInfo("", "", ""); // create empty fileinfo structure 
		DocumentInfo di = new DocumentInfo(1); 
		fi.appendDocument(di); 
		int sentIdx = 1; 
		for (String sentence : sentences) { 
			// The normalized form, not the detector's raw output, is what gets stored as the
			// sentence text, so the stored text matches the tokens that were tagged.
			sentence = NERUtils.toWSDelimTokenSentence(sentence);
			if (verbose) System.out.println("handleWithSBDInMem:: sentence:" + sentence); 
			String[] toks = sentence.split("\\s+");
			if (verbose) System.out.println("handleWithSBDInMem:: starting POS tagging");
			// OpenNLP returns one POS tag per token and the chunker one chunk tag per token, so
			// tags and ctags line up with toks by position.
			String[] tags = tagger.tag(toks);
			if (verbose) System.out.println("handleWithSBDInMem:: starting chunking");
			String[] ctags = chunker.chunk(toks, tags);
			if (verbose) System.out.println("handleWithSBDInMem:: starting NER tagging");
			String[] iobTags = nerTagger.tagNamedEntities(toks, tags, ctags);
			if (verbose) System.out.println("handleWithSBDInMem:: finished NER tagging");
			// The parse text is built from tokens and POS tags only; chunk and IOB tags do not
			// enter it.
			String pt = NERUtils.toLispNotation(toks, tags);

			SentenceInfo si = new SentenceInfo(di.getDocIdx(), sentIdx, 
					new TextInfo(sentence, sentIdx), new TextInfo(pt, sentIdx)); 
			// A sentence with no entity still gets added to the document, so the numbering has no
			// gaps.
			if ( NERUtils.hasNamedEntities(iobTags) ) { 
				NERUtils.addNamedEntities2Sentence(si, iobTags);
			}
			di.addSentenceInfo(si, di.getDocIdx()); 	
			sentIdx++; 
		}
		return fi; 
	}


	/**
	 * The file-based form of handleWithSBDInMem. It loads the whole text in the given encoding,
	 * runs the same per-sentence chain without verbose output, records the input path in the
	 * FileInfo and saves the result to the output path.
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
		// The text file path is passed as the input path, so if the output path is equal to it the
		// text file is copied to .bak before being overwritten.
		saveOutput(inTextFile, outputIndexXmlFile, fi);
	}


	/**
	 * Entry point for callers that hold text in memory; it needs initialize() first and returns
	 * the FileInfo without saving it.
	 */
	public FileInfo handleInMem(String inText) throws Exception { 
		return handleWithSBDInMem(inText);
	}

	/**
	 * Dispatches on input type. Text goes through sentence detection, and index XML has its loaded
	 * sentences tagged and then saved. Any other input type fails the assertion.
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

		// Stored sentences are split on whitespace as they are, with no sentence detection or
		// token normalization, so their tokens must already be separated by whitespace.
		Assertion.assertTrue(inNLPFile.isOfType(NLPFileTypes.INDEX_XML_FILE)); 
		String inputIndexXmlFile = inNLPFile.getPath();
		String outputIndexXmlFile = outNLPFile.getPath();

		FileInfo fi = new FileInfo(inputIndexXmlFile, CharSetEncoding.UTF8);
		for (DocumentInfo di : fi.getDiList()) {
			for (SentenceInfo si : di.getSiList()) {
				String sentence = si.getText().getText();
				String[] toks = sentence.split("\\s+");
				String[] tags = tagger.tag(toks);

				String[] ctags = chunker.chunk(toks, tags);

				String[] iobTags = nerTagger.tagNamedEntities(toks, tags, ctags);

				// Entities are added to the SentenceInfo objects loaded from the file, so the
				// loaded structure is modified and saved rather than rebuilt.
				if ( NERUtils.hasNamedEntities(iobTags) ) { 
					NERUtils.addNamedEntities2Sentence(si, iobTags);
				}		
				// A parse already in the file is kept. Only a missing, null or empty one is filled
				// from the new POS tags, so a sentence whose pt text is "" gets a fresh one.
				if (si.getPt() == null || si.getPt().getText() == null || si.getPt().getText().length() == 0) {
					String pt = NERUtils.toLispNotation(toks, tags);
					si.setPt(new TextInfo(pt, si.getSentIdx()));
				}
			}
		}
		saveOutput(inputIndexXmlFile, outputIndexXmlFile, fi);
	}

	/**
	 * The backup is chosen by string equality of the two paths. With input and output both
	 * "a.xml", the input is first copied to "a.xml.bak", but a relative and an absolute spelling
	 * of the same file skip the backup.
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
	 * Prints help for the given options and exits the JVM with status 1, so it never returns to
	 * its caller.
	 */
	public static void usage(Options options) { 
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp( FastNamedEntityRecognizer.class.getSimpleName(), options );
		System.exit(1); 
	}

	/**
	 * Parses the command line, builds an NERConfig and runs one file through a new recognizer. -i
	 * and -o are required, and a parse error prints its message and ends in usage. Because the
	 * required check happens during parsing, -h given alone also ends in usage through that path.
	 */
	public static void cli(String[] args) throws Exception { 
		Option help = new Option("h", "print this message" ); 
		Option ifOption = Option.builder("i").required(true).hasArg().argName("idx-xml-file|text file").desc("The document as an index XML file").build();
		Option outFileOption = Option.builder("o").required().hasArg().argName("out-idx-xml-file").desc("the full path of the output index file to be written").build();
		Option noChunkingOption = Option.builder("n").hasArg(false).desc("flag if set suppresses chunking info usage").build();
		Option verboseOption = Option.builder("v").hasArg(false).desc("flag for verbose output").optionalArg(true).build();
		Option tagModeOption = Option.builder("t").hasArg().argName("tag-mode").desc("one of a (antibody), r (resource), o (other) or all").build();
		Options opt  = new Options(); 
		opt.addOption(help);
		opt.addOption(ifOption);
		opt.addOption(outFileOption);
		opt.addOption(noChunkingOption);
		opt.addOption(verboseOption); 
		opt.addOption(tagModeOption);
		CommandLineParser cli = new DefaultParser();
		CommandLine line = null;
		try { 
			line = cli.parse(opt, args);
		} catch (Exception  x) { 
			System.err.println(x.getMessage()); 
			usage(opt);
		}
		// line is non-null here only because usage exits whenever parsing fails.
		if (line.hasOption("h")) usage(opt); 
		String inFile = line.getOptionValue("i"); 
		String outIndexFile = line.getOptionValue("o"); 
		boolean suppressChunkingUse = line.hasOption('n');
		boolean verbose = line.hasOption("v");
		NLPFile inNLPFile; 
		// The input type is chosen by suffix alone: "paper.xml" is read as index XML, while
		// "paper.txt" or any other name is read as plain text.
		if (inFile.endsWith(".xml")) {
			inNLPFile = new NLPFile(inFile, NLPFileTypes.INDEX_XML_FILE);
		} else {
			inNLPFile = new NLPFile(inFile, NLPFileTypes.TEXT_FILE);
		}
		NLPFile outNLPFile = NLPFile.createIndexXmlFile(outIndexFile); // will be overwritten if exists 
		NERConfig config =  new NERConfig(); 
		// The case number is fixed here; -t changes only the tag mode.
		config.setCaseNo("case1s");
		if (line.hasOption("t")) { 
			String tagMode = line.getOptionValue("t"); 
			// Any -t value other than a, r or o, including "all" or a typo, selects ALL, as does
			// leaving -t out.
			if (tagMode.equals("a")) { 
				config.setTagMode(TagMode.ANTIBODY);
			} else if (tagMode.equals("r")) { 
				config.setTagMode(TagMode.RESOURCE);
			} else if (tagMode.equals("o")) { 
				config.setTagMode(TagMode.OTHERS);
			} else { 
				config.setTagMode(TagMode.ALL);
			}
		} else { 
			config.setTagMode(TagMode.ALL); // default 
		}
		FastNamedEntityRecognizer fast = new FastNamedEntityRecognizer(config);
		// The flags are set before initialize() because initialize passes them on to the NER
		// tagger.
		fast.setSuppressChunkingUse(suppressChunkingUse);
		fast.setVerbose(verbose);
		fast.initialize(); 
		fast.handle(inNLPFile, outNLPFile); 
	}

	public static void main(String[] args) throws Exception { 
		cli(args); 
	}

	/**
	 * Manual run in ALL mode on a text file in the user's home directory, writing index XML under
	 * /tmp.
	 */
	static void testDriver() throws Exception { 
		String inTextFile = "/var/data/antibody_literature/PMID_22220194.txt";
		String outIndexFile = "/tmp/PMID_22220194.xml";
		String homeDir = System.getProperty("user.home");
		inTextFile = homeDir + "/test_paper.txt";
		outIndexFile = "/tmp/test_paper.xml";
		NLPFile inNLPFile = new NLPFile(inTextFile, NLPFileTypes.TEXT_FILE);
		NLPFile outNLPFile = NLPFile.createIndexXmlFile(outIndexFile); // will be overwritten if exists 
		NERConfig config =  new NERConfig(); 
		config.setCaseNo("case1s");
		config.setTagMode(TagMode.ALL);
		FastNamedEntityRecognizer fast = new FastNamedEntityRecognizer(config);
		fast.initialize(); 
		fast.handle(inNLPFile, outNLPFile);
	}

}

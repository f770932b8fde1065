/*
 * Tags named entities in NLP index XML files with one or two CRF models, chosen by the configured
 * tag mode, and writes the updated index XML. The instance method handle() builds the nested
 * Tagger on first use. It then loads the input, runs every non-empty sentence through each model
 * in list order, backs up the input when the output path is the same string, and saves. Tagger
 * keeps the loaded FileInfo between initialize(String), tagNamedEntities() and
 * saveNEUpdatedIndexFile(), so those three calls must come in that order. cli() turns command-line
 * options into a config and one recognizer, and the static handle() maps a single file or a path
 * list to output paths.
 */
package dorvefen.util.nif.ner;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.NLPFile;
import dorvefen.nlp.common.NLPFileTypes;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.common.services.pipeline.IPipelineable;
import dorvefen.nlp.ner.NonRecursiveNPTagger;
import dorvefen.nlp.tools.IOBIndexXMLConversionManager;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.OutputMultiplexer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.jdom.Comment;

/**
 * A CRF based NER Tagger working on NLP index XML files. Input: a NLP
 * index.xml file. Output: an NLP index.xml file with the tagged NEs. Depending
 * on the config, the antibody, others or resource model is applied, or the
 * antibody and others models together.
 */
public class NIFNamedEntityRecognizer implements IPipelineable {
	/**
	 * Read by initialize() to pick the model files, and passed on to Tagger and to every
	 * NIFCRFNERTagger it creates.
	 */
	private NERConfig config;

	/**
	 * Null until initialize() runs; after that it is reused for every file this instance handles,
	 * so the models load once per recognizer.
	 */
	private Tagger tagger;

	/**
	 * Copied into the Tagger when initialize() builds it, so changing it afterwards does not
	 * affect an existing tagger.
	 */
	private boolean verbose = false;

	/**
	 * Like verbose, it is only read when the Tagger is built, so cli() sets it before calling
	 * initialize().
	 */
	boolean suppressChunkingUse = false;

	/**
	 * Ctor receives the run config.
	 *
	 * @param config The NERConfig containing run settings 
	 */
	public NIFNamedEntityRecognizer(NERConfig config) {
		this.config = config;
	}

	/**
	 * Used to lazily initialize
	 *
	 * @throws Exception
	 */
	public void initialize() throws Exception {
		// Capacity two, because no branch below adds more than two model files.
		List<String> crfModelFiles = new ArrayList<String>(2);
		// Any mode other than ANTIBODY, OTHERS or RESOURCE (ALL in cli()) falls through to the
		// else branch, which loads the antibody model and then the others model.
		if (config.getTagMode() == NERConfig.TagMode.ANTIBODY)
			crfModelFiles.add(config.getAntibodyCRFModelFile());
		else if (config.getTagMode() == NERConfig.TagMode.OTHERS)
			crfModelFiles.add(config.getOthersCRFModelFile());
		else if (config.getTagMode() == NERConfig.TagMode.RESOURCE)
			crfModelFiles.add(config.getResourceCRFModelFile());
		else {
			crfModelFiles.add(config.getAntibodyCRFModelFile());
			crfModelFiles.add(config.getOthersCRFModelFile());
			// Called statically on the conversion manager rather than on this instance, and never
			// reset here, so it stays in effect for later runs in the same process.
			IOBIndexXMLConversionManager.setAllowOverlappingNEs(true);
		}

		// The list order fixed above becomes the order of tagging passes, since Tagger creates one
		// NIFCRFNERTagger per entry in sequence.
		tagger = new Tagger(crfModelFiles, config.isRemoveExistingNEs(), config, suppressChunkingUse, verbose);
	}

	@Override
	public void handle(NLPFile inNLPFile, NLPFile outNLPFile) throws Exception {
		// Both sides must be index XML files; the check runs before any model loading or file
		// access.
		Assertion.assertTrue(inNLPFile.isOfType(NLPFileTypes.INDEX_XML_FILE));
		Assertion.assertTrue(outNLPFile.isOfType(NLPFileTypes.INDEX_XML_FILE));

		String inputIndexXmlFile = inNLPFile.getPath();
		String outputIndexXmlFile = outNLPFile.getPath();

		// Lazy path for callers that did not call initialize() themselves; cli() calls it
		// explicitly after setting the chunking flag.
		if (tagger == null)
			initialize();

		// Replaces any FileInfo left from a previous file, so one Tagger can be reused across many
		// inputs.
		tagger.initialize(inputIndexXmlFile); // load
		tagger.tagNamedEntities();
		// The input is already held in memory, so copying it now still preserves the original
		// before saving. The check compares path strings only: "a.xml" and "./a.xml" are not
		// treated as the same file, and no backup is made.
		if (outputIndexXmlFile.equals(inputIndexXmlFile)) {
			String backupFile = inputIndexXmlFile + ".bak";
			System.out.println("backing up input '" + inputIndexXmlFile + "' before overwriting to " + backupFile);
			FileUtils.copyFile(inputIndexXmlFile, backupFile);
		}
		System.out.println("saving results to file:" + outputIndexXmlFile);
		// Writes the in-memory FileInfo, which now carries the NEs added by every model pass.
		tagger.saveNEUpdatedIndexFile(outputIndexXmlFile);
	}

	/**
	 * An internal implementation worker that works on a specific input. To
	 * tag a NLP file use for the parent class.
	 */
	public static class Tagger {
		/**
		 * One tagger per model file. The order of this list is the order of the passes in
		 * tagNamedEntities().
		 */
		protected List<NIFCRFNERTagger> taggerList = new ArrayList<NIFCRFNERTagger>(5);
		/**
		 * Null until initialize(String) loads a file; tagNamedEntities() and
		 * saveNEUpdatedIndexFile() both depend on it.
		 */
		FileInfo theFI;
		/**
		 * The same multiplexer goes to both the conversion to tokens and the NE update for every
		 * sentence.
		 */
		OutputMultiplexer om;
		NERConfig config;
		boolean verbose = false;
		boolean suppressChunkingUse = false;

		/**
		 * Builds necessary infrastructure.
		 * 
		 * @param crfModelFiles 文件列表
		 * @param removeExistingNEs 是否删除已经存在的命名实体
		 * @param config 命名实体识别配置
		 * @param suppressChunkingUse 抑制分块信息的使用
		 * @param verbose 是否输出详细信息
		 * @throws Exception 异常
		 */
		public Tagger(List<String> crfModelFiles, boolean removeExistingNEs, NERConfig config,
				boolean suppressChunkingUse, boolean verbose) throws Exception {
			om = new OutputMultiplexer();
			this.config = config;
			this.suppressChunkingUse = suppressChunkingUse;
			this.verbose = verbose;

			// set the options
			Map<String, Boolean> optionMap = new HashMap<String, Boolean>(7);
			// One option map is shared by all taggers built in this constructor, so every model
			// gets the same feature settings.
			optionMap.put("doWordClass", true);
			optionMap.put("usePOSTags", true);
			optionMap.put("useNPChunking", true);

			// Only RESOURCE mode gets resource lookup; ANTIBODY, OTHERS and ALL all get antibody
			// lookup.
			if (config.getTagMode() == NERConfig.TagMode.RESOURCE) {
				optionMap.put("useResourceLookup", true);
			} else
				optionMap.put("useAntibodyLookup", true);

			for (String crfModelFile : crfModelFiles) {
				// Each model is loaded with UTF-8, matching the encoding used to read and save the
				// index file.
				NIFCRFNERTagger tagger = new NIFCRFNERTagger(crfModelFile, optionMap, CharSetEncoding.UTF8, config);
				taggerList.add(tagger);
			}
		}

		/**
		 * Initialized the specific input as a idx xml file.
		 *
		 * @param indexXmlFile The index xml file path
		 * @throws Exception If read error occurs
		 */
		public void initialize(String indexXmlFile) throws Exception {
			// Reads the whole index file as UTF-8 into memory; all later tagging edits this
			// object.
			theFI = new FileInfo(indexXmlFile, CharSetEncoding.UTF8);
		}

		/**
		 * The top level call that tags named entities in all non-empty sentences of
		 * the loaded index xml file with each of the taggers.
		 * 
		 * @throws Exception If a bad param is encountered or tagging fails
		 */
		public void tagNamedEntities() throws Exception {
			// The outer loop is over models, so every sentence goes through the first model before
			// the second starts. The second model then converts sentences that the first has
			// already updated.
			for (NIFCRFNERTagger tagger : taggerList)
				for (DocumentInfo di : theFI.getDiList())
					for (SentenceInfo si : di.getSiList()) {
						// Sentences with empty text are skipped and never reach the tagger.
						if (si.getPt().getText().length() > 0) {
							tagNamedEntities(si, tagger);
						}
					}

		}

		/**
		 * Converts to IOB collecting existing NE info to assist / merge with NE tagger
		 * of choice, finally results updated.
		 * 
		 * @param si 句子信息
		 * @param aTagger 命名实体标注器
		 * @throws Exception 异常
		 */
		public void tagNamedEntities(SentenceInfo si, NIFCRFNERTagger aTagger) throws Exception {
			// Used only to identify the sentence in the skip message below.
			String key = GenUtils.prepKey(si);
			// A null result means the sentence could not be tokenized; it is reported on stderr
			// and left unchanged, and the loop continues with the next sentence.
			IOBIndexXMLConversionManager.SentenceTokens st = IOBIndexXMLConversionManager.toSentenceTokens2(si, true,
					om);
			if (st == null) {
				System.err.println("Skipping NE tagging for this sentence! key:" + key);
				System.err.println(GenUtils.formatText(si.getText().getText(), 100));
				return;
			}
			// st is kept, because updateNamedEntities later maps the tagged IOB back onto these
			// same tokens.
			String initialIOB = st.toIOB();
			// Unless suppressed, NP chunk labels taken from the sentence are merged into the IOB
			// before the CRF sees it.
			if (!suppressChunkingUse) {
				NonRecursiveNPTagger nrc = new NonRecursiveNPTagger();
				initialIOB = nrc.applyNPChunk2SentenceInfo(initialIOB, si);
			}
			if (verbose)
				System.out.println("Input: " + GenUtils.formatText(initialIOB, 100));
			// The CRF returns IOB text in the same token order, which the update step below relies
			// on.
			String taggedIOB = aTagger.tagAsIOB(initialIOB);
			if (verbose)
				System.out.println("output:" + GenUtils.formatText(taggedIOB, 100));
			// updating phase
			IOBIndexXMLConversionManager.updateNamedEntities(taggedIOB, st, si, om);
		}

		/**
		 * Saves the updated index xml file including NE tagged info.
		 * 
		 * @param newIndexXmlFile 新索引xml文件
		 * @throws Exception 异常
		 */
		public void saveNEUpdatedIndexFile(String newIndexXmlFile) throws Exception {
			// Stamps the output with a creator comment built from this class's name, and saves it
			// as UTF-8.
			theFI.saveAsXML(newIndexXmlFile,
					new Comment(GenUtils.prepCreatorComment(NIFNamedEntityRecognizer.class.getName())),
					CharSetEncoding.UTF8);
			System.out.println("Saved updated index XML file to :" + FileUtils.adjustPath(newIndexXmlFile));
		}
	}

	/**
	 *
	 * @throws Exception
	 */
	public static void tagAntibody() throws Exception {
		String inputIndexXmlFile = "${home}/ner_nif/elsevier9_idx.xml";
		String outputIndexXmlFile = "${home}/ner_nif/elsevier9_idx_ner_lt.xml";

		inputIndexXmlFile = "/tmp/elsevier10_idx.xml";
		outputIndexXmlFile = "${home}/ner_nif/elsevier10_idx_ner_lt2.xml";

		// The input and output paths come from the fixed strings above; the recognizer uses a
		// default NERConfig, so the tag mode is NERConfig's default.
		NLPFile inNLPFile = NLPFile.createIndexXmlFile(inputIndexXmlFile);
		NLPFile outNLPFile = NLPFile.createIndexXmlFile(outputIndexXmlFile);

		NIFNamedEntityRecognizer ner = new NIFNamedEntityRecognizer(new NERConfig());
		ner.handle(inNLPFile, outNLPFile);
	}

	/**
	 *
	 * @throws Exception
	 */
	public static void tagOthers() throws Exception {
		String inputIndexXmlFile = "${home}/ner_nif/elsevier9_idx.xml";
		String outputIndexXmlFile = "${home}/ner_nif/elsevier9_idx_ner_lt_others.xml";

		inputIndexXmlFile = "/tmp/elsevier10_idx.xml";
		outputIndexXmlFile = "${home}/ner_nif/elsevier10_idx_ner_lt_others.xml";

		NLPFile inNLPFile = NLPFile.createIndexXmlFile(inputIndexXmlFile);
		NLPFile outNLPFile = NLPFile.createIndexXmlFile(outputIndexXmlFile);

		NERConfig config = new NERConfig();
		// Apart from the output path, only this flag differs from tagAntibody(); the tag mode
		// still comes from NERConfig's default.
		config.setRemoveExistingNEs(false);

		NIFNamedEntityRecognizer ner = new NIFNamedEntityRecognizer(config);
		ner.handle(inNLPFile, outNLPFile);
	}

	/**
	 *
	 * @throws Exception
	 */
	public static void tagAntibodyPaper() throws Exception {
		String inputIndexXmlFile = "${home}/ner_nif/papers/pbio.1001461.xml";
		String outputIndexXmlFile = "${home}/ner_nif/papers/pbio.1001461.ner_lt.xml";

		NLPFile inNLPFile = NLPFile.createIndexXmlFile(inputIndexXmlFile);
		NLPFile outNLPFile = NLPFile.createIndexXmlFile(outputIndexXmlFile);

		NIFNamedEntityRecognizer ner = new NIFNamedEntityRecognizer(new NERConfig());
		ner.handle(inNLPFile, outNLPFile);
	}

	/**
	 *
	 * @throws Exception
	 */
	public static void tagOthersPaper() throws Exception {
		String inputIndexXmlFile = "${home}/ner_nif/papers/pbio.1001461.xml";
		String outputIndexXmlFile = "${home}/ner_nif/papers/pbio.1001461.ner_lt_others.xml";

		NLPFile inNLPFile = NLPFile.createIndexXmlFile(inputIndexXmlFile);
		NLPFile outNLPFile = NLPFile.createIndexXmlFile(outputIndexXmlFile);

		NERConfig config = new NERConfig();
		config.setRemoveExistingNEs(false);
		NIFNamedEntityRecognizer ner = new NIFNamedEntityRecognizer(config);
		ner.handle(inNLPFile, outNLPFile);
	}

	/**
	 * Handles the paper.
	 * 
	 * @param paperName paperName
	 * @throws Exception 异常
	 */
	public static void tagOthersPaper(String paperName) throws Exception {
		// Both paths come from the paper name: "pbio.1001461" reads ".../pbio.1001461.xml" and
		// writes ".../pbio.1001461.ner_lt_other.xml".
		String inputIndexXmlFile = "${home}/ner_nif/papers/" + paperName + ".xml";
		String outputIndexXmlFile = "${home}/ner_nif/papers/" + paperName + ".ner_lt_other.xml";

		NLPFile inNLPFile = NLPFile.createIndexXmlFile(inputIndexXmlFile);
		NLPFile outNLPFile = NLPFile.createIndexXmlFile(outputIndexXmlFile);

		NERConfig config = new NERConfig();
		config.setRemoveExistingNEs(false);
		NIFNamedEntityRecognizer ner = new NIFNamedEntityRecognizer(config);
		ner.handle(inNLPFile, outNLPFile);
	}

	/**
	 * Handles the paper.
	 * 
	 * @param paperName 论文名
	 * @throws Exception 异常
	 */
	public static void tagAntibodyPaper(String paperName) throws Exception {
		String inputIndexXmlFile = "${home}/ner_nif/papers/" + paperName + ".xml";
		String outputIndexXmlFile = "${home}/ner_nif/papers/" + paperName + ".ner_lt.xml";

		NLPFile inNLPFile = NLPFile.createIndexXmlFile(inputIndexXmlFile);
		NLPFile outNLPFile = NLPFile.createIndexXmlFile(outputIndexXmlFile);

		NIFNamedEntityRecognizer ner = new NIFNamedEntityRecognizer(new NERConfig());
		ner.handle(inNLPFile, outNLPFile);
	}

	/**
	 *
	 * @throws Exception
	 */
	public static void tagAntibodyInAllPapers() throws Exception {
		// The papers run one after another, and each call builds a new recognizer, so the models
		// are reloaded for every paper.
		String[] papers = { "pbio.1001461", "pbio.1001455", "pbio.1001449", "pbio.1001440" };
		for (String paperName : papers)
			tagAntibodyPaper(paperName);
	}

	/**
	 *
	 * @throws Exception
	 */
	public static void tagOthersInAllPapers() throws Exception {
		String[] papers = { "pbio.1001461", "pbio.1001455", "pbio.1001449", "pbio.1001440" };
		for (String paperName : papers)
			tagOthersPaper(paperName);
	}

	/**
	 * Provides a help when this task is run from the CLI.
	 * 
	 * @param options 给出参数文档
	 */
	public static void usage(Options options) {
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp("NIFNamedEntityRecognizer", options);
		// Exits with status 1 in every case, including an explicit -h request.
		System.exit(1);
	}

	/**
	 * 处理单个输入文件或文件列表
	 * 
	 * @param ner 命名体识别器
	 * @param inIdxXmlFile 输入idx.xml文件
	 * @param outDir 输出文件夹
	 * @param pathList idx路径文件列表 
	 * @param outFile 输出索引文件
	 * @throws Exception 异常
	 */
	public static void handle(NIFNamedEntityRecognizer ner, String inIdxXmlFile, String outDir, List<String> pathList,
			String outFile) throws Exception {
		// A single input file takes precedence: if a path list is also given, it is ignored.
		if (inIdxXmlFile != null) {
			String outputIndexXmlFile = inIdxXmlFile;
			// replaceFirst takes a regex and rewrites the first ".xml" anywhere in the path.
			// "/d/a.xml.dir/b.xml" becomes "/d/a_ner_lt.xml.dir/b.xml". A path without ".xml"
			// stays unchanged, so the output equals the input and the instance handle() backs the
			// input up before overwriting it.
			outputIndexXmlFile = outputIndexXmlFile.replaceFirst("\\.xml", "_ner_lt.xml");
			// With an output directory, only the rewritten file name is kept and placed under that
			// directory.
			if (outDir != null) {
				File inFile = new File(inIdxXmlFile);
				String basename = inFile.getName().replaceFirst("\\.xml", "_ner_lt.xml");
				File f = new File(new File(outDir), basename);
				outputIndexXmlFile = f.getAbsolutePath();
			}
			NLPFile inNLPFile = NLPFile.createIndexXmlFile(inIdxXmlFile);
			NLPFile outNLPFile = null;
			// An explicit output file overrides both derived paths above.
			if (outFile != null)
				outNLPFile = NLPFile.createIndexXmlFile(outFile);
			else
				outNLPFile = NLPFile.createIndexXmlFile(outputIndexXmlFile);
			ner.handle(inNLPFile, outNLPFile);
		} else if (pathList != null) {
			File outDirRoot = null;
			if (outDir != null)
				outDirRoot = new File(outDir);
			// Each entry is mapped and tagged in turn with the same recognizer. Entries that are
			// not existing regular files are reported and skipped.
			for (String inXmlFile : pathList) {
				File inFile = new File(inXmlFile);
				String outputIndexXmlFile = null;
				// isFile() is false for missing paths and for directories, so both are skipped.
				if (inFile.isFile()) {
					if (outDir != null) {
						String basename = inFile.getName().replaceFirst("\\.xml", "_ner_lt.xml");
						File f = new File(outDirRoot, basename);
						outputIndexXmlFile = f.getAbsolutePath();
					} else {
						outputIndexXmlFile = inXmlFile;
						outputIndexXmlFile = outputIndexXmlFile.replaceFirst("\\.xml", "_ner_lt.xml");
					}
					NLPFile inNLPFile = NLPFile.createIndexXmlFile(inXmlFile);
					NLPFile outNLPFile = NLPFile.createIndexXmlFile(outputIndexXmlFile);
					ner.handle(inNLPFile, outNLPFile);
				} else
					System.out.println("Skipping the missing " + inXmlFile);
			}
		}
	}

	/**
	 * CLI
	 * 
	 * @param args 参数列表
	 * @throws Exception 异常
	 */
	public static void cli(String[] args) throws Exception {
		Option help = new Option("h", "print this message");
		Option ifOption = Option.builder("i").hasArg().argName("idx-xml-file").desc("The document as an index XML file")
				.build();
		Option modeOption = Option.builder("m").hasArg().argName("tagging-mode")
				.desc("Tagging mode one of antibody, others, resource, antibody_full or all").build();
		Option caseNoOption = Option.builder("c").hasArg().argName("caseNo")
				.desc("key for the model to be used such as 'case1'").build();
		Option fileListOption = Option.builder("l").hasArg().argName("input-file-list")
				.desc("The path to a file containing a list of idx xml files as input").build();
		Option outDirOption = Option.builder("o").hasArg().argName("output-dir")
				.desc("Output directory where tagged idx files will be written").build();
		Option outFileOption = Option.builder("s").hasArg().argName("output-file")
				.desc("the full path of the output index file to be written").build();
		Option noChunkingOption = Option.builder("n").hasArg(false).desc("flag if set suppresses chunking info usage")
				.build();

		ifOption.setRequired(false);
		// Because -m is required, parsing fails without it and goes to usage().
		modeOption.setRequired(true);
		outFileOption.setRequired(false);

		Options options = new Options();
		options.addOption(help);
		options.addOption(ifOption);
		options.addOption(modeOption);
		options.addOption(caseNoOption);
		options.addOption(fileListOption);
		options.addOption(outDirOption);
		options.addOption(outFileOption);
		options.addOption(noChunkingOption);

		CommandLineParser cli = new DefaultParser();
		CommandLine line = null;

		// usage() exits the process, so line is non-null after this block.
		try {
			line = cli.parse(options, args);
		} catch (Exception x) {
			System.err.println(x.getMessage());
			usage(options);
		}

		if (line.hasOption("h"))
			usage(options);

		// At least one input source is needed: -i for a single file or -l for a list.
		if (!line.hasOption("i") && !line.hasOption("l"))
			usage(options);

		String outDir = null;
		String inIdxXmlFile = null;
		List<String> pathList = null;
		String outFile = null;

		if (line.hasOption("i"))
			inIdxXmlFile = line.getOptionValue("i");
		if (line.hasOption("l")) {
			String pathFile = line.getOptionValue("l");
			// The identity factory turns each entry read from the list file into one input path.
			pathList = GenUtils.loadList(pathFile, CharSetEncoding.UTF8, new GenUtils.IObjectFactory<String>() {
				@Override
				public String create(String objAsString) {
					return objAsString;
				}
			});
		}

		if (line.hasOption("o")) {
			outDir = line.getOptionValue("o");
			// The output directory must already exist; it is never created here.
			if (!(new File(outDir)).isDirectory()) {
				System.err.println("Not a valid output directory:" + outDir);
				System.exit(1);
			}
		}

		if (line.hasOption("s"))
			outFile = line.getOptionValue("s");

		// A plain flag with no value; its presence alone turns chunk use off.
		boolean suppressChunkingUse = line.hasOption('n');

		// This is rejected whenever both options are present, even if -i is also given and the
		// list would otherwise be ignored.
		if (pathList != null && outFile != null) {
			System.err.println("options -l and -s cannot be specified together!");
			System.exit(1);
		}

		String tagMode = line.getOptionValue("m");

		// Falls back to "case1" when -c is absent; the value reaches the model choice only through
		// config.
		String caseNo = "case1";
		if (line.hasOption('c'))
			caseNo = line.getOptionValue('c');
		System.out.println("caseNo:" + caseNo);

		NERConfig config = new NERConfig();
		config.setCaseNo(caseNo);

		// Only the four exact strings below are matched. Any other value, including antibody_full,
		// matches no branch, so nothing is tagged and the method returns normally.
		if (tagMode.equals("antibody")) {
			config.setTagMode(NERConfig.TagMode.ANTIBODY);
			NIFNamedEntityRecognizer ner = new NIFNamedEntityRecognizer(config);
			// The flag must be set before initialize(), because initialize() copies it into the
			// Tagger.
			ner.setSuppressChunkingUse(suppressChunkingUse);
			ner.initialize();
			handle(ner, inIdxXmlFile, outDir, pathList, outFile);
		} else if (tagMode.equals("others")) {
			config.setTagMode(NERConfig.TagMode.OTHERS);
			NIFNamedEntityRecognizer ner = new NIFNamedEntityRecognizer(config);
			ner.setSuppressChunkingUse(suppressChunkingUse);
			ner.initialize();
			handle(ner, inIdxXmlFile, outDir, pathList, outFile);
		} else if (tagMode.equals("resource")) {
			config.setTagMode(NERConfig.TagMode.RESOURCE);
			NIFNamedEntityRecognizer ner = new NIFNamedEntityRecognizer(config);
			ner.setSuppressChunkingUse(suppressChunkingUse);
			ner.initialize();
			handle(ner, inIdxXmlFile, outDir, pathList, outFile);
		} else if (tagMode.equals("all")) {
			// ALL takes the else branch in initialize(): both models, with overlapping NEs
			// allowed.
			config.setTagMode(NERConfig.TagMode.ALL);
			NIFNamedEntityRecognizer ner = new NIFNamedEntityRecognizer(config);
			ner.setSuppressChunkingUse(suppressChunkingUse);
			ner.initialize();
			handle(ner, inIdxXmlFile, outDir, pathList, outFile);
		}
	}

	/**
	 * 是否输出详细信息
	 * 
	 * @return 详细输出标志
	 */
	public boolean isVerbose() {
		return verbose;
	}

	/**
	 * 设置详细输出标志
	 * 
	 * @param verbose 详细输出标志
	 */
	public void setVerbose(boolean verbose) {
		// Has effect only if called before initialize(), because the Tagger keeps its own copy.
		this.verbose = verbose;
	}

	/**
	 * 是否抑制使用分块信息
	 * 
	 * @return 是否抑制使用分块信息
	 */
	public boolean isSuppressChunkingUse() {
		return suppressChunkingUse;
	}

	/**
	 * 设置是否抑制使用分块信息
	 * 
	 * @param suppressChunkingUse 设置是否抑制使用分块信息
	 */
	public void setSuppressChunkingUse(boolean suppressChunkingUse) {
		// Has effect only if called before initialize(), because the Tagger keeps its own copy.
		this.suppressChunkingUse = suppressChunkingUse;
	}

	/**
	 * 以CLI模式运行命名实体识别
	 * 
	 * @param args 参数列表
	 * @throws Exception 异常
	 */
	public static void main(String[] args) throws Exception {
		// All parsing, validation and process exits on bad input happen inside cli().
		cli(args);
	}
}

package dorvefen.util.cinergi.ner;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.ner.NERClassificationResultManager;
import dorvefen.nlp.ner.NonRecursiveNPTagger;
import dorvefen.nlp.ner.ui.NERIOBWithPOSManager;
import dorvefen.nlp.tools.NERHelper;
import dorvefen.util.FileUtils;
import dorvefen.util.LogMultiplexer;
import dorvefen.util.NumberUtils;
import dorvefen.util.nif.ner.NIFCRFNERTagger;
import dorvefen.util.nif.ner.ui.NIFProcessPipeline;

import edu.umass.cs.mallet.base.fst.CRF4;
import edu.umass.cs.mallet.base.pipe.Pipe;
import edu.umass.cs.mallet.base.pipe.SerialPipes;
import edu.umass.cs.mallet.base.pipe.TokenSequence2FeatureVectorSequence;
import edu.umass.cs.mallet.base.pipe.iterator.LineGroupIterator;
import edu.umass.cs.mallet.base.pipe.tsf.OffsetConjunctions;
import edu.umass.cs.mallet.base.pipe.tsf.RegexMatches;
import edu.umass.cs.mallet.base.pipe.tsf.TokenTextCharPrefix;
import edu.umass.cs.mallet.base.pipe.tsf.TokenTextCharSuffix;
import edu.umass.cs.mallet.base.types.InstanceList;

import java.io.BufferedReader;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The cinergi copy of NIFProcessPipeline: the same steps in the same order (fix tokenizer bugs,
 * IOB with POS tags from the index file, NP chunk info, CRF training, CRF tagging, HTML report),
 * with the keyword CRF whose first pipe is the cinergi Input2TokenSequence (keyword lookup
 * features). The option map must hold the six step keys, the crf param map the split and file
 * keys of NIFProcessPipeline.
 */
public class CinergiProcessPipeline extends NIFProcessPipeline {
	static final LogMultiplexer _lm = LogMultiplexer.getLogger("CinergiProcessPipeline");

	public CinergiProcessPipeline(Map<String, String> paramMap, Map<String, Boolean> optionMap,
			Map<String, String> crfParamMap, Map<String, Boolean> crfOptionMap, CharSetEncoding csEncoding) {
		super(paramMap, optionMap, crfParamMap, crfOptionMap, null, csEncoding, TAGGER1);
	}

	@Override
	public void doProcessing() throws Exception {
		if (optionMap.get("fixTokenizerBugs")) {
			NERIOBWithPOSManager.fixSomeTokenizerBugs(paramMap.get("iobFile"), csEncoding);
		}
		if (optionMap.get("prepIOBWithPOSTag")) {
			String textFile = paramMap.get("iobFile").replaceAll("\\.iob$", ".txt");
			NERHelper.prepIOBWithPOSTagFromIndexFile(paramMap.get("indexXmlFile"), paramMap.get("iobFile"),
					textFile, paramMap.get("iobPOSFile"), optionMap.get("stripIOBTags"), true, csEncoding);
		}
		if (optionMap.get("addNPCInfo2IOBPOSFile")) {
			NonRecursiveNPTagger nrnpTagger = new NonRecursiveNPTagger(paramMap.get("indexXmlFile"),
					paramMap.get("iobPOSFile"));
			nrnpTagger.applyNPChunk(paramMap.get("iobPosNPCFile"), csEncoding);
		}
		if (optionMap.get("trainCRFNER")) {
			split();
			train(crfParamMap.get("crfTrainFile"), crfParamMap.get("modelFile"));
		}
		if (optionMap.get("tagWithCRFNER")) {
			split();
			String text = FileUtils.loadAsString(crfParamMap.get("crfPlainTestFile"), csEncoding);
			// the model's pipe keeps the options it was trained with
			NIFCRFNERTagger tagger = new NIFCRFNERTagger(crfParamMap.get("modelFile"), null, csEncoding, null);
			tagger.saveAsIOB(tagger.tagAsIOB(text), new File(crfParamMap.get("crfTaggedTestFile")));
		}
		if (optionMap.get("prepNERTagResults")) {
			NERClassificationResultManager man = null;
			try {
				man = new NERClassificationResultManager(crfParamMap.get("goldTestFile"),
						crfParamMap.get("crfTaggedTestFile"), csEncoding);
				man.prepHTMLReport(crfParamMap.get("nerResultsHtmlFile"));
				System.out.println("prepared HTML report file:" + crfParamMap.get("nerResultsHtmlFile"));
			} finally {
				if (man != null) man.shutdown();
			}
		}
	}

	protected void split() throws Exception {
		int splitLoc = NumberUtils.getInt(crfParamMap.get("splitLoc").trim());
		doSplitting(crfParamMap.get("iobPOSNPCFile"), crfParamMap.get("crfTrainFile"),
				crfParamMap.get("crfPlainTestFile"), crfParamMap.get("crfTaggedTestFile"),
				crfParamMap.get("goldTestFile"), splitLoc);
	}

	/** trains the keyword CRF on an IOB file (one sentence a line) and serializes it to modelFile */
	protected void train(String trainIOBFile, String modelFile) throws Exception {
		List<Pipe> pipes = new ArrayList<Pipe>();
		pipes.add(new Input2TokenSequence(crfOptionMap, null));
		pipes.add(new RegexMatches("INITCAPS", Pattern.compile("[A-Z].*")));
		pipes.add(new RegexMatches("INITCAPSALPHA", Pattern.compile("[A-Z][a-z].*")));
		pipes.add(new RegexMatches("ALLCAPS", Pattern.compile("[A-Z]+")));
		pipes.add(new RegexMatches("MIXCAPS", Pattern.compile("[A-Za-z]+")));
		pipes.add(new RegexMatches("HASDIGIT", Pattern.compile(".*[0-9].*")));
		pipes.add(new RegexMatches("NATURALNUMBER", Pattern.compile("[0-9]+")));
		pipes.add(new RegexMatches("REALNUMBER", Pattern.compile("[-0-9]*\\.[0-9]+")));
		pipes.add(new RegexMatches("HASDASH", Pattern.compile(".+-.+")));
		pipes.add(new TokenTextCharPrefix("PREFIX", 2));
		pipes.add(new TokenTextCharPrefix("PREFIX", 3));
		pipes.add(new TokenTextCharSuffix("SUFFIX", 2));
		pipes.add(new TokenTextCharSuffix("SUFFIX", 3));
		pipes.add(new OffsetConjunctions(new int[][] { { -1 }, { 1 } }));
		pipes.add(new RegexMatches("PUNCTUATION", Pattern.compile("[,.;:?!]")));
		pipes.add(new TokenSequence2FeatureVectorSequence(true, true));
		Pipe pipe = new SerialPipes(pipes.toArray(new Pipe[pipes.size()]));
		CRF4 crf = new CRF4(pipe, (Pipe) null);
		BufferedReader in = null;
		try {
			InstanceList instanceList = new InstanceList(pipe);
			in = FileUtils.getBufferedReader(FileUtils.adjustPath(trainIOBFile), csEncoding);
			instanceList.add(new LineGroupIterator(in, Pattern.compile("^.*$"), false));
			_lm.info("Training instance #:" + instanceList.size());
			crf.addStatesForLabelsConnectedAsIn(instanceList);
			crf.train(instanceList, null, null, null, 99999, 10, new double[] { 0.2, 0.5, 0.8 });
			modelFile = FileUtils.adjustPath(modelFile);
			crf.write(new File(modelFile));
			_lm.info("serialized CRF model to file:" + modelFile);
		} finally {
			FileUtils.close(in);
		}
	}
}

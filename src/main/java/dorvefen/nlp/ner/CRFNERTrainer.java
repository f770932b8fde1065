package dorvefen.nlp.ner;

import dorvefen.util.FileUtils;
import dorvefen.util.LogMultiplexer;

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
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Trains a CRF named entity tagger from an IOB file (one sentence a line, tokens
 * <code>word|IOB-tag[:{POS[,NPC]}]</code>) and serializes it, with its feature pipe, to the
 * model file. The option map selects the features of the Input2TokenSequence pipe; the taggers
 * must be given the same options and helpers.
 */
public class CRFNERTrainer {
	protected String trainIOBFile;
	protected String crfSerFile;
	protected Map<String, Boolean> optionMap;
	protected UMLSSTHelper stHelper;
	protected WordClusterHelper wcHelper;

	static final LogMultiplexer _lm = LogMultiplexer.getLogger("CRFNERTrainer");

	public CRFNERTrainer(String trainIOBFile, String crfSerFile, Map<String, Boolean> optionMap,
			UMLSSTHelper stHelper, WordClusterHelper wcHelper) {
		this.trainIOBFile = FileUtils.adjustPath(trainIOBFile);
		this.crfSerFile = FileUtils.adjustPath(crfSerFile);
		this.optionMap = optionMap;
		this.stHelper = stHelper;
		this.wcHelper = wcHelper;
	}

	public void train() throws IOException {
		BufferedReader in = null;
		List<Pipe> pipes = new ArrayList<Pipe>(22);
		// first pipe: CRFNERTagger sets options and helpers on it after loading the model
		pipes.add(new Input2TokenSequence(optionMap, stHelper, wcHelper));
		pipes.add(new RegexMatches("INITCAPS", Pattern.compile("[A-Z].*")));
		pipes.add(new RegexMatches("INITCAPSALPHA", Pattern.compile("[A-Z][a-z].*")));
		pipes.add(new RegexMatches("ALLCAPS", Pattern.compile("[A-Z]+")));
		pipes.add(new RegexMatches("MIXCAPS", Pattern.compile("[A-Za-z]+")));
		pipes.add(new RegexMatches("HASDIGIT", Pattern.compile(".*[0-9].*")));
		pipes.add(new RegexMatches("NATURALNUMBER", Pattern.compile("[0-9]+")));
		pipes.add(new RegexMatches("REALNUMBER", Pattern.compile("[-0-9]*\\.[0-9]+")));
		pipes.add(new RegexMatches("HASDASH", Pattern.compile(".+-.+")));
		pipes.add(new RegexMatches("INITDASH", Pattern.compile("-.*")));
		pipes.add(new RegexMatches("ENDASH", Pattern.compile(".*-")));
		pipes.add(new RegexMatches("SURROUNDPAREN", Pattern.compile("\\(.+\\)")));
		pipes.add(new RegexMatches("HASPERCENT", Pattern.compile(".*%.*")));
		pipes.add(new TokenTextCharPrefix("PREFIX", 2));
		pipes.add(new TokenTextCharPrefix("PREFIX", 3));
		pipes.add(new TokenTextCharPrefix("PREFIX", 4));
		pipes.add(new TokenTextCharSuffix("SUFFIX", 2));
		pipes.add(new TokenTextCharSuffix("SUFFIX", 3));
		pipes.add(new TokenTextCharSuffix("SUFFIX", 4));
		pipes.add(new OffsetConjunctions(new int[][] { { -1 }, { 1 } }));
		pipes.add(new RegexMatches("PUNCTUATION", Pattern.compile("[,.;:?!-+]")));
		pipes.add(new TokenSequence2FeatureVectorSequence(true, true));

		try {
			Pipe[] pipeChain = new Pipe[pipes.size()];
			pipeChain = pipes.toArray(pipeChain);
			Pipe pipe = new SerialPipes(pipeChain);
			CRF4 crf = new CRF4(pipe, (Pipe) null);

			InstanceList instanceList = new InstanceList(pipe);
			in = FileUtils.newLatin1CharSetReader(trainIOBFile);
			// one instance per line
			instanceList.add(new LineGroupIterator(in, Pattern.compile("^.*$"), false));
			_lm.info("Training instance #:" + instanceList.size());
			_lm.info("Feature #:" + pipe.getDataAlphabet().size());
			long start = System.currentTimeMillis();
			crf.addStatesForLabelsConnectedAsIn(instanceList);
			crf.train(instanceList, null, null, null, 99999, 10, new double[] { 0.2, 0.5, 0.8 });
			_lm.info("training finished. Execution time (in msecs) :"
					+ (System.currentTimeMillis() - start));

			crf.write(new File(crfSerFile));
			_lm.info("serialized CRF model to file:" + crfSerFile);
		} finally {
			FileUtils.close(in);
		}
	}
}

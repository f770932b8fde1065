/*
 * Trains a first-order CRF named-entity tagger with MALLET and writes the trained model to a file
 * using Java serialization. The constructor only stores the training file path, model path, option
 * map and encoding. train() builds a serial pipe that turns tokens into features (word-shape
 * regexes, 2 to 4 character prefixes and suffixes, and conjunctions with neighbouring tokens),
 * reads the training file through it, and fits the CRF by label likelihood.
 */
package dorvefen.util.nif.ner;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.util.FileUtils;
import dorvefen.util.LogMultiplexer;

import cc.mallet.fst.CRF;
import cc.mallet.fst.CRFTrainerByLabelLikelihood;
import cc.mallet.pipe.Pipe;
import cc.mallet.pipe.SerialPipes;
import cc.mallet.pipe.TokenSequence2FeatureVectorSequence;
import cc.mallet.pipe.tsf.OffsetConjunctions;
import cc.mallet.pipe.tsf.RegexMatches;
import cc.mallet.pipe.tsf.TokenTextCharPrefix;
import cc.mallet.pipe.tsf.TokenTextCharSuffix;
import cc.mallet.types.InstanceList;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class NIFCRFNERTrainer2 {
	protected String trainIOBFile;
	protected String crfSerFile;
	/**
	 * A null map makes isOptSelected treat every option as selected; the map is also handed to the
	 * first pipe.
	 */
	protected Map<String,Boolean> optionMap;
	protected CharSetEncoding csEncoding;

	static final LogMultiplexer _lm = LogMultiplexer.getLogger("CRFNERTrainer2");

	public NIFCRFNERTrainer2(String trainIOBFile, String crfSerFile,
			Map<String, Boolean> optionMap,
			CharSetEncoding csEncoding) {
		this.trainIOBFile = trainIOBFile;
		this.crfSerFile = crfSerFile;
		this.optionMap = optionMap;
		this.csEncoding= csEncoding;
	}

	public void train() throws IOException {

		BufferedReader in = null;

		List<Pipe> pipes = new ArrayList<Pipe>(20);
		// This pipe must come first, because the token feature pipes after it work on the token
		// sequence it produces.
		pipes.add(new Input2TokenSequence2(optionMap,null)); 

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
		// Copies each token's features from the previous and next token under offset-marked names,
		// so only the features added above it are copied; PUNCTUATION, added below, stays local.
		pipes.add(new OffsetConjunctions(new int[][]{{-1}, {1}}));
		pipes.add(new RegexMatches("PUNCTUATION", Pattern.compile("[,.;:?!-+]")));
		// This step must stay last: it turns token features into feature vectors and fills the
		// data alphabet.
		pipes.add(new TokenSequence2FeatureVectorSequence(true, true));


		try {
			int[] orders = { 1 };
			String defaultLabel = "O";

			Pattern forbiddenPattern = null;
			Pattern allowedPattern = null;
			

			// False limits transitions to label pairs seen in training instead of all pairs.
			boolean connected = false;
			double gaussianPriorVariance = 10.0;
			int iterations = 500;


			Pipe[] pipeChain = new Pipe[pipes.size()];
			pipeChain = pipes.toArray(pipeChain);

			Pipe pipe = new SerialPipes(pipeChain);

			CRF crf;
			crf = new CRF(pipe, null);

			InstanceList instanceList = new InstanceList(pipe);

			in = FileUtils.getBufferedReader(trainIOBFile, csEncoding);
			LineIterator lineIterator = new LineIterator (in, false); 
			instanceList.addThruPipe(lineIterator);

			_lm.info("Training instance #:"+instanceList.size());
			// Read after addThruPipe, because the alphabet grows while instances pass through the
			// pipe.
			_lm.info("Feature #:"+pipe.getDataAlphabet().size());
			long start = System.currentTimeMillis();

			// Builds one state per label from the training label sequences and returns the name of
			// the start state.
			String startName =
					crf.addOrderNStates(instanceList, orders, null,
							defaultLabel, forbiddenPattern, allowedPattern, connected);

			// only the start state may begin a sequence
			for (int i = 0; i < crf.numStates(); i++)
				crf.getState(i).setInitialWeight(Double.NEGATIVE_INFINITY);
			// Weights are in log space, so every state except the start state gets minus infinity
			// and the start state gets zero, which makes every path begin there.
			crf.getState(startName).setInitialWeight(0.0);

			CRFTrainerByLabelLikelihood crft = new CRFTrainerByLabelLikelihood(crf);
			crft.setGaussianPriorVariance (gaussianPriorVariance);
			crft.setUseSparseWeights(true);
			crft.setUseSomeUnsupportedTrick(false);

			// Runs at most 500 single iterations and stops early once the trainer reports
			// convergence.
			for (int i = 1; i <= iterations; i++) {
				boolean converged = crft.train(instanceList, 1);
				if(converged)
					break;
			}

			_lm.info("training finished. Execution time (in msecs) :"
					+(System.currentTimeMillis()-start));
			// The CRF keeps a reference to its pipe, so the file holds the feature extraction
			// together with the weights.
			ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(crfSerFile));
			os.writeObject(crf);
			os.close();
			_lm.info("serialized CRF model to file:"+crfSerFile);
		}finally {
			// Runs on both success and failure, so the training reader is always released.
			FileUtils.close(in);	
		}
			
	}

	/**
	 * Only an explicit false disables an option; for example, with {"X"=false}, "X" gives false
	 * and an absent "Y" gives true.
	 */
	protected boolean isOptSelected(String optionName) {
		if(optionMap == null)
			return true;

		Boolean value = optionMap.get(optionName);
		return value == null || value ? true : false;
	}
	
	
	
}

/*
 * Trains a Mallet CRF4 named-entity model from an IOB training file and serializes it for the
 * taggers to load. train assembles a serial pipe: the stage from createInputPipe, regex shape
 * features, two- to four-character prefix and suffix features, conjunctions with neighbouring
 * tokens, a punctuation feature, and conversion to feature vectors. It then reads the file one
 * line per instance, builds states from the label transitions it sees, trains, and writes the
 * model to crfSerFile. isOptSelected reads the option map, treating a missing map or key as
 * selected.
 */
package dorvefen.util.nif.ner;

import dorvefen.nlp.common.CharSetEncoding;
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

public class NIFCRFNERTrainer {

	protected String trainIOBFile;

	protected String crfSerFile;

	protected Map<String,Boolean> optionMap;

	protected CharSetEncoding csEncoding;

	static final LogMultiplexer _lm = LogMultiplexer.getLogger("CRFNERTrainer");

	public NIFCRFNERTrainer(String trainIOBFile, String crfSerFile, Map<String,Boolean> optionMap, CharSetEncoding csEncoding) {
		this.trainIOBFile = FileUtils.adjustPath(trainIOBFile);
		this.crfSerFile = FileUtils.adjustPath(crfSerFile);    	
		this.optionMap = optionMap;

		this.csEncoding = csEncoding;
	}

	public void train() throws IOException {
		Pipe pipe = null;        
		CRF4 crf = null;

		BufferedReader in = null;
		List<Pipe> pipes = new ArrayList<>();
		pipes.add(createInputPipe());
		// RegexMatches adds the named feature when a token's whole text matches, so "Paris" gets
		// INITCAPS, INITCAPSALPHA and MIXCAPS, and "42" gets HASDIGIT and NATURALNUMBER.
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
		// Prefixes and suffixes of 2, 3 and 4 characters are each added as separate features.
		pipes.add(new TokenTextCharPrefix("PREFIX", 2));
		pipes.add(new TokenTextCharPrefix("PREFIX", 3));
		pipes.add(new TokenTextCharPrefix("PREFIX", 4));
		pipes.add(new TokenTextCharSuffix("SUFFIX", 2));
		pipes.add(new TokenTextCharSuffix("SUFFIX", 3));
		pipes.add(new TokenTextCharSuffix("SUFFIX", 4));
		// Copies each token's current features from the previous and next token, offsets -1 and
		// +1; pipes added after this one, such as PUNCTUATION, are not conjoined, so moving a pipe
		// across it changes the feature set.
		pipes.add(new OffsetConjunctions(new int[][] {{-1},{1}}));
		pipes.add(new RegexMatches("PUNCTUATION", Pattern.compile("[,.;:?!-+]")));        
		// Turns token features into binary, augmentable feature vectors; NIFCRFNERTagger casts
		// them to AugmentableFeatureVector when printing diagnostics.
		pipes.add(new TokenSequence2FeatureVectorSequence(true,true));

		try {
			Pipe[] pipeChain = new Pipe[pipes.size()];
			pipeChain = pipes.toArray(pipeChain);
			pipe = new SerialPipes(pipeChain);
			// The chain becomes the model's input pipe, which the taggers get back through
			// getInputPipe; no output pipe is set.
			crf = new CRF4(pipe, (Pipe)null);

			InstanceList instanceList = new InstanceList(pipe);				
			in = FileUtils.getBufferedReader(trainIOBFile, csEncoding);
			// The pattern matches every line, so each line of the training file becomes its own
			// instance.
			LineGroupIterator lgIter = new LineGroupIterator(in, Pattern.compile("^.*$"), 
					false);
			instanceList.add(lgIter);
			_lm.info("Training instance #:"+instanceList.size());
			// The data alphabet fills as instances pass through the pipe, so this count is only
			// meaningful after they are added.
			_lm.info("Feature #:"+pipe.getDataAlphabet().size());
			long start = System.currentTimeMillis();
			// Creates one state per label and connects only label pairs that follow each other in
			// the training data.
			crf.addStatesForLabelsConnectedAsIn(instanceList);
			// No validation or test data is given; Mallet's CRF4.train first trains on 20%, 50%
			// and 80% of the instances for 10 iterations each, then on all of them for up to 99999
			// iterations.
			crf.train(instanceList, null, null, null, 99999, 10, new double[] {0.2,0.5,0.8});
			_lm.info("training finished. Execution time (in msecs) :"+(System.currentTimeMillis() - start));

			// Writes the serialized model that the tagger constructors later deserialize.
			crf.write(new File(crfSerFile));
			_lm.info("serialized CRF model to file:"+crfSerFile);		
		} finally {
			FileUtils.close(in);
		}                
	}



	/**
	 * The first pipe, turning an IOB line into tokens with their features.
	 */
	protected Pipe createInputPipe() {
		// The config is null at training time; the tagger later passes its own NERConfig through
		// setOptionMap.
		return new Input2TokenSequence(optionMap,null);
	}

	/**
	 * A null map or an absent option counts as selected; otherwise the stored value decides, so a
	 * map holding only X=false turns off X alone.
	 */
	protected boolean isOptSelected(String optionName) {
		if(optionMap == null)
			return true;
		else {
			Boolean value = optionMap.get(optionName);
			if(value == null)
				return true;
			else
				return value.booleanValue();
		}			
	}		

}

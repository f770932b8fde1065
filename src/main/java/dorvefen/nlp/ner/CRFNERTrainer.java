package dorvefen.nlp.ner;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.util.nif.ner.NIFCRFNERTrainer;

import edu.umass.cs.mallet.base.pipe.Pipe;

import java.util.Map;

/**
 * Trains a CRF named entity tagger from a Latin-1 IOB file (one sentence a line, tokens
 * <code>word|IOB-tag[:{POS[,NPC]}]</code>) and serializes it, with its feature pipe, to the
 * model file: the NIF trainer's feature pipes behind this package's Input2TokenSequence, whose
 * features the option map selects. The taggers must be given the same options and helpers.
 */
public class CRFNERTrainer extends NIFCRFNERTrainer {
	protected UMLSSTHelper stHelper;
	protected WordClusterHelper wcHelper;

	public CRFNERTrainer(String trainIOBFile, String crfSerFile, Map<String, Boolean> optionMap,
			UMLSSTHelper stHelper, WordClusterHelper wcHelper) {
		// Training IOB files are always read as Latin-1.
		super(trainIOBFile, crfSerFile, optionMap, CharSetEncoding.LATIN1);
		// The helpers are used only to build the input pipe. The tagger must set its own after
		// loading the model.
		this.stHelper = stHelper;
		this.wcHelper = wcHelper;
	}

	/** first pipe: CRFNERTagger sets options and helpers on it after loading the model */
	@Override
	protected Pipe createInputPipe() {
		return new Input2TokenSequence(optionMap, stHelper, wcHelper);
	}
}

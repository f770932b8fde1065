package dorvefen.util.cinergi.ner;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.util.nif.ner.NIFCRFNERTagger;
import dorvefen.util.nif.ner.NIFCRFNERTrainer;
import dorvefen.util.nif.ner.ui.NIFProcessPipeline;

import edu.umass.cs.mallet.base.pipe.Pipe;

import java.util.Map;

/**
 * NIFProcessPipeline's steps (fix tokenizer bugs, IOB with POS tags from the index file, NP chunk
 * info, CRF training, CRF tagging, HTML report) with the keyword CRF, whose first pipe is the
 * cinergi Input2TokenSequence (keyword lookup features).
 */
public class CinergiProcessPipeline extends NIFProcessPipeline {
	public CinergiProcessPipeline(Map<String, String> paramMap, Map<String, Boolean> optionMap,
			Map<String, String> crfParamMap, Map<String, Boolean> crfOptionMap, CharSetEncoding csEncoding) {
		super(paramMap, optionMap, crfParamMap, crfOptionMap, null, csEncoding, TAGGER1);
	}

	/** the keyword CRF: the NIF trainer's feature pipes behind the cinergi Input2TokenSequence */
	@Override
	protected NIFCRFNERTrainer createTrainer() {
		// Both keys must be in crfParamMap; a missing key passes null to the trainer.
		return new NIFCRFNERTrainer(crfParamMap.get("crfTrainFile"), crfParamMap.get("modelFile"),
				crfOptionMap, csEncoding) {
			@Override
			protected Pipe createInputPipe() {
				// Only the first pipe is replaced, and it is built with this pipeline's optionMap.
				return new Input2TokenSequence(optionMap, null);
			}
		};
	}

	/** the model's pipe keeps the options it was trained with */
	@Override
	protected NIFCRFNERTagger createTagger() throws Exception {
		// Reads the model from the same modelFile entry the trainer is given.
		return new NIFCRFNERTagger(crfParamMap.get("modelFile"), null, csEncoding, null);
	}
}

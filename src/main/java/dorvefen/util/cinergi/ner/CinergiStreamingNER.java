package dorvefen.util.cinergi.ner;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.tools.IOBIndexXMLConversionManager;
import dorvefen.util.Assertion;
import dorvefen.util.GenUtils;
import dorvefen.util.nif.ner.NIFCRFNERTagger;
import dorvefen.util.nif.ner.NIFStreamingNERSupport;

/**
 * Streaming keyword tagger: given the tokens of a sentence with their POS and chunk tags, gives
 * back one IOB named entity tag per token, from the keyword CRF model that the config names (a
 * file, or else a classpath resource). The cinergi twin of NIFStreamingNER with its single model.
 * The model is used with the feature options it was trained with (they are saved in its
 * Input2TokenSequence pipe).
 */
public class CinergiStreamingNER {
	protected NERConfig config;
	/**
	 * When on, input and output IOB text are printed to System.out.
	 */
	protected boolean verbose = false;
	protected boolean suppressChunkingUse = false;
	protected NIFCRFNERTagger tagger;

	public CinergiStreamingNER(NERConfig config) {
		this.config = config;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	public void setSuppressChunkingUse(boolean suppressChunkingUse) {
		this.suppressChunkingUse = suppressChunkingUse;
	}

	/**
	 * Must run before tagNamedEntities; until then tagger is null.
	 */
	public void initialize() throws Exception {
		tagger = new NIFCRFNERTagger(config.getKeywordCRFModelFile(), null, CharSetEncoding.UTF8, null);
	}

	public String[] tagNamedEntities(String[] toks, String[] posTags, String[] chunkTags) throws Exception {
		IOBIndexXMLConversionManager.SentenceTokens st = IOBIndexXMLConversionManager.toSentenceTokensStreaming(toks,
				posTags);
		// With chunking suppressed, chunkTags is never read and may be null.
		String initialIOB = suppressChunkingUse ? st.toIOB() : st.toIOB(chunkTags);
		if (verbose) System.out.println("Input: " + GenUtils.formatText(initialIOB, 100));
		String taggedIOB = tagger.tagAsIOB(initialIOB);
		if (verbose) System.out.println("output:" + GenUtils.formatText(taggedIOB, 100));
		// Whitespace around the tagger output is removed before the tags are split out.
		String[] iobTags = NIFStreamingNERSupport.toIOBTags(taggedIOB.trim());
		// Callers index the result by token position, so the tag count must equal the input token
		// count.
		Assertion.assertTrue(iobTags.length == toks.length);
		return iobTags;
	}
}

package dorvefen.util.nif.ner;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.tools.IOBIndexXMLConversionManager;
import dorvefen.util.Assertion;
import dorvefen.util.GenUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A version of the tagger where strings are directly supplied for tagging.
 * It is given a series of tokens with their pos tags and chunk labels and
 * gives back the NE assignments as IOB tags.
 */
public class NIFStreamingNER extends NIFStreamingNERSupport {
	private StreamingTagger theTagger;

	/**
	 * Ctor receives the run config.
	 *
	 * @param config
	 */
	public NIFStreamingNER(NERConfig config) {
		super(config);
	}

	/**
	 * Used to lazily initialize
	 *
	 * @throws Exception
	 */
	public void initialize() throws Exception {
		// crfModelFiles is appended to on every call, so calling initialize twice would load the
		// models again and add duplicates. Any mode besides antibody, others and resource loads
		// both the antibody and the others models.
		if (config.getTagMode() == NERConfig.TagMode.ANTIBODY)
			crfModelFiles.add(config.getAntibodyCRFModelFile());
		else if (config.getTagMode() == NERConfig.TagMode.OTHERS)
			crfModelFiles.add(config.getOthersCRFModelFile());
		else if (config.getTagMode() == NERConfig.TagMode.RESOURCE)
			crfModelFiles.add(config.getResourceCRFModelFile());
		else {
			crfModelFiles.add(config.getAntibodyCRFModelFile());
			crfModelFiles.add(config.getOthersCRFModelFile());
		}

		// Unlike the index-file recognizer, overlapping NEs are not enabled here; overlaps are
		// settled by combineTags instead.
		theTagger = new StreamingTagger(config, crfModelFiles, verbose, suppressChunkingUse); // load
	}

	public String[] tagNamedEntities(String[] toks, String[] posTags, String[] chunkTags) throws Exception {
		return theTagger.tagNamedEntities(toks, posTags, chunkTags);
	}

	/**
	 * An internal implementation worker that works on a specific input.
	 */
	public static class StreamingTagger {
		private List<NIFCRFNERTagger> taggerList = new ArrayList<NIFCRFNERTagger>(5);
		private boolean verbose;
		private boolean suppressChunkingUse;

		public StreamingTagger(NERConfig config, List<String> crfModelFiles, boolean verbose,
				boolean suppressChunkingUse) throws Exception {
			this.verbose = verbose;
			this.suppressChunkingUse = suppressChunkingUse;
			// set the options
			Map<String, Boolean> optionMap = new HashMap<String, Boolean>(7);
			optionMap.put("doWordClass", true);
			optionMap.put("usePOSTags", true);
			optionMap.put("useNPChunking", true);

			if (config.getTagMode() == NERConfig.TagMode.RESOURCE) {
				optionMap.put("useResourceLookup", true);
			} else
				optionMap.put("useAntibodyLookup", true);
			for (String crfModelFile : crfModelFiles) {
				NIFCRFNERTagger tagger = new NIFCRFNERTagger(crfModelFile, optionMap, CharSetEncoding.UTF8, config);
				// Each model is initialized as soon as it is built, so the first tagging call does
				// not have to load it.
				tagger.initialize();
				taggerList.add(tagger);
			}
		}

		public String[] tagNamedEntities(String[] toks, String[] posTags, String[] chunkTags) throws Exception {
			String[] combinedNETags = null;
			// Every model tags the same input on its own, and each result is merged into the tags
			// gathered so far, in model order. If there are no models, null is returned.
			for (NIFCRFNERTagger tagger : taggerList) {
				String[] neTags = tagNamedEntities(toks, posTags, chunkTags, tagger);
				if (combinedNETags == null)
					combinedNETags = neTags;
				else
					combinedNETags = combineTags(combinedNETags, neTags);
			}
			return combinedNETags;
		}

		/**
		 * Presumes tokens and POS tags are already supplied, No token level NE info is
		 * available.
		 * 
		 * @param toks      句子的词元
		 * @param posTags   词性标签
		 * @param chunkTags 分块标签
		 * @param aTagger   命名实体标注器
		 * @return tags 每个词元的IOB命名实体标签
		 * @throws Exception 抛出异常
		 */
		public String[] tagNamedEntities(String[] toks, String[] posTags, String[] chunkTags, NIFCRFNERTagger aTagger)
				throws Exception {
			IOBIndexXMLConversionManager.SentenceTokens st = IOBIndexXMLConversionManager.toSentenceTokensStreaming(toks,
					posTags);
			String initialIOB;
			// Here the chunk labels come from the caller instead of being computed; when chunking
			// is suppressed, chunkTags is ignored and may be null.
			if (!suppressChunkingUse)
				initialIOB = st.toIOB(chunkTags);
			else
				initialIOB = st.toIOB();
			if (verbose)
				System.out.println("Input: " + GenUtils.formatText(initialIOB, 100));
			String taggedIOB = aTagger.tagAsIOB(initialIOB);
			if (verbose)
				System.out.println("output:" + GenUtils.formatText(taggedIOB, 100));
			// parsing the NE tags out
			String[] iobTags = toIOBTags(taggedIOB);
			// Every token must get exactly one NE tag. A mismatch means the tagger output and the
			// tokens are out of step, and the assertion fails.
			Assertion.assertTrue(iobTags.length == toks.length);
			return iobTags;
		}
	}
}

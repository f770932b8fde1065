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
 * {@link NIFStreamingNER2} enables CRF-based named entity recognition on a stream of sentences.
 * <p>
 * One or more CRF models are selected according to the configured tag mode ("antibody", "others",
 * "resource", or both "antibody" and "others"). Each sentence is given as tokens, POS tags and
 * (optionally used) chunk tags; the result is one IOB tag per token. When more than one model is
 * used, the tags produced by the models are combined.
 * </p>
 * @see NIFStreamingNERSupport
 */
public class NIFStreamingNER2 extends NIFStreamingNERSupport {

    /**
     * Created in initialize(); tagNamedEntities throws a NullPointerException if it is called
     * before initialize().
     */
    private StreamingTagger theTagger;

    /**
     * <p>
     * Constructor. Simply calls the superclass constructor and returns.
     * </p>
     * @param config {@link NERConfig} object
     */
    public NIFStreamingNER2(NERConfig config) {
        super(config);
    }

    /**
     * <p>
     * Initializes this class. Selects the CRF model files according to the configured tag mode
     * and sets up a streaming tagger with these model files.
     * </p>
     * @throws Exception in case of errors.
     */
    public void initialize() throws Exception {
        // select model files
        if (config.getTagMode() == NERConfig.TagMode.ANTIBODY) {
            // Each branch only appends, so a second call to initialize() adds the same model files
            // again and builds a tagger with duplicate models.
            crfModelFiles.add(config.getAntibodyCRFModelFile());                        // include antibody model
        } else if (config.getTagMode() == NERConfig.TagMode.OTHERS) {
            crfModelFiles.add(config.getOthersCRFModelFile());                          // include others model
        } else if (config.getTagMode() == NERConfig.TagMode.RESOURCE) {
            crfModelFiles.add(config.getResourceCRFModelFile());
        } else {
            // Any tag mode other than ANTIBODY, OTHERS or RESOURCE falls through to this branch
            // and runs both the antibody and the others models.
            crfModelFiles.add(config.getAntibodyCRFModelFile());                        // include antibody model
            crfModelFiles.add(config.getOthersCRFModelFile());                          // include others model
        }

        // The verbose and chunking flags are copied at this point, so setVerbose or
        // setSuppressChunkingUse calls made after initialize() do not reach the tagger.
        theTagger = new StreamingTagger(config, crfModelFiles, verbose, suppressChunkingUse); // create streaming tagger
    }

    /**
     * <p>
     * Tags named entities in a sentence by delegating to the underlying streaming tagger.
     * </p>
     * @param toks java.lang.String[] values of tokens
     * @param posTags java.lang.String[] POS tags as Strings
     * @param chunkTags java.lang.String[] chunk tags; as String.
     * @return String[] of IOB tags, one per token
     * @throws Exception in case of errors
     */
    public String[] tagNamedEntities(String[] toks, String[] posTags, String[] chunkTags)
    throws Exception {
        // The result has one tag per token. When both models are used, a token that gets a tag
        // from each model carries the two tags joined by a comma.
        return theTagger.tagNamedEntities(toks, posTags, chunkTags);
    }

    /**
     * <p>
     * This is a helper class and responsible for tagging named entities using supplied CRF models.
     * <br/>
     * Multiple taggers can be used in one pass
     * (see {@link #tagNamedEntities(String[], String[], String[])}),
     * where each tagger uses its own model and the resulting tags are combined.
     * </p>
     * @see NIFStreamingNERSupport
     */
    public static class StreamingTagger {

        /**
         * Taggers are kept in model file order, so the tags of the first model always come first
         * in a combined tag.
         */
        private List<NIFCRFNERTagger2> taggerList = new ArrayList<NIFCRFNERTagger2>(5);

        /** if true, verbose printouts */
        private boolean verbose;

        /** if chunking should be suppressed */
        private boolean suppressChunkingUse;

        /**
         * <p>
         * Constructor. Sets up the option settings and builds one tagger per model file.
         * </p>
         * @param config {@link NERConfig} object
         * @param crfModelFiles List of CRF model files to be used for tagging
         * @param verbose if verbose to be enabled or not
         * @param suppressChunkingUse if chunking to be suppressed or not.
         * @throws Exception in case of errors or configuration issues crf model files etc.
         */
        public StreamingTagger(NERConfig config, List<String> crfModelFiles, boolean verbose, boolean suppressChunkingUse)
        throws Exception {
            this.verbose = verbose;
            this.suppressChunkingUse = suppressChunkingUse;

            // setup option map
            Map<String, Boolean> optionMap = new HashMap<String, Boolean>(7);
            // Every tagger built here shares this one map. The feature options are fixed, and only
            // the lookup choice depends on the tag mode.
            optionMap.put("doWordClass", Boolean.TRUE);
            optionMap.put("usePOSTags", Boolean.TRUE);
            optionMap.put("useNPChunking", Boolean.TRUE);

            // RESOURCE mode turns on resource lookup only; every other mode, including the
            // combined one, turns on antibody lookup.
            if (config.getTagMode() == NERConfig.TagMode.RESOURCE) {
                optionMap.put("useResourceLookup", Boolean.TRUE);                   // use resource lookup
            } else {
                optionMap.put("useAntibodyLookup", Boolean.TRUE);                   // use antibody lookup
            }

            // create tagger instances from models
            for (String crfModelFile : crfModelFiles) {
                // create tagger instance
                NIFCRFNERTagger2 tagger = new NIFCRFNERTagger2(crfModelFile, optionMap, CharSetEncoding.UTF8, config, config.isEstimateConfidence());

                // initialize NER model reader and tagger
                tagger.initialize();

                // A model file is added only after its tagger has initialized successfully; if any
                // model fails, the constructor throws and no StreamingTagger exists.
                taggerList.add(tagger); // add to tagger list
            }
        }

        /**
         * <p>
         * Tags named entities with every tagger in the tagger list, by calling
         * {@link #tagNamedEntities(String[], String[], String[], NIFCRFNERTagger2)} for each tagger,
         * and combines the output of all taggers.
         * </p>
         * @param toks java.lang.String[] values of tokens
         * @param posTags java.lang.String[] POS tags as Strings
         * @param chunkTags java.lang.String[] chunk tags; as String.
         * @return String[] of combined IOB tags, one per token; null if there are no taggers
         * @throws Exception in case of errors
         */
        public String[] tagNamedEntities(String[] toks, String[] posTags, String[] chunkTags) throws Exception {
            // The result stays null when the tagger list is empty, that is, when no model files
            // were supplied.
            String[] combinedNETags = null;

            for (NIFCRFNERTagger2 tagger : taggerList) {                        // loop through all tagger objects
                String[] neTags = tagNamedEntities(toks, posTags, chunkTags, tagger);   // call tagger's respective method and collect output
                if (combinedNETags == null) {
                    // The first tagger's array becomes the accumulator. combineTags then changes
                    // it in place, so that array is not kept separately.
                    combinedNETags = neTags;                                    // if first time; set first as output tags
                } else {
                    // Example: if the first tagger gives B-CL for a token and the second gives
                    // B-CN, the combined tag is "B-CL,B-CN"; if one of them gives "O", the other
                    // tag is kept unchanged.
                    combinedNETags = NIFStreamingNERSupport.combineTags(combinedNETags, neTags);   // combines the tags of both taggers
                }
            }

            return combinedNETags;
        }

        /**
         * <p>
         * Builds an IOB string from the tokens, POS tags and (unless suppressed) chunk tags,
         * tags it with the given tagger and extracts the resulting IOB tags.
         * </p>
         * <p>
         * Example, input IOB string:
         * <i>Patients|NNS were|VBD genotyped|VBN accordingly|RB and|CC a|DT genotype-phenotype|JJ association|NN was|VBD determined|VBN .|.</i>
         * and output: <i>Patients|O were|O genotyped|O accordingly|O and|O a|B-T genotype-phenotype|I-T association|O was|O determined|O .|O</i>
         * </p>
         * @param toks java.lang.String[] of tokens
         * @param posTags java.lang.String[] POS tags of the tokens
         * @param chunkTags java.lang.String[] chunk tags of the tokens
         * @param aTagger {@link NIFCRFNERTagger2} instance
         * @return String[] of IOB tags, one per token
         * @throws Exception in case of errors such as incorrectly formatted input
         */
        public String[] tagNamedEntities(String[] toks, String[] posTags, String[] chunkTags, NIFCRFNERTagger2 aTagger) throws Exception {
            // posTags is expected to line up one to one with toks. chunkTags is used only when
            // chunking is not suppressed.
            IOBIndexXMLConversionManager.SentenceTokens st = IOBIndexXMLConversionManager.toSentenceTokensStreaming(toks, posTags);

            // get IOB string
            String initialIOB;
            // When chunking is suppressed, chunkTags is never read, so it may be null.
            if (!suppressChunkingUse) {
                initialIOB = st.toIOB(chunkTags);                               // get string in IOB format
            } else {
                initialIOB = st.toIOB();                                        // otherwise skip text chunking
            }
            if (verbose) {
                System.out.println("Input: " + GenUtils.formatText(initialIOB, 100));
            }

            // call tagger's CRF logic now
            String taggedIOB = aTagger.tagAsIOB(initialIOB);
            if (verbose) {
                System.out.println("output:" + GenUtils.formatText(taggedIOB, 100));
            }

            // extract IOB tags from IOB token string
            String[] iobTags = toIOBTags(taggedIOB);
            // Checks that the tagger returned exactly one tag per input token. A token whose text
            // contains whitespace would split into more than one tag and fail this check.
            Assertion.assertTrue(iobTags.length == toks.length);

            return iobTags;
        }

    }

}

package dorvefen.nlp.common.util;

import dorvefen.nlp.common.GeniaConstituentManager;
import dorvefen.nlp.common.Node;
import dorvefen.nlp.common.ParseTreeManager;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.genia.ParseTreeLexer;
import dorvefen.nlp.morph.ILemmanizer;
import dorvefen.nlp.morph.TermMorphRecord;
import dorvefen.nlp.tools.sentence.MatchToken;
import dorvefen.nlp.tools.sentence.PTTokenInfo;
import dorvefen.nlp.tools.sentence.ParseTree2SentenceTokenAligner;
import dorvefen.nlp.tools.sentence.TokenInfo;
import dorvefen.nlp.types.Range;
import dorvefen.util.Assertion;

import java.util.ArrayList;
import java.util.List;

public class VerbLocator {
    public static class VerbLoc {
        private String verb;
        private Range range; // char offset range of the verb 

        public VerbLoc(String verb, Range range) {
            this.verb = verb;
            this.range = range;
        }

        public String getVerb() {
            return verb;
        }

        public Range getRange() {
            return range;
        }
    }

    /**
     * Locate the predicate verb of the sentence (matched by its normalized form)
     * 
     * @param si
     * @param lemmanizer
     * @return VerbLoc, or null if no verb in the parse tree matches the predicate
     * @throws Exception
     */
    public static VerbLoc getPredicate4Sentence(SentenceInfo si, ILemmanizer lemmanizer) throws Exception {
        String predicate = si.getPredicate();
        int placeIdx = si.getPlaceIdx();
        String ptStr = si.getPt().getText();
        Node rootNode = ParseTreeManager.asParseTree(ptStr);
        List<Node> vnList = getVerbs(rootNode);
        List<Node> matchedVNList = new ArrayList<Node>(2); // the number of verbs in a sentence should be pretty small
        for (Node vn: vnList) {
            String tok = vn.getToken();
            // Tokens are lowercased before lemma lookup, and the base word is compared ignoring
            // case.
            TermMorphRecord tmr = lemmanizer.getInfinitive(tok.toLowerCase());
            if (tmr != null && tmr.getBaseWord().equalsIgnoreCase(predicate))
                matchedVNList.add(vn);
        }

        int parseType = PropBankUtils.getParseTreeType(si);
        // For parse type 2 null instantiation nodes are removed before tokenizing, so the tree
        // tokens line up with the sentence tokens.
        if (parseType == 2)
            GeniaConstituentManager.stripNullInstantiationNodes(rootNode);

        List<PTTokenInfo> pttList = ParseTree2SentenceTokenAligner.toTokens(rootNode, parseType);
        List<TokenInfo> tiList = ParseTree2SentenceTokenAligner.toTokens(si.getText().getText(), parseType);
        ParseTree2SentenceTokenAligner aligner = new ParseTree2SentenceTokenAligner(pttList, tiList);
        /**
         * The same predicate may occur more than once in a sentence. Using placeIdx, we know
         * which occurrence among the matched verb nodes is meant.
         */
        if (!matchedVNList.isEmpty()) {
            Node theVN = null;
            // Place index is used only when no start offset is recorded and it is below 2; -1
            // means the first match. A place index past the matched list leaves theVN null and
            // falls back to offsets.
            if (si.getStartIdx() == -1 && placeIdx < 2) {
                int idx = placeIdx == -1 ? 0 : placeIdx;
                if (idx < matchedVNList.size())
                    theVN = matchedVNList.get(idx);
            }

            List<MatchToken> mtList = aligner.align(); // we need this alignment in either case below
            if (theVN == null) { // no node picked by place index, locate the verb by its start/end offsets instead
                TokenInfo theTI = null;
                // The last tree token whose offsets equal the recorded start and end wins; its
                // first aligned sentence token supplies the range.
                for (MatchToken mt: mtList) {
                    for (PTTokenInfo ptt: mt.getPtiList())
                        if (ptt.getStart() == si.getStartIdx() && ptt.getEnd() == si.getEndIdx()) {
                            theTI = mt.getTiList().get(0);
                        }
                }
                // Fails when no aligned token has exactly the recorded offsets, including the case
                // where the start offset is -1.
                Assertion.assertNotNull(theTI);
                Range r = new Range(theTI.getStart(), theTI.getEnd());
                // This branch reports the predicate string itself, not the token as written in the
                // sentence.
                return new VerbLoc(predicate, r);
            } else { 
                Range range = aligner.findPhraseMatchInSentence(theVN, mtList);
                VerbLoc vl = new VerbLoc(theVN.getToken(), range);
                return vl;
            }
        } else
            return null;
    }

    public static List<PTTokenInfo> toTokens(Node rootNode) {
        List<PTTokenInfo> tiList = new ArrayList<PTTokenInfo>();

        ParseTreeLexer sl = new ParseTreeLexer(rootNode);
        PTTokenInfo ti;
        while ((ti = sl.getNextTI()) != null)
            tiList.add(ti);

        return tiList;
    }

    public static List<Node> getVerbs(Node rootNode) throws Exception {
        List<Node> verbNodeList = new ArrayList<Node>(3);
        SRLUtils.findVerbs(rootNode, verbNodeList);

        return verbNodeList;
    }
}

/*
 * A MALLET Pipe that turns a whitespace-tokenised sentence string into a TokenSequence of
 * feature-bearing tokens and a parallel LabelSequence of IOB labels, and stores the rebuilt
 * sentence as the instance source. Each token is unpacked by WNNERHelper.TokInfo into a term, a
 * POS tag and an IOB tag. prepMalletToken then adds word, word-class, POS, NP-chunk and
 * keyword-category features according to the option flags. The sentence is annotated by the
 * NIFAnnotationManager before the token loop, so that per-token category lookups by index can find
 * the annotations.
 */
package dorvefen.util.cinergi.ner;

import dorvefen.nlp.common.Pair;
import dorvefen.nlp.types.NounPhrase;
import dorvefen.nlp.wn.WNNERHelper;

import edu.umass.cs.mallet.base.pipe.Pipe;
import edu.umass.cs.mallet.base.types.Instance;
import edu.umass.cs.mallet.base.types.LabelAlphabet;
import edu.umass.cs.mallet.base.types.LabelSequence;
import edu.umass.cs.mallet.base.types.Token;
import edu.umass.cs.mallet.base.types.TokenSequence;

import java.util.Map;

public class Input2TokenSequence extends Pipe  {

    protected boolean doWordClass = true;
    protected boolean doDownCasing=false;
    protected boolean useWN=false;
    protected boolean useNPChunking=false;
    protected boolean usePOSTags = false;
    protected boolean useKeywordLookup = true;

    /**
     * A null map leaves the field defaults in place; doDownCasing has no option key and stays
     * false either way.
     */
    protected Map<String, Boolean> optionMap;
    protected int mode;

    NIFAnnotationManager nam;

    public Input2TokenSequence(boolean doWordClass) {
        // No data alphabet is given; the target alphabet is a LabelAlphabet, which pipe() casts
        // when it builds the label sequence.
        super( null, LabelAlphabet.class);
        this.doWordClass = doWordClass;
        nam = new NIFAnnotationManager();
    }


    public Input2TokenSequence(Map<String, Boolean> optionMap, NERConfig config) {
        super(  null, LabelAlphabet.class);
        nam = new NIFAnnotationManager();
        setOptionMap(optionMap,config);
    }

    public void setOptionMap(Map<String, Boolean> optionMap, NERConfig config) {
        this.optionMap = optionMap;
        applyOptionMap(config);
    }

    protected void applyOptionMap(NERConfig config) {
        if(optionMap==null) return;

        // isOptSelected returns false for a missing key, so a map without "doWordClass" turns word
        // classes off even though the field default is true.
        this.doWordClass = isOptSelected("doWordClass");
        this.useNPChunking= isOptSelected("useNPChunking");
        this.usePOSTags = isOptSelected("usePOSTags");
        this.useWN = isOptSelected("useWN");
        this.useKeywordLookup = isOptSelected("useKeywordLookup");
    }

    public Instance pipe(Instance instance) {
        final String sentence = (String) instance.getData();
        nam.annotateEntitiesInSentence( sentence);
        // Leading whitespace yields an empty first token, which gets an empty term and label in
        // the else branch below.
        String [] tokens = sentence.split("\\s+");
        StringBuilder source = new StringBuilder(200);
        final TokenSequence tokSeq = new TokenSequence(tokens.length);
        final LabelSequence labelSeq = new LabelSequence( (LabelAlphabet)this.getTargetAlphabet(), tokens.length);
        NounPhrase np = null;
        int numToks = tokens.length;
        int npIdx = 0;
        MatchedPhrase mp= null;
        for(int tokIdx=0;tokIdx<numToks; tokIdx++){
            String posTag=null;
            boolean hasNPC=false;
            String tok = tokens[tokIdx];
            String term,label, wc;
            if(tok.length()>0){
                WNNERHelper.TokInfo ti=new WNNERHelper.TokInfo();
                // The boolean returned by addTerm becomes hasNPC, which controls the NPC feature,
                // and also starts noun-phrase collection when WordNet use is on.
                final boolean inNPC = ti.addTerm(tok);
                if(useWN){
                    if(np==null && inNPC){
                      int i=tokIdx;
                      WNNERHelper.TokInfo npInfo=new WNNERHelper.TokInfo();
                      boolean inNP = inNPC;
                      // Starting at the current token, terms are fed to a fresh TokInfo while
                      // addTerm keeps returning true and tokens remain; the collected token text
                      // becomes the NounPhrase.
                      do { inNP = npInfo.addTerm(tokens[i]); } while(inNP && (++i<numToks));
                      np = new NounPhrase(npInfo.getToken());
                    }
                }
                hasNPC=inNPC;
                term=ti.getToken(); posTag=ti.getPosTag();
                // Tokens with no IOB tag get the outside label "O".
                label= ti.getIobTag()!=null? ti.getIobTag(): "O";
                wc=term;
            }
            else{
                term="";label="";wc="";
            }
            source.append(term).append(' ');
            // The matched phrase is threaded from token to token, but keyword lookup always
            // returns null, so with lookup on it is null after each token.
            Pair<Token,MatchedPhrase> pair=prepMalletToken(term, wc, posTag, hasNPC, np, tokIdx, tokens,mp);
            mp = pair.getSecond();
            if(np!=null) {
                // The phrase stays open for np.numTokens() tokens; for a 3-token phrase that
                // starts at token 2, npIdx reaches 3 at token 4 and the phrase is cleared.
                if(++npIdx>=np.numTokens()) { np=null; npIdx=0; }
            }
            tokSeq.add(pair.getFirst()); labelSeq.add(label);
        }
        instance.setData( tokSeq);
        instance.setTarget( labelSeq);
        // The source is the terms joined by single spaces, with the trailing space trimmed.
        instance.setSource( source.toString().trim());
        return instance;
    }


    Pair<Token,MatchedPhrase> prepMalletToken(String term, String wc, final String posTag, final boolean hasNPC, final NounPhrase np, final int tokIdx, final String [] tokens, MatchedPhrase mp) {
        if(doWordClass) {
            // The order matters: letters become A or a first, then digits, then other runs;
            // "McKay-2" becomes "AcAay-2", "AaAa-2", "AaAa-0", then "AaAax0".
            wc = wc.replaceAll("[A-Z]+", "A");	// uppercase runs
            wc = wc.replaceAll("[a-z]+", "a");	// lowercase runs
            wc = wc.replaceAll("[0-9]+", "0");	// digit runs
            wc = wc.replaceAll("[^a-zA-Z0-9]+", "x");	// everything else
        }
        Token token = new Token(term);
        // Lower-casing happens after the Token is created, so the token text keeps its case and
        // only the W= feature is lower-cased.
        if(doDownCasing) term = term.toLowerCase();
        token.setFeatureValue("W=" + term, 1.0);
        if(doWordClass) {
            token.setFeatureValue("WC=" + wc, 1.0);
        }
        if(usePOSTags && posTag!=null) {
            token.setFeatureValue("POS="+posTag, 1.0);
        }
        if(useNPChunking && hasNPC) {
          token.setFeatureValue("NPC", 1.0);
        }
        if(useKeywordLookup) {
          mp=prepKeywordLookupFeatures(token,term, np,tokIdx,tokens,mp);
        }
        return new Pair<Token,MatchedPhrase>(token,mp);
    }

    protected MatchedPhrase prepKeywordLookupFeatures( Token token,String term, NounPhrase np, int tokIdx, String [] tokens, MatchedPhrase mp) {
      String category = nam.findCategoryForToken(term,tokIdx);
      if(category!=null && category.trim().length()>0) {
        // A category such as "place" yields the binary feature "ISPLACE".
        String featureName = "IS"+ category.toUpperCase();
        token.setFeatureValue(featureName, 1.0);
        System.out.println(featureName+" :"+term);
      }
      return null; // phrase matching is not implemented
    }

    protected boolean isOptSelected(String optionName) {
        if(optionMap==null) return true;
        final Boolean value = optionMap.get( optionName);
        if(value==null) return false;
        return value;
    }

    public static class MatchedPhrase {
        int startIdx, endIdx;
        String phrase;
        String type;
        public MatchedPhrase( int startIdx, int endIdx, String phrase, String type) {
            this.startIdx = startIdx;
            this.endIdx = endIdx;
            this.phrase = phrase;
            this.type = type;
        }

        public boolean inPhrase( int tokIdx) {
            // Both bounds are exclusive: with startIdx 2 and endIdx 5, only token indices 3 and 4
            // are inside.
            return tokIdx > startIdx && tokIdx < endIdx;
        }
    }


}

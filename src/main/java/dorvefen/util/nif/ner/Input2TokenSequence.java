/*
 * Converts a whitespace-separated sentence string into a MALLET TokenSequence and a parallel
 * LabelSequence of IOB labels, using edu.umass.cs.mallet.base types. WNNERHelper.TokInfo supplies
 * each token's term, POS tag and label. With WordNet use on, a run of noun-phrase tokens becomes a
 * NounPhrase that stays current for that many tokens. Input2TokenSequenceSupport builds each
 * token's features, and the matched phrase it returns is passed back in for the next token. The
 * setters only forward configuration to it.
 */
package dorvefen.util.nif.ner;

import dorvefen.nlp.common.Pair;
import dorvefen.nlp.types.NounPhrase;
import dorvefen.nlp.wn.WNNERHelper;

import edu.umass.cs.mallet.base.pipe.Pipe;
import edu.umass.cs.mallet.base.types.Instance;
import edu.umass.cs.mallet.base.types.LabelAlphabet;
import edu.umass.cs.mallet.base.types.LabelSequence;
import edu.umass.cs.mallet.base.types.Token;
import edu.umass.cs.mallet.base.types.TokenSequence;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Input2TokenSequence extends Pipe {

  private static final long serialVersionUID = 1L;

  /**
   * Built with this class's TokenFactory, so the tokens it returns wrap the MALLET Token that pipe
   * unwraps.
   */
  protected final Input2TokenSequenceSupport delegate = new Input2TokenSequenceSupport(
      new TokenFactory()
  );

  public Input2TokenSequence(boolean doWordClass) {
    super(null, LabelAlphabet.class);
    delegate.doWordClass = doWordClass;
  }

  public Input2TokenSequence() {
    super(null, LabelAlphabet.class);
  }

  public Input2TokenSequence(int mode) {
    super(null, LabelAlphabet.class);
    delegate.setMode(mode);
  }

  public Input2TokenSequence(Map<String, Boolean> optionMap, NERConfig config) {
    // Both lookup maps exist, empty, before applyOptionMap applies the config.
    super(null, LabelAlphabet.class);
    delegate.optionMap = optionMap;
    delegate.tlmMap = new HashMap<>(11);
    delegate.resourceTLMMap = new HashMap<>(11);
    delegate.applyOptionMap(config);
  }

  /**
   * Return how the {@code Input2TokenSequence} has been configured.
   *
   * @return the mode of the underlying support object.
   */
  public int getMode() {
    return delegate.getMode();
  }

  /**
   * Register the top level map of {@code PhraseLookupManager} with
   * the {@code Input2TokenSequence}.
   */
  public void registerTLMMap(Map<String, PhraseLookupManager> tlmMap) {
    delegate.registerTLMMap(tlmMap);
  }

  /**
   * Set the option map.
   *
   * @param optionMap Map of options (flags).
   */
  public void setOptionMap(Map<String, Boolean> optionMap, NERConfig config) {
    delegate.setOptionMap(optionMap, config);
  }

  /**
   * Set the mode for the class.
   */
  public void setMode(int mode) {
    delegate.setMode(mode);
  }

  @Override
  public Instance pipe(Instance instance) {
    String sentence = (String) instance.getData();
    // A leading blank yields an empty first element, e.g. " a b" splits to "", "a", "b", and that
    // element takes the empty-string branch below.
    String[] tokens = sentence.split("\\s+");
    StringBuilder source = new StringBuilder(200);
    TokenSequence tokSeq = new TokenSequence(tokens.length);
    LabelSequence labelSeq = new LabelSequence((LabelAlphabet) getTargetAlphabet(), tokens.length);
    NounPhrase np = null;
    int numToks = tokens.length, npIdx = 0;
    Input2TokenSequenceSupport.MatchedPhrase mp = null;
    Pair<IToken, Input2TokenSequenceSupport.MatchedPhrase> pair;

    for (int tokIdx = 0; tokIdx < numToks; tokIdx++) {
      String term, label, wc, posTag = null;
      boolean hasNPC = false;
      String tok = tokens[tokIdx];

      if (tok.length() > 0) {
        WNNERHelper.TokInfo ti = new WNNERHelper.TokInfo();
        boolean inNPC = ti.addTerm(tok);

        // A pieced-together NPC?
        if (delegate.useWN && np == null && inNPC) {
          // Collect the following tokens as long as they belong to the noun phrase.
          int i = tokIdx;
          // Feeds tokens from the current one onward to a fresh TokInfo until addTerm returns
          // false or the sentence ends; the np == null test keeps the inner tokens of a current
          // phrase from starting another one.
          WNNERHelper.TokInfo ti1 = new WNNERHelper.TokInfo();
          boolean inNP;
          do {
            inNP = ti1.addTerm(tokens[i]);
          } while (inNP && ++i < numToks);
          np = new NounPhrase(ti1.getToken());
        }
        hasNPC = inNPC;
        term = ti.getToken();
        posTag = ti.getPosTag();
        if (ti.getIobTag() != null) {
          label = ti.getIobTag();
        } else {
          label = "O";
        }
        wc = term;
      } else {
        // Empty elements still add a token and an empty label, keeping both sequences as long as
        // the split array.
        term = "";
        label = "";
        wc = "";
      }

      // Empty terms leave extra spaces inside source; only its ends are trimmed.
      source.append(term).append(' ');

      // Build the token and carry the matched phrase over to the next token.
      pair = delegate.prepMalletToken(term, wc, posTag, hasNPC, np, tokIdx, tokens, mp);
      mp = pair.getSecond();

      if (np != null) {
        npIdx++;
        // For a three-token phrase npIdx goes 1, 2, 3 and np is cleared after the third token.
        if (npIdx >= np.numTokens()) {
          np = null;
          npIdx = 0;
        }
      }
      // The cast expects a TokenImpl from TokenFactory.
      tokSeq.add(((TokenImpl)pair.getFirst()).getToken());
      labelSeq.add(label);
    }

    instance.setData(tokSeq);
    instance.setTarget(labelSeq);
    instance.setSource(source.toString().trim());

    return instance;
  }

  public static class TokenImpl implements IToken, Serializable {

    Token token;

    private static final long serialVersionUID = 1L;

    public TokenImpl(Token token) {
      this.token = token;
    }

    @Override
    public void setFeatureValue(String feature, double value) {
      token.setFeatureValue(feature, value);
    }

    public Token getToken() {
      return token;
    }
  }

  public static class TokenFactory implements ITokenFactory, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public IToken createToken(String term) {
      return new TokenImpl(new Token(term));
    }
  }
}

/*
 * Converts a whitespace-separated sentence string into a MALLET TokenSequence plus a same-length
 * LabelSequence, using cc.mallet types. Each token's term, POS tag and IOB label come from
 * WNNERHelper.TokInfo. When the delegate enables WordNet, consecutive tokens that addTerm accepts
 * form a NounPhrase tracked over the following tokens. Per-token features are built by the shared
 * Input2TokenSequenceSupport, and the matched phrase it returns is threaded into its next call.
 * The mode and option setters just forward to that delegate.
 */
package dorvefen.util.nif.ner;

import dorvefen.nlp.common.Pair;
import dorvefen.nlp.types.NounPhrase;
import dorvefen.nlp.wn.WNNERHelper;

import cc.mallet.pipe.Pipe;
import cc.mallet.types.Alphabet;
import cc.mallet.types.Instance;
import cc.mallet.types.LabelAlphabet;
import cc.mallet.types.LabelSequence;
import cc.mallet.types.Token;
import cc.mallet.types.TokenSequence;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Input2TokenSequence2 extends Pipe {

  private static final long serialVersionUID = 1L;

  protected final Input2TokenSequenceSupport delegate;

  {
    // Instance initializers run before constructor bodies, so every constructor below can already
    // set fields on the delegate.
    ITokenFactory tokFactory = new TokenFactory();
    delegate = new Input2TokenSequenceSupport(tokFactory);
  }

  public Input2TokenSequence2(boolean doWordClass) {
    // Each pipe starts with its own empty data and label alphabets; pipe casts the target alphabet
    // back to LabelAlphabet.
    super(new Alphabet(), new LabelAlphabet());
    delegate.doWordClass = doWordClass;
  }

  public Input2TokenSequence2() {
    super(new Alphabet(), new LabelAlphabet());
  }

  public Input2TokenSequence2(int mode) {
    super(new Alphabet(), new LabelAlphabet());
    delegate.setMode(mode);
  }

  public Input2TokenSequence2(Map<String, Boolean> optionMap, NERConfig config) {
    super(new Alphabet(), new LabelAlphabet());
    delegate.optionMap = optionMap;
    // Both lookup maps are freshly allocated before applyOptionMap runs with the config.
    delegate.tlmMap = new HashMap<>(11);
    delegate.resourceTLMMap = new HashMap<>(11);
    delegate.applyOptionMap(config);
  }

  /**
   * Return how the {@code Input2TokenSequence2} has been configured.
   *
   * @return the mode of the underlying support object.
   */
  public int getMode() {
    return delegate.getMode();
  }

  /**
   * Register the top level map of {@code PhraseLookupManager} with
   * the {@code Input2TokenSequence2}.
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
    String sentence;
    sentence = (String) instance.getData();
    // Leading whitespace makes the first element empty, such as " x y" giving "", "x", "y".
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
          // Starting at tokIdx, tokens go to a separate TokInfo while addTerm returns true and
          // tokens remain; since np must be null to get here, a phrase is built only at its first
          // token.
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
        // An empty element gets an empty term and label rather than being skipped, so token and
        // label positions still match the split array.
        term = "";
        label = "";
        wc = "";
      }

      source.append(term).append(' ');

      // Build the token and carry the matched phrase over to the next token.
      pair = delegate.prepMalletToken(term, wc, posTag, hasNPC, np, tokIdx, tokens, mp);
      mp = pair.getSecond();

      // npIdx counts tokens since np was built; with numTokens() of 2 it reaches 2 on the second
      // token and np is reset.
      if (np != null) {
        npIdx++;
        if (npIdx >= np.numTokens()) {
          np = null;
          npIdx = 0;
        }
      }
      // The unwrap needs the IToken to be a TokenImpl from this class's TokenFactory.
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

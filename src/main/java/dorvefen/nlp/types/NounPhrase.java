package dorvefen.nlp.types;

/**
* Basic JavaBean type for a noun phrase.
* 
* <p>
* Creates an array of tokens that comprise the phrase.
* </p>
*/
public class NounPhrase {
  protected String phrase;
  protected String[] tokens;
  
  public NounPhrase (String phrase)
  {
    this.phrase = phrase;
    // Leading whitespace gives an empty first token, and an empty phrase gives a single empty
    // token.
    this.tokens = phrase.split ("\\s+");
  }
  
  /**
   * Returns the token at the given position.
   */
  public String getToken (int idx)
  {
    // Throws for an index outside 0 to numTokens() - 1.
    return tokens [idx];
  }
  
  /**
   * Returns the number of tokens.
   */
  public int numTokens()
  {
    return tokens.length;
  }
  
  /**
   * Returns the noun phrase.
   */
  public String getPhrase()
  {
    return phrase;
  }
  
  /**
   * Returns an array of tokens that comprise the noun phrase object.
   */
  public String[] getTokens()
  {
    return tokens;
  }

  @Override
  public String toString()
  {
    return phrase;
  }
}

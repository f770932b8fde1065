/*
 * Holds a word, its part-of-speech tag and an int of flags that is set after construction through
 * setFlags.
 */
package dorvefen.nlp.types;

public class TaggedWord
{
  protected String word;
  protected String posTag;
  protected int flags;

  public TaggedWord(String word, String posTag)
  {
    this.word=word;
    this.posTag=posTag;
  }

  /**
   * @return the flags
   */
  public int getFlags()
  {
    return flags;
  }

  /**
   * @param flags the flags to set
   */
  public void setFlags(int flags)
  {
    this.flags = flags;
  }

  public String getPosTag()
  {
    return posTag;
  }

  public String getWord()
  {
    return word;
  }

  public boolean equals(Object obj)
  {
    // Equality compares the word text only and ignores tag and flags, so "run"/NN equals "run"/VB;
    // hashCode hashes the same text to stay consistent with this.
    if (obj!=null && obj instanceof TaggedWord)
    {
      return word.equals(((TaggedWord)obj).word);
    }
    return false;
  }

  public int hashCode()
  {
    return word.hashCode();
  }


}

package dorvefen.nlp.types;

public class Word
{
  protected String word;
  protected String lemma;
  /**
   * -1 marks a POS tag that has not been assigned yet.
   */
  protected int posTag=-1;  //to be determined
  protected int layerFlags; //to store the layer information where the word is extracted from, 
                            //e.g. from base dictionary, base class list, abbreviation
                            //dictionary, abbreviation list, etc.
                            //If multiple layer flags are satisfied,
  // they are OR'ed together
  public static final int ACRO_START=1; //acronym word starting with a capital letter
  public static final int ACRO_CONT=2;  //acronym word remaining part of a capital acronym
  public static final int ACRO_END=4;   //acronym word ending with a capital letter
  /**
   * ACRO_MASK is 7, which is 1|2|4, so isAcronym is true when any of the three acronym bits is
   * set.
   */
  public static final int ACRO_MASK=7; //if a word is an acronym
  /**
   * SW_ACRO_MASK is 5, which is ACRO_START|ACRO_END. isSingleWordAcronym therefore tests whether
   * either of those bits is set, and ACRO_CONT alone (flags = 2) does not count.
   */
  public static final int SW_ACRO_MASK=5; //if a word is a single word acronym
  

  public Word(String word)
  {
    this.word=word;
  }

  public Word(String word, int layerFlags)
  {
    this.word=word;
    this.layerFlags=layerFlags;
  }
 
  public boolean isAcronym()
  {
    return (layerFlags & ACRO_MASK) > 0;
  }
  
  public String getWord()
  {
    return word;
  }

  /**
   * @return the posTag
   */
  public int getPosTag()
  {
    return posTag;
  }

  /**
   * @param posTag the posTag to set
   */
  public void setPosTag(int posTag)
  {
    this.posTag = posTag;
  }

  /**
   * @return the layerFlags
   */
  public int getLayerFlags()
  {
    return layerFlags;
  }

  /**
   * @param layerFlags the layerFlags to set
   */
  public void setLayerFlags(int layerFlags)
  {
    this.layerFlags = layerFlags;
  }
  
  /**
   * The flag is ORed in, so existing bits are kept and adding the same flag twice has no effect.
   */
  public void add2LayerFlags(int flag)
  {
    layerFlags|=flag;
  }
  
  public boolean isSingleWordAcronym()
  {
    return (layerFlags & SW_ACRO_MASK) > 0;
  }

public String getLemma()
{
	return lemma;
}

public void setLemma(String lemma)
{
	this.lemma = lemma;
}

}

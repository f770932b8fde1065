package dorvefen.nlp.tools;

/**
 *
 * Decides whether a given end double quote is part of a sentence.
 */
public interface ISentenceBoundaryDetectorCB {

  /**
   * @param sentence a sentence with an end double quote
   * @return true if a given end double quote is part a sentence false otherwise
   */
  public abstract boolean isEOSAdmissible(String sentence);

}

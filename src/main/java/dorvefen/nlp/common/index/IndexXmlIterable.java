/*
 * Iteration over an index's documents and their sentences, tracking the current document.
 */
package dorvefen.nlp.common.index;

public interface IndexXmlIterable
{
  public boolean hasNextDI();
  public boolean hasNextSI();
  public DocumentInfo nextDI();
  public SentenceInfo nextSI();
  public DocumentInfo getCurrentDocument();
}

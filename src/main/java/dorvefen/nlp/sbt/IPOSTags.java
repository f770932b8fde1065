package dorvefen.nlp.sbt;

/**
 * Marks a part-of-speech tagger of the simple biomedical text parser. The tag codes themselves
 * come from the POS tags file (see {@link Parser}).
 */
public interface IPOSTags
{
}

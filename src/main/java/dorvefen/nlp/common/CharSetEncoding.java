package dorvefen.nlp.common;

/**
 * Declares known character set encodings for linguistic processing.
 * 
 * 
 */
public enum CharSetEncoding {
  /**
   * UTF8 is UTF-8 and LATIN1 is ISO 8859-1.
   */
  UTF8,/*
        * UTF-8
        */
  LATIN1/*
          * ISO 8859-1
          */
}

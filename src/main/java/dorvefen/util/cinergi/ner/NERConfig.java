/*
 * Adds the keyword CRF model file path, with a built-in default and a setter, to AbstractConfig;
 * FastNamedEntityRecognizer's main replaces it through the setter.
 */
package dorvefen.util.cinergi.ner;

import dorvefen.nlp.common.services.config.AbstractConfig;

public class NERConfig extends AbstractConfig
{
  private static final long serialVersionUID = 1L;
  private String keywordCRFModelFile = "/var/jdoe/cinergi/ner/run1/training.crf";

  public String getKeywordCRFModelFile()
  {
    return keywordCRFModelFile;
  }

  public void setKeywordCRFModelFile(final String keywordCRFModelFile)
  {
    this.keywordCRFModelFile = keywordCRFModelFile;
  }
}

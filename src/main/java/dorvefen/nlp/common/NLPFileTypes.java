package dorvefen.nlp.common;

/**
 * Enumeration of file types data can be read
 */
public enum NLPFileTypes {
    /**
     * Format of an input source that data can be read from.
     */
    INDEX_XML_FILE,         // an index XML file
    ABSTRACT_XML_FILE,      // an abstract XML file
    TEXT_FILE;              // a text file
    
}

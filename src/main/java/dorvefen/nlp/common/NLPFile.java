package dorvefen.nlp.common;

/**
 * A file handed from one pipeline stage to the next, with the kind of data it holds.
 */
public class NLPFile {
    protected String path;
    /** may be null when the kind is not known */
    protected NLPFileTypes type;

    public NLPFile(String path, NLPFileTypes type) {
        this.path = path;
        this.type = type;
    }

    public static NLPFile createIndexXmlFile(String path) {
        return new NLPFile(path, NLPFileTypes.INDEX_XML_FILE);
    }

    public static NLPFile createAbstractXmlFile(String path) {
        return new NLPFile(path, NLPFileTypes.ABSTRACT_XML_FILE);
    }

    public String getPath() {
        return path;
    }

    public boolean isOfType(NLPFileTypes aType) {
        return type == aType;
    }
}

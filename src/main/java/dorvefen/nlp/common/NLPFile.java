package dorvefen.nlp.common;

/**
 * A file handed from one pipeline stage to the next, with the kind of data it holds.
 */
public class NLPFile {
    protected String path;
    /** may be null when the kind is not known */
    protected NLPFileTypes type;

    /** ${home} in the path is expanded (the pipeline steps' mains name their files so). */
    public NLPFile(String path, NLPFileTypes type) {
        this.path = dorvefen.util.FileUtils.adjustPath(path);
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
        // Compared with ==; a file of unknown (null) type matches only isOfType(null).
        return type == aType;
    }
}

/*
 * Reads a text file one line at a time as ISO-8859-1, reading one line ahead so hasNext can tell
 * when the file is exhausted; the caller must call close when done.
 */
package dorvefen.nlp.common;

import dorvefen.util.FileUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Iterator;

/**
 *   Iterator for lines of a file. Lines are provided in ISO-8859-1 (Latin 1).
 */
public class LineIterator implements Iterator<Object> {

    protected BufferedReader in;

    protected String line;

    protected boolean hasNextLine = false;

    /**
     * True once the buffered line has been handed out, so the next hasNext reads a fresh one; it
     * starts true so the first hasNext reads.
     */
    protected boolean nextCalled = true;

    public LineIterator(String filePath) throws IOException {
        filePath = FileUtils.adjustPath(filePath);
        in = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), Charset.forName("ISO-8859-1")));
    }

    public void close() {
        FileUtils.close(in);
    }

    public boolean hasNext() {
        try {
            if (nextCalled) {
                line = in.readLine();
                hasNextLine = (line != null);
                nextCalled = false;
            }
            return hasNextLine;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public Object next() {
        // Makes sure a line is buffered first; once the file is exhausted this returns null
        // instead of throwing.
        hasNext();
        nextCalled = true;
        return line;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

}

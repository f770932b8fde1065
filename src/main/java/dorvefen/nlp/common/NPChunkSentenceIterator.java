package dorvefen.nlp.common;

import dorvefen.util.FileUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Iterator class that produces one sentence at time from a chunker result file. 
 * Generates a list of tokens contained in a sentence. 
 * Noun phrase tokens are merged and considered a single token.
 */
public class NPChunkSentenceIterator implements Iterator<Object>{
        
    protected BufferedReader in; 
    protected boolean hasNextLine = false;
    protected boolean nextCalled = true;
    protected List<String> tokenList = new ArrayList<String>();

    public NPChunkSentenceIterator(String chunkResultFile) throws IOException {
        in = new BufferedReader( new FileReader(chunkResultFile));
    }
    
    public boolean hasNext() {
        if (nextCalled) {
            // One sentence is prepared per next call; repeated hasNext calls do not skip
            // sentences.
            hasNextLine = prepSentence();
            nextCalled = false;
        }
        return hasNextLine;
    }
    
    protected boolean prepSentence() {
        String line;
        try {
            line = in.readLine();
            if (line == null)
                return false;
            // Input is one "word POS chunk" line per token, and a blank line ends the sentence. A
            // line with fewer than three fields throws NoSuchElementException.
            line = line.trim();
            tokenList.clear();
            StringBuffer buf = new StringBuffer();
            
            while (line.length() != 0) {
                StringTokenizer stok = new StringTokenizer(line);
                String word = stok.nextToken();
                stok.nextToken();  // skip the POS tag
                String chunkLabel = stok.nextToken();
                
                // An "I" token is added to the open phrase buffer. Any other label first flushes
                // that buffer; a "B" token then starts a new buffer with its own word, any other
                // label adds its word as a separate token.
                if (chunkLabel.equals("I")) {
                    buf.append(word).append(' ');
                } else {
                    if (buf.length() > 0) {
                        tokenList.add(buf.toString().trim());
                        buf = new StringBuffer();
                    }
                    if (chunkLabel.equals("B"))  // begin
                        buf.append(word).append(' ');
                    else
                        tokenList.add(word);
                }
                line = in.readLine();
                if (line == null)
                    break;
                line = line.trim();
            }
            // A buffered phrase still open when the blank line arrives is added to the list.
            if (buf.length() > 0)
                tokenList.add(buf.toString().trim());
            return true;
        } catch (IOException e) {
            return false;
        }
     }
   
   public Object next() {
        hasNext();
        nextCalled = true;
        // The same list object is reused and cleared on the next read, so callers must copy it if
        // they keep it.
        return tokenList;
    }

    public void close() {
        FileUtils.close(in);
    }
    
   public void remove() {
        throw new UnsupportedOperationException();
    }    
}

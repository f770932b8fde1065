/*
 * Echoes text to stdout and, when a filename is given, to a file as well, flushing after each
 * write. println also notifies the registered LogListeners, most recently added first, while print
 * does not.
 */
package dorvefen.util;

import dorvefen.nlp.event.LogListener;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class OutputMultiplexer {

    protected PrintWriter out;
    protected List<LogListener> logListeners = new ArrayList<LogListener>(1);

    /**
     * A null filename gives console-only output, the same as the no-argument constructor.
     */
    public OutputMultiplexer(String filename) throws IOException {
        if (filename != null) {
            filename = FileUtils.adjustPath(filename);
            out = new PrintWriter(new BufferedWriter(new FileWriter(filename)));
        }
    }

    public OutputMultiplexer() {
    }

    public void println(String msg) {
        if (out != null) {
            out.println(msg);
            out.flush();
        }
        System.out.println(msg);
        fireLogEvent(msg);
    }

    public void print(String msg) {
        if (out != null) {
            out.print(msg);
            out.flush();
        }
        System.out.print(msg);
    }

    public void shutdown() {
        FileUtils.close(out);
    }
    
    protected void fireLogEvent(String msg) {
        if (logListeners.isEmpty())
            return;
        // logListeners are notified in LIFO
        ListIterator<LogListener> iter = logListeners.listIterator(logListeners.size());
        while (iter.hasPrevious()) {
            LogListener l = iter.previous();
            l.logGenerated(msg);           
        }        
    }
        
    public void addLogListener(LogListener listener){
        logListeners.add(listener);
    }

    public void removeLogListener(LogListener listener){
        logListeners.remove(listener);
    }

}

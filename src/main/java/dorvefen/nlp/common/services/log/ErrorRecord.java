/*
 * Holds one error's message, optional stack trace and creation time in milliseconds, and writes
 * them as a block framed by dashed lines.
 */
package dorvefen.nlp.common.services.log;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;

public class ErrorRecord {
    protected long timeStamp;
    protected String message;
    protected String stackTrace;
    /**
     * Platform line separator, also used by ErrorLogService for its header line.
     */
    public static String newline = System.getProperty("line.separator");

    public ErrorRecord(String message, String stackTrace) {
        this.message = message;
        this.stackTrace = stackTrace;
        this.timeStamp = System.currentTimeMillis();
    }

    public void write(Writer out) throws IOException {
        out.write("Error:[" + new Date(timeStamp).toString() + "]");
        out.write(newline);
        out.write("---------------------------------------------------");
        out.write(newline);
        // an exception without a message leaves message null
        out.write(message != null ? message : "");
        out.write(newline);
        if (stackTrace != null) {
            out.write("Stacktrace:");
            out.write(newline);
            out.write(stackTrace);
            out.write(newline);
        }
        out.write("---------------------------------------------------");
        out.write(newline);
        // Flushing after every record puts each entry in the file right away, even though the
        // writer is buffered.
        out.flush();
    }
}

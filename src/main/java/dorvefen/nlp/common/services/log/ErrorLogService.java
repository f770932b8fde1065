/*
 * Appends error entries to a text file. The constructor opens the file in append mode and writes
 * the serviced class's canonical name as a header line, error builds an ErrorRecord from a message
 * and an optional throwable, and shutdown closes the writer.
 */
package dorvefen.nlp.common.services.log;

import dorvefen.util.FileUtils;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class ErrorLogService {
    BufferedWriter out = null;

    public ErrorLogService(String logFile, Class<?> classServiced) throws IOException {
        out = new BufferedWriter(new FileWriter(logFile, true));
        out.write(classServiced.getCanonicalName());
        out.write(ErrorRecord.newline);
    }

    public void shutdown() {
        FileUtils.close(out);
    }

    public void error(String message, Throwable t) {
        if (t == null && message == null) {
            System.err.println("ErrorLogService:: Cannot log empty/non-existent error message!");
            return;
        }

        // A throwable's full stack trace is captured as text, and when no message is given the
        // throwable's own message is used, which may itself be null.
        String stackTrace = null;
        if (t != null) {
            StringWriter sw = new StringWriter(1024);
            t.printStackTrace(new PrintWriter(sw));
            stackTrace = sw.toString();

            if (message == null) {
                message = t.getMessage();
            }
        }

        ErrorRecord er = new ErrorRecord(message, stackTrace);

        if (out != null) {
            try {
                er.write(out);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
}

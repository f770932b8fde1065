package dorvefen;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Runs a job and returns what it printed on System.out (UTF-8).
 */
public final class CapturedOut {
	public interface Job {
		void run() throws Exception;
	}

	private CapturedOut() {
	}

	public static String captureOut(Job job) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Autoflush, so everything printed is in bos when it is read.
		System.setOut(new PrintStream(bos, true, "UTF-8"));
		try {
			job.run();
		} finally {
			// Restored even if the job throws. Output from other threads meanwhile is captured
			// too.
			System.setOut(old);
		}
		return bos.toString("UTF-8");
	}
}

package dorvefen.nlp.sp.srl;

import static org.junit.Assert.assertEquals;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * SRLTool: its main opens the main window. Runs on its own Xvfb display, in a second JVM (the test
 * JVM may be headless).
 */
public class SRLToolTest {

	@Test
	public void mainShowsTheWindow() throws Exception {
		// With -displayfd 1, Xvfb picks a free display and prints its number on stdout, so no
		// fixed number can clash. stderr is discarded.
		Process xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", "1024x768x24")
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		try {
			// This line blocks until Xvfb has written the number, that is, until the display is
			// ready.
			String display = new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine();
			// The child uses the same java binary and class path, so it loads the same classes as
			// the test.
			ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"-cp", System.getProperty("java.class.path"), Shown.class.getName());
			pb.environment().put("DISPLAY", ":" + display);
			Process p = pb.redirectErrorStream(true).start();
			// The output is read to EOF before waitFor, so a full pipe cannot block the child.
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
			p.waitFor();
			// Only the last line is checked, since the program may print before it; the whole
			// output is the failure message.
			assertEquals(out, "shown=true", out.substring(out.lastIndexOf('\n') + 1));
		} finally {
			xvfb.destroy();
		}
	}

	/** Runs in the second JVM: starts the program and reports whether its window shows. */
	public static class Shown {
		public static void main(String[] args) throws Exception {
			SRLTool.main(new String[0]);
			// invokeAndWait runs on the event thread after the events that main queued.
			SwingUtilities.invokeAndWait(() -> {
				boolean shown = false;
				for (Frame f : Frame.getFrames()) {
					shown |= f instanceof SRLTool && f.isShowing();
				}
				System.out.println("shown=" + shown);
			});
			// This exit ends the JVM even though the window and AWT threads are still alive.
			System.exit(0);
		}
	}
}

package dorvefen.nlp.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the window on its own Xvfb display (in a second JVM, as the test JVM may be headless),
 * opens a hand-made index through File->Open, searches it and draws the selected tree through
 * Tools->"Create Parse Tree Image" (Graphviz dot).
 */
public class ParseTreeVisualizerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void openSearchAndDrawTheTree() throws Exception {
		File index = new File(getClass().getResource("/parsetree/small_index.xml").toURI());
		// -displayfd 1 makes Xvfb pick a free display and print its number on stdout, read below;
		// stderr is discarded so its pipe can never fill and stall it.
		Process xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", "1024x768x24")
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		try {
			String display = new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine();
			// Same classpath, with user.home set to the temporary folder so the image lands where
			// it is checked below.
			ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"-Duser.home=" + tmp.getRoot().getPath(), "-cp", System.getProperty("java.class.path"),
					Driven.class.getName(), index.getPath());
			pb.environment().put("DISPLAY", ":" + display);
			Process p = pb.redirectErrorStream(true).start();
			// Read to the end before waitFor, so a full pipe cannot block the child; stderr is
			// merged so a failure message shows it.
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
			p.waitFor();
			// Only the last line is compared, as the program may print before it: 3 sentences
			// loaded, 1 hit for the search.
			assertEquals(out, "loaded=3 found=1 image=true", out.substring(out.lastIndexOf('\n') + 1));
			assertTrue(new File(tmp.getRoot(), "dev/java/qametasearch/conf/tests/dot/pt.png").length() > 0);
		} finally {
			// Runs even when the child fails, so no Xvfb outlives the test.
			xvfb.destroy();
		}
	}

	/** Runs in the second JVM: starts the program, works its window and reports what it shows. */
	public static class Driven {
		/**
		 * Depth-first; a non-null text is compared as a button's text, so it may only be passed
		 * with an AbstractButton class.
		 */
		static <T> T find(Container c, Class<T> cls, String text) {
			for (Component k : c.getComponents()) {
				if (cls.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText())))
					return cls.cast(k);
				if (k instanceof Container) {
					T t = find((Container) k, cls, text);
					if (t != null)
						return t;
				}
			}
			return null;
		}

		static Window dialogWith(Class<?> cls) throws Exception {
			// Polls up to 200 times with 100 ms pauses, about 20 seconds, before giving up.
			for (int i = 0; i < 200; i++) {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && find(w, cls, null) != null)
						return w;
				Thread.sleep(100);
			}
			throw new Exception("no dialog with a " + cls.getSimpleName());
		}

		public static void main(String[] args) throws Exception {
			ParseTreeVisualizer.main(new String[0]);
			// One-element arrays let the lambdas hand values back to this thread.
			ParseTreeVisualizer[] f = new ParseTreeVisualizer[1];
			SwingUtilities.invokeAndWait(() -> {
				for (Frame fr : Frame.getFrames())
					if (fr instanceof ParseTreeVisualizer)
						f[0] = (ParseTreeVisualizer) fr;
			});
			// invokeLater, because onOpen shows a modal chooser and does not return until it
			// closes; waiting here would leave nobody to approve it.
			SwingUtilities.invokeLater(() -> f[0].onOpen());
			JFileChooser fc = find(dialogWith(JFileChooser.class), JFileChooser.class, null);
			SwingUtilities.invokeAndWait(() -> {
				fc.setSelectedFile(new File(args[0]));
				fc.approveSelection();
			});
			Container view = f[0].getContentPane();
			JList<?> list = find(view, JList.class, null);
			int[] counts = new int[2];
			// doClick runs the search listeners at once, so counts[1] already holds the result
			// size.
			SwingUtilities.invokeAndWait(() -> {
				counts[0] = list.getModel().getSize();
				find(view, JTextField.class, null).setText("(NNS Birds)");
				find(view, JButton.class, "Search").doClick();
				counts[1] = list.getModel().getSize();
				list.setSelectedIndex(0);
			});
			// Menu 1, item 0 is Tools->"Create Parse Tree Image"; posted without waiting, as its
			// image dialog may block as well.
			SwingUtilities.invokeLater(() -> f[0].getJMenuBar().getMenu(1).getItem(0).doClick());
			Window dlg = dialogWith(ScrollableImage.class);
			// A width above 100 shows that dot drew a real tree.
			boolean image = find(dlg, ScrollableImage.class, null).getIcon().getIconWidth() > 100;
			System.out.println("loaded=" + counts[0] + " found=" + counts[1] + " image=" + image);
			// Exits, as Swing's threads would keep the JVM alive while the parent reads its output
			// to the end.
			System.exit(0);
		}
	}
}

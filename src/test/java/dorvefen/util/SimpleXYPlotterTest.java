/*
 * Writes a data file with two series, starts an Xvfb server and runs the nested Shown class in a
 * child JVM on that display. Shown starts SimpleXYPlotter, paints each plot of the visible window
 * into an image on the Swing event thread, and prints a summary line. The parent compares the last
 * line of the child's merged output and destroys Xvfb in a finally block.
 */
package dorvefen.util;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the window on its own Xvfb display (in a second JVM, as the test JVM may be headless) with
 * a data file written by PlottingDataManager, and checks that each y column got its own plot with
 * a drawn curve.
 */
public class SimpleXYPlotterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainShowsOnePlotPerSeries() throws Exception {
		PlottingDataManager pdm = new PlottingDataManager();
		for (int i = 0; i < 5; i++) {
			// Five points per series: loss falls as 1, 0.5, 0.333… and accuracy rises as 0, 0.2, …
			// 0.8.
			pdm.addSeriesData(i, 1.0 / (i + 1), "loss", true);
			pdm.addSeriesData(i, i * 0.2, "accuracy", false);
		}
		File data = new File(tmp.getRoot(), "plot.dat");
		pdm.prepGnuplotDataFile(data.getAbsolutePath());

		// With -displayfd 1, Xvfb writes the display number it picked to its stdout, which is read
		// next. Its stderr is discarded.
		Process xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", "1024x768x24")
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		try {
			String display = new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine();
			ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"-cp", System.getProperty("java.class.path"), Shown.class.getName(), data.getAbsolutePath());
			// The display number gets a leading colon to form DISPLAY, so 5 becomes :5.
			pb.environment().put("DISPLAY", ":" + display);
			Process p = pb.redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			p.waitFor();
			// Only the last line of the trimmed output is compared, so other child output does not
			// matter. The whole output serves as the failure message.
			assertEquals(out, "plots=2 curve pixels in each=true", out.trim().substring(out.trim().lastIndexOf('\n') + 1));
		} finally {
			xvfb.destroy();
		}
	}

	/** Runs in the second JVM: starts the program and reports what the window shows. */
	public static class Shown {
		public static void main(String[] args) throws Exception {
			// The data file is passed along with the two series names loss and accuracy.
			SimpleXYPlotter.main(new String[] { args[0], "loss", "accuracy" });
			SwingUtilities.invokeAndWait(() -> {
				for (Frame f : Frame.getFrames()) {
					if (f instanceof SimpleXYPlotter && f.isVisible()) {
						// The first child of the content pane is taken as the container that holds
						// one component per plot.
						Container plots = (Container) ((SimpleXYPlotter) f).getContentPane().getComponent(0);
						boolean curves = true;
						for (Component c : plots.getComponents()) {
							// Each plot is painted off screen at its current size.
							BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
							c.paint(img.getGraphics());
							int blue = 0;
							for (int x = 0; x < img.getWidth(); x++) {
								for (int y = 0; y < img.getHeight(); y++) {
									Color px = new Color(img.getRGB(x, y));
									// A pixel counts as curve when it is strongly blue with little
									// red or green. A plot needs more than 50 such pixels for its
									// curve to count as drawn.
									if (px.getBlue() > 150 && px.getRed() < 100 && px.getGreen() < 100) {
										blue++;
									}
								}
							}
							curves &= blue > 50;
						}
						System.out.println("plots=" + plots.getComponentCount() + " curve pixels in each=" + curves);
					}
				}
			});
			// Ending the JVM explicitly keeps the open window from holding the child process, and
			// so the parent's read, open.
			System.exit(0);
		}
	}
}

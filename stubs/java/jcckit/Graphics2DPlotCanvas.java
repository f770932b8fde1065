// Stand-in for the plotting library JCCKit, which no registry serves: only the members this project calls, drawn with Java2D.
package jcckit;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.text.DecimalFormat;

import javax.swing.JPanel;

import jcckit.data.DataCurve;
import jcckit.data.DataPlot;
import jcckit.util.ConfigParameters;

/**
 * Plot canvas painted with Java2D: a frame with x and y axes, tic marks with values and axis
 * labels, and each curve as a polyline and/or circle symbols.
 * <p>
 * Settings read (under "plot/"): coordinateSystem/{xAxis,yAxis}/{minimum, maximum, axisLabel,
 * numberOfTics}; curveFactory/definitions (space separated names, used in turn for the curves)
 * and per definition curveFactory/&lt;name&gt;/{withLine, symbolFactory/className,
 * symbolFactory/size}. A symbol is drawn when a symbol factory class is named; its size is a
 * fraction of the canvas width.
 */
public class Graphics2DPlotCanvas extends GraphicsPlotCanvas {
	private static final String AXES = "plot/coordinateSystem/";
	private static final String CURVES = "plot/curveFactory/";
	private static final Color[] COLORS = { Color.BLUE, Color.RED, new Color(0, 128, 0),
			Color.MAGENTA, Color.ORANGE, Color.CYAN.darker(), Color.DARK_GRAY };

	private JPanel canvas;

	public Graphics2DPlotCanvas(ConfigParameters config) {
		super(config);
		canvas = new JPanel() {
			private static final long serialVersionUID = 1L;

			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				paintPlot((Graphics2D) g.create(), getWidth(), getHeight());
			}
		};
		canvas.setBackground(Color.WHITE);
		canvas.setPreferredSize(new Dimension(400, 250));
	}

	public Component getGraphicsCanvas() {
		return canvas;
	}

	private void paintPlot(Graphics2D g, int width, int height) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		FontMetrics fm = g.getFontMetrics();
		int fh = fm.getHeight();
		double xMin = config.getDouble(AXES + "xAxis/minimum", 0);
		double xMax = config.getDouble(AXES + "xAxis/maximum", 1);
		double yMin = config.getDouble(AXES + "yAxis/minimum", 0);
		double yMax = config.getDouble(AXES + "yAxis/maximum", 1);
		int xTics = config.getInt(AXES + "xAxis/numberOfTics", 6);
		int yTics = config.getInt(AXES + "yAxis/numberOfTics", 6);
		String xLabel = config.get(AXES + "xAxis/axisLabel", "x");
		String yLabel = config.get(AXES + "yAxis/axisLabel", "y");
		// a degenerate range (all values equal) is widened so the points still get a place
		if (xMax <= xMin) {
			xMax = xMin + 1;
		}
		if (yMax <= yMin) {
			yMax = yMin + 1;
		}

		// plot area inside margins for tic values and axis labels
		int left = 2 * fh + fm.stringWidth("-0.000E00");
		int right = 15;
		int top = fh;
		int bottom = 3 * fh;
		int pw = width - left - right;
		int ph = height - top - bottom;
		if (pw <= 0 || ph <= 0) {
			g.dispose();
			return;
		}

		g.setColor(Color.BLACK);
		g.drawRect(left, top, pw, ph);
		DecimalFormat xFormat = ticFormat(xMax - xMin, xTics);
		int lastEnd = Integer.MIN_VALUE;
		for (int i = 0; i < xTics; i++) {
			double v = xTics == 1 ? xMin : xMin + i * (xMax - xMin) / (xTics - 1);
			int px = left + (int) Math.round((v - xMin) / (xMax - xMin) * pw);
			g.drawLine(px, top + ph, px, top + ph + 4);
			String s = xFormat.format(v);
			int sx = px - fm.stringWidth(s) / 2;
			// a value that would run into the previous one is left out
			if (sx > lastEnd + 4) {
				g.drawString(s, sx, top + ph + 4 + fm.getAscent());
				lastEnd = sx + fm.stringWidth(s);
			}
		}
		DecimalFormat yFormat = ticFormat(yMax - yMin, yTics);
		int lastTop = Integer.MAX_VALUE;
		for (int i = 0; i < yTics; i++) {
			double v = yTics == 1 ? yMin : yMin + i * (yMax - yMin) / (yTics - 1);
			int py = top + ph - (int) Math.round((v - yMin) / (yMax - yMin) * ph);
			g.drawLine(left - 4, py, left, py);
			String s = yFormat.format(v);
			if (py + fh / 2 < lastTop) {
				g.drawString(s, left - 6 - fm.stringWidth(s), py + fm.getAscent() / 2);
				lastTop = py - fh / 2;
			}
		}
		g.drawString(xLabel, left + (pw - fm.stringWidth(xLabel)) / 2, height - fm.getDescent() - 2);
		AffineTransform at = g.getTransform();
		g.translate(fm.getAscent() + 2, top + (ph + fm.stringWidth(yLabel)) / 2);
		g.rotate(-Math.PI / 2);
		g.drawString(yLabel, 0, 0);
		g.setTransform(at);

		if (dataPlot != null) {
			String[] defs = config.get(CURVES + "definitions", "curve").trim().split("\\s+");
			g.clipRect(left, top, pw + 1, ph + 1);
			for (int c = 0; c < dataPlot.getNumberOfElements(); c++) {
				String def = CURVES + defs[c % defs.length] + "/";
				boolean withLine = config.getBoolean(def + "withLine", true);
				String symbolClass = config.get(def + "symbolFactory/className", null);
				double symbolSize = config.getDouble(def + "symbolFactory/size", 0.01) * width;
				DataCurve curve = dataPlot.getElement(c);
				g.setColor(COLORS[c % COLORS.length]);
				g.setStroke(new BasicStroke(1.2f));
				Path2D.Double path = new Path2D.Double();
				for (int i = 0; i < curve.getNumberOfElements(); i++) {
					double px = left + (curve.getElement(i).getX() - xMin) / (xMax - xMin) * pw;
					double py = top + ph - (curve.getElement(i).getY() - yMin) / (yMax - yMin) * ph;
					if (i == 0) {
						path.moveTo(px, py);
					} else {
						path.lineTo(px, py);
					}
					// Any named symbol factory class gives the same circle here. JCCKit instead
					// builds the class named under symbolFactory/className and draws that
					// factory's own shape.
					if (symbolClass != null) {
						g.draw(new Ellipse2D.Double(px - symbolSize / 2, py - symbolSize / 2,
								symbolSize, symbolSize));
					}
				}
				if (withLine && curve.getNumberOfElements() > 1) {
					g.draw(path);
				}
			}
		}
		g.dispose();
	}

	/**
	 * Format of the tic values: as many decimals as the tic spacing needs, or scientific notation
	 * for very large or small ranges.
	 */
	private static DecimalFormat ticFormat(double range, int tics) {
		if (range >= 1e6 || range < 1e-4) {
			return new DecimalFormat("0.##E0");
		}
		double step = tics > 1 ? range / (tics - 1) : range;
		int decimals = Math.max(0, (int) Math.ceil(-Math.log10(step)) + 1);
		StringBuilder pattern = new StringBuilder("0");
		if (decimals > 0) {
			pattern.append('.');
			for (int i = 0; i < decimals; i++) {
				pattern.append('#');
			}
		}
		return new DecimalFormat(pattern.toString());
	}
}

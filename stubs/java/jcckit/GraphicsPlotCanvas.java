// Stand-in for the plotting library JCCKit, which no registry serves: only the members this project calls, drawn with Java2D.
package jcckit;

import java.awt.Component;

import jcckit.data.DataPlot;
import jcckit.util.ConfigParameters;

/**
 * Draws the curves of a connected DataPlot in an AWT/Swing component, set up by the "plot/..."
 * settings.
 */
public abstract class GraphicsPlotCanvas {
	protected ConfigParameters config;
	protected DataPlot dataPlot;

	public GraphicsPlotCanvas(ConfigParameters config) {
		this.config = config;
	}

	/** Sets the data to draw and repaints. */
	public void connect(DataPlot dataPlot) {
		// In JCCKit, connect also listens to the plot, so curves or points added later repaint the
		// canvas. Here the canvas repaints only on this call.
		this.dataPlot = dataPlot;
		getGraphicsCanvas().repaint();
	}

	/** The component the plot is drawn in. */
	public abstract Component getGraphicsCanvas();
}

/*
 * A window that shows one JCCKit line plot per XYPlot, stacked vertically. prepareCanvas turns
 * paired arrays into a data curve and computes the axis ranges, and createPlotCanvas passes those
 * ranges to JCCKit through a Properties object. main reads a whitespace column file, uses column 0
 * as x and shows every other column as its own plot.
 */
package dorvefen.util;

import dorvefen.nlp.common.CharSetEncoding;
import guilib.AppFrame;

import java.awt.GridLayout;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.JPanel;

import jcckit.Graphics2DPlotCanvas;
import jcckit.GraphicsPlotCanvas;
import jcckit.data.DataCurve;
import jcckit.data.DataPlot;
import jcckit.data.DataPoint;
import jcckit.util.ConfigParameters;
import jcckit.util.PropertiesBasedConfigData;

public class SimpleXYPlotter extends AppFrame {

	private static final long serialVersionUID = -5474446127115140753L;

	public SimpleXYPlotter(int width, int height) {
		super(width, height);
	}

	/**
	 * Holds the arrays by reference; x and y are read index by index, so y needs at least x.length
	 * entries.
	 */
	public static class XYPlot {
		double[] x;
		double[] y;
		String xlabel;
		String ylabel;
		XYPlot next;
		
		public XYPlot(double[] x, double[] y, String xlabel, String ylabel) {
			this.x = x;
			this.y = y;
			this.xlabel = xlabel;
			this.ylabel = ylabel;
		}
		
		public XYPlot() {
			
		}
	}
	
	public void showGraphs(Map<String, XYPlot> xyPlotMap) {
		int numGraphs = xyPlotMap.size();
		// One column and one row per plot with 3-pixel gaps, filled in the map's iteration order
		// from top to bottom; startup runs only after the panel is in place.
		JPanel panel = new JPanel(new GridLayout(numGraphs, 1, 3, 3));
		for (XYPlot xyPlot : xyPlotMap.values()) {
			GraphicsPlotCanvas pc = prepareCanvas(xyPlot.x, xyPlot.y, xyPlot.xlabel, xyPlot.ylabel);
			panel.add(pc.getGraphicsCanvas());
		}
		getContentPane().add(panel);
		super.startup();
	}
	
    public GraphicsPlotCanvas prepareCanvas(double [] x, double [] y, String xLabel, String yLabel) {
        DataPlot dataPlot = new DataPlot();
        DataCurve curve = new DataCurve("");
        for (int i=0; i<x.length; i++) {
            curve.addElement(new DataPoint(x[i], y[i]));            
        }
        dataPlot.addElement(curve);
        // pad the y range by 5% on each side
        GraphicsPlotCanvas plotCanvas = createPlotCanvas(findMin(x), 
                                                         findMax(x), 
                                                         findMin(y)-(0.05*(findMax(y)-findMin(y))), 
                                                         findMax(y)+(0.05*(findMax(y)-findMin(y))), 
                                                         xLabel,
                                                         yLabel);
        // Worked example of the padding: y spanning 10 to 30 gives a y axis from 9 to 31, while
        // the x axis is left unpadded.
        plotCanvas.connect(dataPlot);
        return plotCanvas;
    }
    
    private GraphicsPlotCanvas createPlotCanvas(double minX, 
            									double maxX, 
            									double minY, 
            									double maxY, 
            									String xLabel, 
            									String yLabel) {
        Properties props = new Properties();
        ConfigParameters config = new ConfigParameters(new PropertiesBasedConfigData(props));
        
        if (xLabel != null) {
        	props.setProperty("plot/coordinateSystem/xAxis/axisLabel", xLabel);
        }
        if (yLabel != null) {
        	props.setProperty("plot/coordinateSystem/yAxis/axisLabel", yLabel);            
        }
        // Hides the legend and defines a single curve style named "curve" that joins points with
        // lines and marks them with small circles.
        props.put("plot/legendVisible", "false");
        props.put("plot/curveFactory/definitions", "curve");
        props.put("plot/curveFactory/curve/withLine", "true");
        props.put("plot/coordinateSystem/yAxis/maximum", 
                  String.valueOf(maxY));
        props.put("plot/coordinateSystem/yAxis/minimum", 
                  String.valueOf(minY));
        props.put("plot/coordinateSystem/xAxis/minimum", 
                  String.valueOf(minX));
        props.put("plot/coordinateSystem/xAxis/maximum", 
                  String.valueOf(maxX));
        props.put("plot/coordinateSystem/xAxis/numberOfTics", 
                "15");
        props.put("plot/curveFactory/curve/symbolFactory/className", 
                "jcckit.plot.CircleSymbolFactory");
        props.put("plot/curveFactory/curve/symbolFactory/size", "0.015");
        props.put("plot/curveFactory/curve/initialHintForNextPoint/className", 
                "jcckit.plot.ShapeAttributesHint");
        
        return new Graphics2DPlotCanvas(config);
    }
    
    private double findMax(double [] x) {
        // Starts at -Double.MAX_VALUE because Double.MIN_VALUE is the smallest positive double; an
        // empty array returns this starting value unchanged.
        double max = -Double.MAX_VALUE;
        for (int i=0; i<x.length; i++) {
            if (x[i] > max)
                max = x[i];
        }
        return max;
    }

    private double findMin(double[] x) {
        double min = Double.MAX_VALUE;
        for (int i=0; i<x.length; i++) {
            if (x[i] < min)
                min = x[i];
        }
        return min;
    }

    /**
     * Shows each y column of a data file written by PlottingDataManager.prepGnuplotDataFile (lines
     * of "x y1 y2 ...") as its own plot against x. Usage: SimpleXYPlotter &lt;data file&gt; [y label ...]
     */
    public static void main(String[] args) throws Exception {
        String[] lines = FileUtils.readLines(args[0], true, CharSetEncoding.UTF8);
        // The token count of the first line fixes the number of columns read from every line.
        int numCols = lines[0].trim().split("\\s+").length;
        double[][] cols = new double[numCols][lines.length];
        for (int i = 0; i < lines.length; i++) {
            String[] toks = lines[i].trim().split("\\s+");
            for (int j = 0; j < numCols; j++) {
                cols[j][i] = Double.parseDouble(toks[j]);
            }
        }
        Map<String, XYPlot> xyPlotMap = new LinkedHashMap<String, XYPlot>();
        for (int j = 1; j < numCols; j++) {
            // args[j] labels column j, so args[1] names the first y column, and missing labels
            // default to "y" plus the index; the map is keyed by label, so a repeated label
            // replaces the earlier plot.
            String yLabel = j < args.length ? args[j] : "y" + j;
            xyPlotMap.put(yLabel, new XYPlot(cols[0], cols[j], "x", yLabel));
        }
        new SimpleXYPlotter(800, 600).showGraphs(xyPlotMap);
    }
}

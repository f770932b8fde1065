// Stand-in for the plotting library JCCKit, which no registry serves: only the members this project calls, drawn with Java2D.
package jcckit.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The curves of one plot.
 */
public class DataPlot {
	private List<DataCurve> curves = new ArrayList<DataCurve>();

	public DataPlot() {
	}

	public void addElement(DataCurve curve) {
		curves.add(curve);
	}

	public int getNumberOfElements() {
		return curves.size();
	}

	public DataCurve getElement(int i) {
		return curves.get(i);
	}
}

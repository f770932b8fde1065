// Stand-in for the plotting library JCCKit, which no registry serves: only the members this project calls, drawn with Java2D.
package jcckit.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled sequence of points, drawn in the order they were added.
 */
public class DataCurve {
	private String title;
	private List<DataPoint> points = new ArrayList<DataPoint>();

	public DataCurve(String title) {
		this.title = title;
	}

	public void addElement(DataPoint point) {
		points.add(point);
	}

	public int getNumberOfElements() {
		return points.size();
	}

	public DataPoint getElement(int i) {
		return points.get(i);
	}
}

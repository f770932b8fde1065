// Stand-in for the plotting library JCCKit, which no registry serves: only the members this project calls, drawn with Java2D.
package jcckit.data;

public class DataPoint {
	private double x;
	private double y;

	public DataPoint(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}
}

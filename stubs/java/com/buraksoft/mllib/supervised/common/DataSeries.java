// Stand-in for the maker's ML library (com.buraksoft.mllib), not served by any registry: a series of
// (x, y) points, e.g. the training error of each MLP epoch.
package com.buraksoft.mllib.supervised.common;

import gnu.trove.TDoubleArrayList;

public class DataSeries
{
	TDoubleArrayList xList = new TDoubleArrayList();
	TDoubleArrayList yList = new TDoubleArrayList();

	public DataSeries()
	{
	}

	public void add(double x, double y)
	{
		xList.add(x);
		yList.add(y);
	}

	public int size()
	{
		return xList.size();
	}

	public double getX(int i)
	{
		return xList.get(i);
	}

	public double getY(int i)
	{
		return yList.get(i);
	}
}

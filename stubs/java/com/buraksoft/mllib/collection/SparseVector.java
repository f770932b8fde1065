// Stand-in for the maker's ML library (com.buraksoft.mllib), not served by any registry: a sparse
// vector of (feature index, value) pairs kept in ascending index order, as in SVMlight data lines.
package com.buraksoft.mllib.collection;

import java.io.Serializable;
import java.util.Arrays;

public class SparseVector implements Serializable
{
	private static final long serialVersionUID = 1L;
	int[] indices;
	float[] values;
	int size = 0;

	public SparseVector(int capacity)
	{
		indices = new int[Math.max(capacity, 1)];
		values = new float[indices.length];
	}

	/**
	 * Adds a pair; an index that is out of order is inserted at its place, a repeated index
	 * replaces the earlier value.
	 */
	public void add(int idx, float val)
	{
		int pos = size;
		while (pos > 0 && indices[pos - 1] > idx)
		{
			pos--;
		}
		if (pos > 0 && indices[pos - 1] == idx)
		{
			values[pos - 1] = val;
			return;
		}
		if (size == indices.length)
		{
			indices = Arrays.copyOf(indices, size * 2);
			values = Arrays.copyOf(values, size * 2);
		}
		System.arraycopy(indices, pos, indices, pos + 1, size - pos);
		System.arraycopy(values, pos, values, pos + 1, size - pos);
		indices[pos] = idx;
		values[pos] = val;
		size++;
	}

	public int size()
	{
		return size;
	}

	public int getIndex(int i)
	{
		return indices[i];
	}

	public float getValue(int i)
	{
		return values[i];
	}

	public int getMaxIndex()
	{
		return size == 0 ? 0 : indices[size - 1];
	}

	public double dot(SparseVector o)
	{
		double sum = 0;
		int i = 0, j = 0;
		while (i < size && j < o.size)
		{
			if (indices[i] == o.indices[j])
			{
				sum += (double) values[i] * o.values[j];
				i++;
				j++;
			}
			else if (indices[i] < o.indices[j])
			{
				i++;
			}
			else
			{
				j++;
			}
		}
		return sum;
	}

	/**
	 * The pairs as "idx:val" separated by single spaces, the SVMlight notation.
	 */
	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder(size * 8);
		for (int i = 0; i < size; i++)
		{
			if (i > 0)
			{
				buf.append(' ');
			}
			buf.append(indices[i]).append(':').append(formatValue(values[i]));
		}
		return buf.toString();
	}

	static String formatValue(float v)
	{
		if (v == Math.rint(v) && Math.abs(v) < 1e9)
		{
			return String.valueOf((long) v);
		}
		return String.valueOf(v);
	}
}

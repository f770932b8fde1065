// Stand-in for the maker's ML library (com.buraksoft.mllib), not served by any registry: one
// instance of an SVMlight data file, "label idx:val ... # comment", whose id is the first number of
// the comment.
package com.buraksoft.mllib.data;

import com.buraksoft.mllib.collection.SparseVector;

import java.io.Serializable;

public class FeatureVector implements Serializable
{
	private static final long serialVersionUID = 1L;
	protected int label;
	protected SparseVector vector;
	protected String comment;
	protected int id;

	public FeatureVector(int label, SparseVector sv, String comment, int id)
	{
		this.label = label;
		this.vector = sv;
		this.comment = comment;
		this.id = id;
	}

	public int getLabel()
	{
		return label;
	}

	public void setLabel(int label)
	{
		this.label = label;
	}

	public SparseVector getVector()
	{
		return vector;
	}

	public String getComment()
	{
		return comment;
	}

	public int getId()
	{
		return id;
	}

	/**
	 * Parses one SVMlight line. Without a label the line holds only "idx:val" pairs (as in the
	 * support vector lines of a model file, after their alpha*y). "qid:n" tokens are skipped.
	 */
	public static FeatureVector parse(String line, boolean hasLabel)
	{
		String comment = null;
		int idx = line.indexOf('#');
		if (idx != -1)
		{
			comment = line.substring(idx + 1).trim();
			line = line.substring(0, idx);
		}
		line = line.trim();
		String[] toks = line.length() == 0 ? new String[0] : line.split("\\s+");
		int label = 0;
		int start = 0;
		if (hasLabel)
		{
			if (toks.length == 0)
			{
				throw new IllegalArgumentException("No label in line:" + line);
			}
			label = (int) Double.parseDouble(toks[0]);
			start = 1;
		}
		SparseVector sv = new SparseVector(toks.length - start);
		for (int i = start; i < toks.length; i++)
		{
			int colon = toks[i].indexOf(':');
			if (colon == -1)
			{
				throw new IllegalArgumentException("Not a feature '" + toks[i] + "' in line:" + line);
			}
			String name = toks[i].substring(0, colon);
			if (name.equals("qid"))
			{
				continue;
			}
			sv.add(Integer.parseInt(name), Float.parseFloat(toks[i].substring(colon + 1)));
		}
		return new FeatureVector(label, sv, comment, idFromComment(comment));
	}

	static int idFromComment(String comment)
	{
		if (comment == null || comment.length() == 0)
		{
			return -1;
		}
		String first = comment.split("\\s+")[0];
		try
		{
			int id = Integer.parseInt(first);
			return id >= 0 ? id : -1;
		}
		catch (NumberFormatException nfe)
		{
			return -1;
		}
	}

	/**
	 * The instance as an SVMlight line, the comment (if any) after " # ".
	 */
	public String toSvmLightLine()
	{
		StringBuilder buf = new StringBuilder();
		buf.append(label);
		if (vector.size() > 0)
		{
			buf.append(' ').append(vector.toString());
		}
		if (comment != null)
		{
			buf.append(" # ").append(comment);
		}
		return buf.toString();
	}
}

// Stand-in for the maker's ML library (com.buraksoft.mllib), not served by any registry: a fault in
// an MLP's data, weights or set-up.
package com.buraksoft.mllib.supervised.numeric;

public class MLPException extends Exception
{
	private static final long serialVersionUID = 1L;

	public MLPException(String msg)
	{
		super(msg);
	}
}

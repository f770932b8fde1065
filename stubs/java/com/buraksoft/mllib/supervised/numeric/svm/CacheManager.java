// Stand-in for the maker's ML library (com.buraksoft.mllib), not served by any registry: the
// kernel cache setting of the SMO trainer, handed on to libsvm's kernel cache (an LRU cache of
// kernel columns).
package com.buraksoft.mllib.supervised.numeric.svm;

public class CacheManager
{
	int sizeKB;
	boolean useLRU;
	boolean verbose;

	/**
	 * @param sizeKB the cache size in kilobytes
	 * @param useLRU libsvm's cache always evicts the least recently used column
	 * @param verbose if true, the trainer prints the cache size
	 */
	public CacheManager(int sizeKB, boolean useLRU, boolean verbose)
	{
		this.sizeKB = sizeKB;
		this.useLRU = useLRU;
		this.verbose = verbose;
	}

	/** the size in megabytes, as libsvm takes it */
	public double getSizeMB()
	{
		return sizeKB / 1024.0;
	}

	public boolean isVerbose()
	{
		return verbose;
	}
}

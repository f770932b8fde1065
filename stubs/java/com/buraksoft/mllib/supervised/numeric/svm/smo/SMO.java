// Stand-in for the maker's ML library (com.buraksoft.mllib), not served by any registry. Of the SMO
// trainer the project calls only its parameter grid helper; the project carries the same helper as
// dorvefen.nlp.sp.Permutation, and SMO.Permutation points at it. Training is in SMOWSO2Trainer.
package com.buraksoft.mllib.supervised.numeric.svm.smo;

import java.util.List;
import java.util.Map;

public class SMO
{
	public static class Permutation extends dorvefen.nlp.sp.Permutation
	{
		public Permutation(Map<String, List<Double>> paramGridMap)
		{
			super(paramGridMap);
		}
	}
}

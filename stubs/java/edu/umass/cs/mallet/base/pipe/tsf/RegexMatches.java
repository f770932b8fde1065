// Stand-in for the old MALLET 0.4 API (edu.umass.cs.mallet.base), which no registry serves: the called members, handing on to cc.mallet 2.0.8.
package edu.umass.cs.mallet.base.pipe.tsf;

import edu.umass.cs.mallet.base.pipe.Pipe;
import edu.umass.cs.mallet.base.types.Instance;

import java.util.regex.Pattern;

/**
 * Sets the feature named featureName to 1 on each token whose text matches the pattern.
 * The work is done by cc.mallet's RegexMatches.
 */
public class RegexMatches extends Pipe {
	private static final long serialVersionUID = 1L;

	protected cc.mallet.pipe.tsf.RegexMatches ccPipe;

	public RegexMatches(String featureName, Pattern regex) {
		ccPipe = new cc.mallet.pipe.tsf.RegexMatches(featureName, regex);
	}

	public Instance pipe(Instance carrier) {
		ccPipe.pipe(carrier);
		return carrier;
	}
}

/*
 * Pairs an IEPatternRegex with a Pattern from the fsa transducer package and exposes both through
 * getters.
 */
package dorvefen.nlp.ie.nominalization;

import dorvefen.nlp.ie.transducers.fsa.Pattern;

public class PrecompiledPattern {
	IEPatternRegex pregex;
	Pattern p;
	
	public PrecompiledPattern(IEPatternRegex pregex, Pattern p) {
		super();
		this.pregex = pregex;
		this.p = p;
	}

	public IEPatternRegex getPregex() {
		return pregex;
	}

	public Pattern getP() {
		return p;
	}
}

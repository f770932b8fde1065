// Stand-in for the NOMLEX reader nlplib.nomlex, which no registry serves: the called members, reading NOMLEX lexicon files.
package nlplib.nomlex.dom;

import java.io.Serializable;

/**
 * One way the nominalization takes the verb's subject (an element of :VERB-SUBJ).
 */
public class VerbSubj implements Serializable {
	private static final long serialVersionUID = 1L;

	protected int code;
	protected PVal pval;

	public VerbSubj(int code, PVal pval) {
		this.code = code;
		this.pval = pval;
	}

	/**
	 * @return 1 DET-POSS (possessive), 2 N-N-MOD (bare noun modifier), 3 PP, 0 any other
	 */
	public int getCode() {
		return code;
	}

	/** The prepositions of a PP; null when the element has no :PVAL. */
	public PVal getPval() {
		return pval;
	}
}

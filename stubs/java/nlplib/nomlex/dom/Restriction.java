// Stand-in for the NOMLEX reader nlplib.nomlex, which no registry serves: the called members, reading NOMLEX lexicon files.
package nlplib.nomlex.dom;

import java.io.Serializable;

/**
 * One position allowed for an argument of a verb subcategorization frame (an element of its
 * :SUBJECT, :OBJECT or :IND-OBJ list); the subclass tells which argument.
 */
public abstract class Restriction implements Serializable {
	private static final long serialVersionUID = 1L;

	protected int code;
	protected PVal pval;

	protected Restriction(int code, PVal pval) {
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

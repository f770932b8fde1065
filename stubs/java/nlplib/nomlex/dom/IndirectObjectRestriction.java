// Stand-in for the NOMLEX reader nlplib.nomlex, which no registry serves: the called members, reading NOMLEX lexicon files.
package nlplib.nomlex.dom;

/**
 * A position of the frame's :IND-OBJ argument.
 */
public class IndirectObjectRestriction extends Restriction {
	private static final long serialVersionUID = 1L;

	public IndirectObjectRestriction(int code, PVal pval) {
		super(code, pval);
	}
}

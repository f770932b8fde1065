// Stand-in for the NOMLEX reader nlplib.nomlex, which no registry serves: the called members, reading NOMLEX lexicon files.
package nlplib.nomlex.dom;

/**
 * A position of the frame's :SUBJECT argument.
 */
public class SubjectRestriction extends Restriction {
	private static final long serialVersionUID = 1L;

	public SubjectRestriction(int code, PVal pval) {
		super(code, pval);
	}
}

// Stand-in for the NOMLEX reader nlplib.nomlex, which no registry serves: the called members, reading NOMLEX lexicon files.
package nlplib.nomlex.dom;

/**
 * A position of the frame's :OBJECT argument.
 */
public class ObjectRestriction extends Restriction {
	private static final long serialVersionUID = 1L;

	public ObjectRestriction(int code, PVal pval) {
		super(code, pval);
	}
}

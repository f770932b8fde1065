// Stand-in for the NOMLEX reader nlplib.nomlex, which no registry serves: the called members, reading NOMLEX lexicon files.
package nlplib.nomlex.dom;

import java.io.Serializable;
import java.util.List;

/**
 * One frame of :VERB-SUBC, e.g. (NOM-NP-PP :OBJECT ((DET-POSS) (PP :PVAL ("of"))) :PVAL ("to")).
 */
public class VerbSubcategorization implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String verbSubCatClass;
	protected List<Restriction> restrictions;
	protected PVal pval;

	public VerbSubcategorization(String verbSubCatClass, List<Restriction> restrictions,
			PVal pval) {
		this.verbSubCatClass = verbSubCatClass;
		this.restrictions = restrictions;
		this.pval = pval;
	}

	/** The frame's class, e.g. "NOM-NP". */
	public String getVerbSubCatClass() {
		return verbSubCatClass;
	}

	/** The positions of the frame's subject, object and indirect object, in lexicon order. */
	public List<Restriction> getRestrictions() {
		return restrictions;
	}

	/** The prepositions of the frame's PP complement; null when the frame has no :PVAL. */
	public PVal getPval() {
		return pval;
	}
}

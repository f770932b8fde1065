// Stand-in for the NOMLEX reader nlplib.nomlex, which no registry serves: the called members, reading NOMLEX lexicon files.
package nlplib.nomlex.dom;

import java.io.Serializable;
import java.util.List;

/**
 * One NOMLEX entry. Strings are kept as written in the lexicon, quotes included; lists are empty
 * when the entry lacks the keyword.
 */
public class Nominalization implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String orth;
	protected String plural;
	protected List<NomType> nomTypes;
	protected List<VerbSubj> verbSubjectList;
	protected List<VerbSubcategorization> verbSubcList;
	protected List<SOAttribute> subjAttrList;
	protected List<SOAttribute> objAttrList;

	public Nominalization(String orth, String plural, List<NomType> nomTypes,
			List<VerbSubj> verbSubjectList, List<VerbSubcategorization> verbSubcList,
			List<SOAttribute> subjAttrList, List<SOAttribute> objAttrList) {
		this.orth = orth;
		this.plural = plural;
		this.nomTypes = nomTypes;
		this.verbSubjectList = verbSubjectList;
		this.verbSubcList = verbSubcList;
		this.subjAttrList = subjAttrList;
		this.objAttrList = objAttrList;
	}

	/** :ORTH, e.g. "\"destruction\"". */
	public String getOrth() {
		return orth;
	}

	/** :PLURAL when it is a word; null when absent or *NONE*. */
	public String getPlural() {
		return plural;
	}

	public List<NomType> getNomTypes() {
		return nomTypes;
	}

	public List<VerbSubj> getVerbSubjectList() {
		return verbSubjectList;
	}

	public List<VerbSubcategorization> getVerbSubcList() {
		return verbSubcList;
	}

	public List<SOAttribute> getSubjAttrList() {
		return subjAttrList;
	}

	public List<SOAttribute> getObjAttrList() {
		return objAttrList;
	}
}

// Stand-in for the NOMLEX reader nlplib.nomlex, which no registry serves: the called members, reading NOMLEX lexicon files.
package nlplib.nomlex.dom;

import java.io.Serializable;
import java.util.List;

/**
 * A :PVAL value: the prepositions of a PP, as written in the lexicon (with their quotes).
 */
public class PVal implements Serializable {
	private static final long serialVersionUID = 1L;

	protected List<String> values;

	public PVal(List<String> values) {
		this.values = values;
	}

	public List<String> getValues() {
		return values;
	}
}

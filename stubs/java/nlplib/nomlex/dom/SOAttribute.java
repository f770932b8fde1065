// Stand-in for the NOMLEX reader nlplib.nomlex, which no registry serves: the called members, reading NOMLEX lexicon files.
package nlplib.nomlex.dom;

import java.io.Serializable;

/**
 * A semantic attribute of the subject or object (an element of :SUBJ-ATTRIBUTE or
 * :OBJ-ATTRIBUTE), e.g. (HUMAN) or its negation (NOT-HUMAN).
 */
public class SOAttribute implements Serializable {
	private static final long serialVersionUID = 1L;

	protected int code;
	protected boolean notSet;

	public SOAttribute(int code, boolean notSet) {
		this.code = code;
		this.notSet = notSet;
	}

	/**
	 * @return 1 UNIT, 2 HUMAN, 3 COMMUNICATOR, 4 LOCATION, 5 REFLEXIVE, 6 TIME, 0 any other
	 */
	public int getCode() {
		return code;
	}

	/** True for a negated attribute (written with a NOT- prefix). */
	public boolean isNotSet() {
		return notSet;
	}
}

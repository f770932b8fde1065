// Stand-in for the NOMLEX reader nlplib.nomlex, which no registry serves: the called members, reading NOMLEX lexicon files.
package nlplib.nomlex.dom;

import java.io.Serializable;

/**
 * One :NOM-TYPE of an entry.
 */
public class NomType implements Serializable {
	private static final long serialVersionUID = 1L;

	protected int type;

	public NomType(int type) {
		this.type = type;
	}

	/**
	 * @return 1 VERB-NOM, 2 SUBJECT, 3 OBJECT, 4 IND-OBJ, 5 VERB-PART, 6 SUBJECT-PART,
	 *         7 OBJECT-PART, 8 IND-OBJ-PART, 0 any other type
	 */
	public int getType() {
		return type;
	}
}

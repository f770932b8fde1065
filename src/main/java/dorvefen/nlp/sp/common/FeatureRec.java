package dorvefen.nlp.sp.common;

/**
 * One feature (an "ft" element) of an instance read back from a data instance to XML map file:
 * its name, index, position in the global feature vector and its text value.
 */
public class FeatureRec {
	String name;
	int idx;
	int fIdx;
	public String value;

	public FeatureRec(String name, int idx, int fIdx) {
		this.name = name;
		this.idx = idx;
		this.fIdx = fIdx;
	}

	public String getName() {
		return name;
	}

	public int getIdx() {
		return idx;
	}

	public int getFIdx() {
		return fIdx;
	}

	public String getValue() {
		return value;
	}
}

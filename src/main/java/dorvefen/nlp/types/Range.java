package dorvefen.nlp.types;

/**
 * A character span in a sentence, given by its start and end offsets. Most callers treat the end
 * as exclusive, as in <code>sentence.substring(r.getStartIdx(), r.getEndIdx())</code>.
 * Two ranges are equal when both offsets are equal.
 */
public class Range implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	protected int startIdx;
	protected int endIdx;

	public Range(int startIdx, int endIdx) {
		this.startIdx = startIdx;
		this.endIdx = endIdx;
	}

	public int getStartIdx() {
		return startIdx;
	}

	public int getEndIdx() {
		return endIdx;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Range)) {
			return false;
		}
		Range other = (Range) o;
		return startIdx == other.startIdx && endIdx == other.endIdx;
	}

	@Override
	public int hashCode() {
		return 31 * startIdx + endIdx;
	}

	@Override
	public String toString() {
		return "(" + startIdx + "," + endIdx + ")";
	}
}

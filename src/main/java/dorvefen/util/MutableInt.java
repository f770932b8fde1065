package dorvefen.util;

/**
 * An int counter that can be kept in a collection and incremented in place.
 */
public class MutableInt {
	protected int value;

	/**
	 * Starts at the given value; no range check, so it may start negative.
	 */
	public MutableInt(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Not synchronized, so concurrent increments of one counter can be lost.
	 */
	public void incr() {
		value++;
	}
}

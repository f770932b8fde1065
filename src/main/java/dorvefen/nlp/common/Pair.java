/*
 * Holds two values fixed by the constructor; the final fields keep getters returning the same
 * references.
 */
package dorvefen.nlp.common;

/**
 * An immutable pair of values.
 */
public class Pair<A, B> {
	protected final A first;
	protected final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}
}

/*
 * Holds three values set once by the constructor; the final fields mean each getter always returns
 * the same reference.
 */
package dorvefen.nlp.common;

/**
 * An immutable triple of values.
 */
public class Triple<A, B, C> {
	protected final A first;
	protected final B second;
	protected final C third;

	public Triple(A first, B second, C third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

	public C getThird() {
		return third;
	}
}

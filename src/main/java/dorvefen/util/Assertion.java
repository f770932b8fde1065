package dorvefen.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Checks that are always on, unlike the assert keyword: a failed check stops the process with a
 * RuntimeException.
 */
public class Assertion {
	/**
	 * Only static checks live here; the protected constructor still lets a subclass extend the
	 * class.
	 */
	protected Assertion() {
	}

	public static void assertTrue(boolean condition) {
		if (!condition)
			throw new RuntimeException("Assertion failed!");
	}

	public static void assertTrue(boolean condition, String msg) {
		if (!condition)
			throw new RuntimeException("Assertion failed: " + msg);
	}

	public static void assertNotNull(Object o) {
		if (o == null)
			throw new RuntimeException("Assertion failed: null value!");
	}

	public static void assertNotNull(Object o, String msg) {
		if (o == null)
			throw new RuntimeException("Assertion failed (null): " + msg);
	}

	public static void assertEquals(int expected, int actual) {
		if (expected != actual)
			throw new RuntimeException("Assertion failed: " + expected + " != " + actual);
	}

	/**
	 * Fails if the list holds two equal elements.
	 */
	public static void assertAllUnique(List<?> list) {
		// Uniqueness goes by equals and hashCode. An empty list passes, and one null element is
		// allowed but a second one fails.
		Set<Object> seen = new HashSet<Object>();
		for (Object o : list) {
			if (!seen.add(o))
				throw new RuntimeException("Assertion failed: duplicate element " + o);
		}
	}
}

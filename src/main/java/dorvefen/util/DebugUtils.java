/*
 * Formats arrays between START and END marker lines, one line each. It prints the text when
 * printOut is set and always returns it.
 */
package dorvefen.util;

public class DebugUtils {
	protected DebugUtils() {
	}

	/**
	 * Each element goes on its own line by toString, so a null element throws a
	 * NullPointerException.
	 */
	public static String dumpArray(Object[] arr, boolean printOut) {
		StringBuffer buf = new StringBuffer(512);
		buf.append("START:----------------").append('\n');
		for (int i = 0; i < arr.length; i++) {
			buf.append(arr[i].toString()).append('\n');
		}
		buf.append("END:----------------").append('\n');
		if (printOut)
			System.out.println(buf.toString());
		return buf.toString();
	}
	
	/**
	 * horizontal puts all values on one line, separated by spaces; otherwise each value gets its
	 * own line.
	 */
	public static String dumpArray(int[] arr, boolean printOut, boolean horizontal) {
		StringBuffer buf = new StringBuffer(512);
		buf.append("START:----------------").append('\n');
		if (horizontal) {
			for (int i = 0; i < arr.length; i++) {
				buf.append(arr[i]).append(" ");
			}
			buf.append('\n');
		} else {
			for (int i = 0; i < arr.length; i++) {
				buf.append(arr[i]).append('\n');
			}
		}
		buf.append("END:----------------").append('\n');
		if (printOut)
			System.out.println(buf.toString());
		return buf.toString();
	}
}

package dorvefen.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Number parsing helpers. The getX methods parse strictly and throw NumberFormatException on null
 * or bad input; the toX methods return the given default instead.
 */
public class NumberUtils {
	protected NumberUtils() {
	}

	public static int getInt(String s) {
		return Integer.parseInt(s);
	}

	public static short getShort(String s) {
		return Short.parseShort(s);
	}

	public static long getLong(String s) {
		return Long.parseLong(s);
	}

	public static double getDouble(String s) {
		return Double.parseDouble(s);
	}

	/**
	 * @return true only for "true" (any case); null gives false
	 */
	public static boolean getBool(String s) {
		return Boolean.parseBoolean(s);
	}

	public static int toInt(String s, int defaultValue) {
		if (s == null)
			return defaultValue;
		try {
			// Unlike getInt, surrounding whitespace is accepted here.
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException x) {
			return defaultValue;
		}
	}

	public static float toFloat(String s, float defaultValue) {
		if (s == null)
			return defaultValue;
		try {
			return Float.parseFloat(s.trim());
		} catch (NumberFormatException x) {
			return defaultValue;
		}
	}

	/**
	 * @return true for "true", false for "false" (any case), otherwise the default
	 */
	public static boolean toBoolean(String s, boolean defaultValue) {
		if (s == null)
			return defaultValue;
		s = s.trim();
		if (s.equalsIgnoreCase("true"))
			return true;
		if (s.equalsIgnoreCase("false"))
			return false;
		return defaultValue;
	}

	/**
	 * @return the number rounded half up to the given number of fraction digits, e.g. 0.8 with 2
	 *         digits gives 0.80
	 */
	public static String formatDecimal(double value, int digits) {
		// NaN and infinities have no BigDecimal form; they come back as "NaN" or "Infinity".
		if (Double.isNaN(value) || Double.isInfinite(value))
			return String.valueOf(value);
		// valueOf goes through Double.toString, so 2.675 with 2 digits gives 2.68, where the exact
		// binary value would round to 2.67.
		return BigDecimal.valueOf(value).setScale(digits, RoundingMode.HALF_UP).toPlainString();
	}

	public static String formatDecimal(float value, int digits) {
		if (Float.isNaN(value) || Float.isInfinite(value))
			return String.valueOf(value);
		// Float.toString keeps the short decimal form, so 0.1f is rounded as 0.1 and not as
		// 0.100000001490116.
		return new BigDecimal(Float.toString(value)).setScale(digits, RoundingMode.HALF_UP)
				.toPlainString();
	}

	/**
	 * @return true if the string is not empty and all its characters are digits
	 */
	public static boolean isAllNumbers(String s) {
		if (s == null || s.length() == 0)
			return false;
		for (int i = 0; i < s.length(); i++) {
			// Any Unicode digit counts, not only 0-9; no sign or point passes. Length is not
			// limited, so a true result can still be too large for getInt.
			if (!Character.isDigit(s.charAt(i)))
				return false;
		}
		return true;
	}

	public static boolean startsWithNumbers(String s) {
		return s != null && s.length() > 0 && Character.isDigit(s.charAt(0));
	}
}

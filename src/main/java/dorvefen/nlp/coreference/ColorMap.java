package dorvefen.nlp.coreference;

import java.util.HashMap;
import java.util.Map;

/**
 * The seven color combinations given to the coreference chains of a document, in the order they
 * are handed out. The color names are those of SRLUtils' color table.
 */
public class ColorMap {
	/**
	 * Order matters: getColorCombLabel indexes this array, so chain i gets row i. The first column
	 * is the label that combMap is keyed by.
	 */
	protected static final String[][] COMBINATIONS = {
			{ "black-on-yellow", "black", "yellow" },
			{ "white-on-blue", "white", "blue" },
			{ "black-on-green", "black", "green" },
			{ "white-on-red", "white", "red" },
			{ "black-on-orange", "black", "orange" },
			{ "white-on-purple", "white", "purple" },
			{ "black-on-hotpink", "black", "hotpink" } };

	protected static Map<String, ColorCombination> combMap = new HashMap<String, ColorCombination>();

	static {
		// Filled once at class load. The labels are unique, so no entry overwrites another.
		for (String[] comb : COMBINATIONS) {
			combMap.put(comb[0], new ColorCombination(comb[0], comb[1], comb[2]));
		}
	}

	private ColorMap() {
	}

	/**
	 * @param idx
	 *            0 to 6
	 */
	public static String getColorCombLabel(int idx) {
		// An idx outside 0 to 6 throws ArrayIndexOutOfBoundsException.
		return COMBINATIONS[idx][0];
	}

	/**
	 * Returns the combination with the given label, or null for an unknown label.
	 */
	public static ColorCombination get(String label) {
		return combMap.get(label);
	}
}

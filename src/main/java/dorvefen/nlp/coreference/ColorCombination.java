package dorvefen.nlp.coreference;

/**
 * A named pair of foreground and background colors used to mark one coreference chain.
 */
public class ColorCombination {
	protected String label;
	protected String fgColorName;
	protected String bgColorName;

	public ColorCombination(String label, String fgColorName, String bgColorName) {
		this.label = label;
		this.fgColorName = fgColorName;
		this.bgColorName = bgColorName;
	}

	public String getFgColorName() {
		return fgColorName;
	}

	public String getBgColorName() {
		return bgColorName;
	}

	public String toString() {
		// For the first entry of ColorMap this gives "black-on-yellow (black on yellow)".
		return label + " (" + fgColorName + " on " + bgColorName + ")";
	}
}

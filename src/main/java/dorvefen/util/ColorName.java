package dorvefen.util;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * Looks up colours by X11 colour name (e.g. "dodgerblue", "bisque4", "gold1"; case and spaces
 * ignored) or by "#rrggbb" hex value.
 */
public class ColorName {
	/**
	 * Names must already be in the form that lookup builds: lower case, with no spaces. Values
	 * follow X11 where it differs from CSS: gray and grey are (190, 190, 190), not (128, 128,
	 * 128), and green is (0, 255, 0). Several names share one colour, such as aqua and cyan,
	 * fuchsia and magenta, or gold and gold1. Each name still needs its own entry because lookup
	 * matches names exactly.
	 */
	protected static final ColorNameMap[] colors = {
		new ColorNameMap("aliceblue", new Color(240, 248, 255)),
		new ColorNameMap("antiquewhite", new Color(250, 235, 215)),
		new ColorNameMap("aqua", new Color(0, 255, 255)),
		new ColorNameMap("aquamarine", new Color(127, 255, 212)),
		new ColorNameMap("azure", new Color(240, 255, 255)),
		new ColorNameMap("beige", new Color(245, 245, 220)),
		new ColorNameMap("bisque", new Color(255, 228, 196)),
		new ColorNameMap("bisque1", new Color(255, 228, 196)),
		new ColorNameMap("bisque2", new Color(238, 213, 183)),
		new ColorNameMap("bisque3", new Color(205, 183, 158)),
		new ColorNameMap("bisque4", new Color(139, 125, 107)),
		new ColorNameMap("black", new Color(0, 0, 0)),
		new ColorNameMap("blanchedalmond", new Color(255, 235, 205)),
		new ColorNameMap("blue", new Color(0, 0, 255)),
		new ColorNameMap("blueviolet", new Color(138, 43, 226)),
		new ColorNameMap("brown", new Color(165, 42, 42)),
		new ColorNameMap("burlywood", new Color(222, 184, 135)),
		new ColorNameMap("cadetblue", new Color(95, 158, 160)),
		new ColorNameMap("chartreuse", new Color(127, 255, 0)),
		new ColorNameMap("chocolate", new Color(210, 105, 30)),
		new ColorNameMap("coral", new Color(255, 127, 80)),
		new ColorNameMap("cornflowerblue", new Color(100, 149, 237)),
		new ColorNameMap("cornsilk", new Color(255, 248, 220)),
		new ColorNameMap("crimson", new Color(220, 20, 60)),
		new ColorNameMap("cyan", new Color(0, 255, 255)),
		new ColorNameMap("darkblue", new Color(0, 0, 139)),
		new ColorNameMap("darkcyan", new Color(0, 139, 139)),
		new ColorNameMap("darkgoldenrod", new Color(184, 134, 11)),
		new ColorNameMap("darkgray", new Color(169, 169, 169)),
		new ColorNameMap("darkgreen", new Color(0, 100, 0)),
		new ColorNameMap("darkgrey", new Color(169, 169, 169)),
		new ColorNameMap("darkkhaki", new Color(189, 183, 107)),
		new ColorNameMap("darkmagenta", new Color(139, 0, 139)),
		new ColorNameMap("darkolivegreen", new Color(85, 107, 47)),
		new ColorNameMap("darkorange", new Color(255, 140, 0)),
		new ColorNameMap("darkorchid", new Color(153, 50, 204)),
		new ColorNameMap("darkred", new Color(139, 0, 0)),
		new ColorNameMap("darksalmon", new Color(233, 150, 122)),
		new ColorNameMap("darkseagreen", new Color(143, 188, 143)),
		new ColorNameMap("darkslateblue", new Color(72, 61, 139)),
		new ColorNameMap("darkslategray", new Color(47, 79, 79)),
		new ColorNameMap("darkslategrey", new Color(47, 79, 79)),
		new ColorNameMap("darkturquoise", new Color(0, 206, 209)),
		new ColorNameMap("darkviolet", new Color(148, 0, 211)),
		new ColorNameMap("deeppink", new Color(255, 20, 147)),
		new ColorNameMap("deepskyblue", new Color(0, 191, 255)),
		new ColorNameMap("dimgray", new Color(105, 105, 105)),
		new ColorNameMap("dimgrey", new Color(105, 105, 105)),
		new ColorNameMap("dodgerblue", new Color(30, 144, 255)),
		new ColorNameMap("firebrick", new Color(178, 34, 34)),
		new ColorNameMap("floralwhite", new Color(255, 250, 240)),
		new ColorNameMap("forestgreen", new Color(34, 139, 34)),
		new ColorNameMap("fuchsia", new Color(255, 0, 255)),
		new ColorNameMap("gainsboro", new Color(220, 220, 220)),
		new ColorNameMap("ghostwhite", new Color(248, 248, 255)),
		new ColorNameMap("gold", new Color(255, 215, 0)),
		new ColorNameMap("gold1", new Color(255, 215, 0)),
		new ColorNameMap("gold2", new Color(238, 201, 0)),
		new ColorNameMap("gold3", new Color(205, 173, 0)),
		new ColorNameMap("gold4", new Color(139, 117, 0)),
		new ColorNameMap("goldenrod", new Color(218, 165, 32)),
		new ColorNameMap("gray", new Color(190, 190, 190)),
		new ColorNameMap("grey", new Color(190, 190, 190)),
		new ColorNameMap("green", new Color(0, 255, 0)),
		new ColorNameMap("greenyellow", new Color(173, 255, 47)),
		new ColorNameMap("honeydew", new Color(240, 255, 240)),
		new ColorNameMap("hotpink", new Color(255, 105, 180)),
		new ColorNameMap("indianred", new Color(205, 92, 92)),
		new ColorNameMap("indigo", new Color(75, 0, 130)),
		new ColorNameMap("ivory", new Color(255, 255, 240)),
		new ColorNameMap("khaki", new Color(240, 230, 140)),
		new ColorNameMap("lavender", new Color(230, 230, 250)),
		new ColorNameMap("lavenderblush", new Color(255, 240, 245)),
		new ColorNameMap("lawngreen", new Color(124, 252, 0)),
		new ColorNameMap("lemonchiffon", new Color(255, 250, 205)),
		new ColorNameMap("lightblue", new Color(173, 216, 230)),
		new ColorNameMap("lightcoral", new Color(240, 128, 128)),
		new ColorNameMap("lightcyan", new Color(224, 255, 255)),
		new ColorNameMap("lightgoldenrodyellow", new Color(250, 250, 210)),
		new ColorNameMap("lightgray", new Color(211, 211, 211)),
		new ColorNameMap("lightgreen", new Color(144, 238, 144)),
		new ColorNameMap("lightgrey", new Color(211, 211, 211)),
		new ColorNameMap("lightpink", new Color(255, 182, 193)),
		new ColorNameMap("lightsalmon", new Color(255, 160, 122)),
		new ColorNameMap("lightseagreen", new Color(32, 178, 170)),
		new ColorNameMap("lightskyblue", new Color(135, 206, 250)),
		new ColorNameMap("lightslategray", new Color(119, 136, 153)),
		new ColorNameMap("lightslategrey", new Color(119, 136, 153)),
		new ColorNameMap("lightsteelblue", new Color(176, 196, 222)),
		new ColorNameMap("lightyellow", new Color(255, 255, 224)),
		new ColorNameMap("lime", new Color(0, 255, 0)),
		new ColorNameMap("limegreen", new Color(50, 205, 50)),
		new ColorNameMap("linen", new Color(250, 240, 230)),
		new ColorNameMap("magenta", new Color(255, 0, 255)),
		new ColorNameMap("maroon", new Color(176, 48, 96)),
		new ColorNameMap("mediumaquamarine", new Color(102, 205, 170)),
		new ColorNameMap("mediumblue", new Color(0, 0, 205)),
		new ColorNameMap("mediumorchid", new Color(186, 85, 211)),
		new ColorNameMap("mediumpurple", new Color(147, 112, 219)),
		new ColorNameMap("mediumseagreen", new Color(60, 179, 113)),
		new ColorNameMap("mediumslateblue", new Color(123, 104, 238)),
		new ColorNameMap("mediumspringgreen", new Color(0, 250, 154)),
		new ColorNameMap("mediumturquoise", new Color(72, 209, 204)),
		new ColorNameMap("mediumvioletred", new Color(199, 21, 133)),
		new ColorNameMap("midnightblue", new Color(25, 25, 112)),
		new ColorNameMap("mintcream", new Color(245, 255, 250)),
		new ColorNameMap("mistyrose", new Color(255, 228, 225)),
		new ColorNameMap("moccasin", new Color(255, 228, 181)),
		new ColorNameMap("navajowhite", new Color(255, 222, 173)),
		new ColorNameMap("navy", new Color(0, 0, 128)),
		new ColorNameMap("navyblue", new Color(0, 0, 128)),
		new ColorNameMap("oldlace", new Color(253, 245, 230)),
		new ColorNameMap("olive", new Color(128, 128, 0)),
		new ColorNameMap("olivedrab", new Color(107, 142, 35)),
		new ColorNameMap("orange", new Color(255, 165, 0)),
		new ColorNameMap("orangered", new Color(255, 69, 0)),
		new ColorNameMap("orchid", new Color(218, 112, 214)),
		new ColorNameMap("palegoldenrod", new Color(238, 232, 170)),
		new ColorNameMap("palegreen", new Color(152, 251, 152)),
		new ColorNameMap("paleturquoise", new Color(175, 238, 238)),
		new ColorNameMap("palevioletred", new Color(219, 112, 147)),
		new ColorNameMap("papayawhip", new Color(255, 239, 213)),
		new ColorNameMap("peachpuff", new Color(255, 218, 185)),
		new ColorNameMap("peru", new Color(205, 133, 63)),
		new ColorNameMap("pink", new Color(255, 192, 203)),
		new ColorNameMap("plum", new Color(221, 160, 221)),
		new ColorNameMap("powderblue", new Color(176, 224, 230)),
		new ColorNameMap("purple", new Color(160, 32, 240)),
		new ColorNameMap("red", new Color(255, 0, 0)),
		new ColorNameMap("rosybrown", new Color(188, 143, 143)),
		new ColorNameMap("royalblue", new Color(65, 105, 225)),
		new ColorNameMap("saddlebrown", new Color(139, 69, 19)),
		new ColorNameMap("salmon", new Color(250, 128, 114)),
		new ColorNameMap("sandybrown", new Color(244, 164, 96)),
		new ColorNameMap("seagreen", new Color(46, 139, 87)),
		new ColorNameMap("seashell", new Color(255, 245, 238)),
		new ColorNameMap("sienna", new Color(160, 82, 45)),
		new ColorNameMap("silver", new Color(192, 192, 192)),
		new ColorNameMap("skyblue", new Color(135, 206, 235)),
		new ColorNameMap("slateblue", new Color(106, 90, 205)),
		new ColorNameMap("slategray", new Color(112, 128, 144)),
		new ColorNameMap("slategrey", new Color(112, 128, 144)),
		new ColorNameMap("snow", new Color(255, 250, 250)),
		new ColorNameMap("springgreen", new Color(0, 255, 127)),
		new ColorNameMap("steelblue", new Color(70, 130, 180)),
		new ColorNameMap("tan", new Color(210, 180, 140)),
		new ColorNameMap("teal", new Color(0, 128, 128)),
		new ColorNameMap("thistle", new Color(216, 191, 216)),
		new ColorNameMap("tomato", new Color(255, 99, 71)),
		new ColorNameMap("turquoise", new Color(64, 224, 208)),
		new ColorNameMap("violet", new Color(238, 130, 238)),
		new ColorNameMap("wheat", new Color(245, 222, 179)),
		new ColorNameMap("white", new Color(255, 255, 255)),
		new ColorNameMap("whitesmoke", new Color(245, 245, 245)),
		new ColorNameMap("yellow", new Color(255, 255, 0)),
		new ColorNameMap("yellowgreen", new Color(154, 205, 50))
	};

	/**
	 * Keyed by name, so if a name appeared twice in the table, the later entry would replace the
	 * earlier one.
	 */
	protected static Map<String, Color> colorMap = new HashMap<String, Color>();
	static {
		for (ColorNameMap cnm : colors) {
			colorMap.put(cnm.color, cnm.jColor);
		}
	}

	/**
	 * Everything here is static, so no instance is needed.
	 */
	protected ColorName() {
	}

	/**
	 * @return the colour, or null for an unknown name
	 */
	public static Color lookup(String name) {
		// Null input gives null instead of an exception.
		if (name == null)
			return null;
		// " Dodger Blue " gives "dodgerblue" and "Gold 1" gives "gold1". Whitespace is removed
		// before the '#' test, so "# ff 00 00" is read as "#ff0000".
		String key = name.trim().toLowerCase().replaceAll("\\s+", "");
		if (key.startsWith("#")) {
			try {
				// Color.decode reads the digits as a single hex number. "#fff" therefore becomes
				// 0x000fff, which is (0, 15, 255) and not white. "#ff000080" exceeds the int range
				// and ends in the null below.
				return Color.decode(key);
			} catch (NumberFormatException x) {
				// Bad or missing hex digits give null, just as an unknown name does, so callers
				// cannot tell the two cases apart.
				return null;
			}
		}
		// Unknown names give null. So does input that is empty after trimming, since the table has
		// no such key.
		return colorMap.get(key);
	}
}

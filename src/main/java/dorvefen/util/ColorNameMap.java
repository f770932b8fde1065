package dorvefen.util;

import java.awt.Color;

/**
 * implements a bidirectional color name and java color map
 */
class ColorNameMap {
    /**
     * A color name paired with its java.awt.Color value.
     */
    String color;
    Color jColor;

    /**
     * constructs a bidirectional color name and java color map
     */
    ColorNameMap(String c, Color jc) {
        color = c;
        jColor = jc;
    }
}// ColorNameMap

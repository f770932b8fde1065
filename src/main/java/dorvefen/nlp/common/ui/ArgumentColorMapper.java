package dorvefen.nlp.common.ui;

import dorvefen.util.ColorName;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * This singleton class reads in a mapping between Argument names and Text and
 * Background colors. Most of the methods are get methods
 * 
 * It uses a static singleton object variable to allow a single instance of
 * this class.
 * 
 * NOTE: the format for the mapping file: <br>
 * {@code<arg name="" fg="" bg=""/>} there will be one of this type of
 * elements under the root element for each argument. <br>
 * The name attribute is the name of the argument. <br>
 * fg is the color you wish use for the arguments foreground <br>
 * bg is the color you wish the background to be <br>
 */
public class ArgumentColorMapper {
    /**
     * Later entries with the same name replace earlier ones in this map, but the name is still
     * appended to arguments again.
     */
    private Map<String, ColorPair> arg2CPMap = new HashMap<>();
    /**
     * Keeps the file's element order, which the map does not.
     */
    private List<String> arguments = new ArrayList<>();
    /**
     * Not synchronized; concurrent first calls to getInstance(String) can build more than one
     * instance.
     */
    private static ArgumentColorMapper instance;

    /**
     * @param arg2ColorMapXmlFile A path to the XML representation that maps
     *            arguments to text and background colors.
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    private ArgumentColorMapper(String arg2ColorMapXmlFile) throws Exception {
        // Only direct "arg" children of the root are read. Missing name, fg or bg attributes are
        // stored as null.
        Element rootEl = GenUtils.loadXML(FileUtils.adjustPath(arg2ColorMapXmlFile));
        List<Element> children = rootEl.getChildren("arg");

        for (Element ce : children) {
            String argName = ce.getAttributeValue("name");

            String fgColor = ce.getAttributeValue("fg");
            String bgColor = ce.getAttributeValue("bg");

            ColorPair cp = new ColorPair(fgColor, bgColor);
            arg2CPMap.put(argName, cp);
            arguments.add(argName);
        }
    }

    /**
     * Creates the singleton instance
     * 
     * @param arg2ColorMapXmlFile A path to the XML representation that maps
     *            arguments to text and background colors.
     * @return an instance of this class
     * @throws Exception
     */
    public static ArgumentColorMapper getInstance(String arg2ColorMapXmlFile) throws Exception {
        // The file path only matters on the first call; later calls return the existing instance
        // whatever path they pass.
        if (instance == null) {
            instance = new ArgumentColorMapper(arg2ColorMapXmlFile);
        }
        return instance;
    }

    /**
     * This method works after {@link ArgumentColorMapper#getInstance(String)}
     * has been called
     * 
     * @return a reference to the singleton instance
     * @throws Exception if {@link ArgumentColorMapper#getInstance(String)} has
     *             not been called
     */
    public static ArgumentColorMapper getInstance() throws Exception {
        if (instance == null) {
            throw new RuntimeException ("Not initialized properly!");
        }
        return instance;
    }

    /**
     * @param argName
     * @return a ColorPair object where the first field is the text color and
     *         the second is the background color
     */
    public ColorPair getColorPair(String argName) {
        // Returns null for an argument not listed in the mapping file.
        return arg2CPMap.get(argName);
    }

    /**
     * @return the list of argument names
     */
    public List<String> getArguments() {
        // Returns the internal list itself, so changes made by callers affect this mapper.
        return arguments;
    }

    public static class ColorPair {
        String fgColor;
        String bgColor;
        
        /**
         * This class acts like a structure.
         * 
         * @param fgColor the foreground color
         * @param bgColor the background color
         */
        public ColorPair(String fgColor, String bgColor) {
            this.fgColor = fgColor;
            this.bgColor = bgColor;
        }

        public String getFgColor() {
            return fgColor;
        }

        public String getBgColor() {
            return bgColor;
        }

        public Color findBgColor() {
            return getColor(bgColor);
        }

        public Color findFgColor() {
            return getColor(fgColor);
        }

        /**
         * Maps the same set of colors as {@link ColorName#lookup(String)}
         * 
         * @param name
         * @return a mapped color
         */
        public static Color getColor(String name) {
            return ColorName.lookup(name);
        }
    }
}

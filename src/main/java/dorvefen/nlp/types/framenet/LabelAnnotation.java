/*
 * Models one labeled span of a frame element with optional display colors, and converts it to and
 * from a JDOM label element. toXML writes fe, feType, start, end and the colors but not the frame.
 * For that reason fromXML takes the frame name as a separate argument to restore it. While
 * reading, color names found in colorName2HexMap are replaced by hex codes.
 */
package dorvefen.nlp.types.framenet;

import dorvefen.util.NumberUtils;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

/** Holds the FrameNet based label annotation */
public class LabelAnnotation {
    protected String frame;
    protected String frameElement;
    /**
     * The Core default survives only the no-argument constructor. fromXML overwrites it with the
     * feType attribute, which may be null.
     */
    protected String feType = "Core";
    protected int startIdx;
    protected int endIdx;
    protected String fgColor;
    protected String bgColor;

    /**
     * The map is public and mutable, so entries added elsewhere also take part in the conversion
     * done by fromXML. Unknown names pass through unchanged.
     */
    public static Map<String, String> colorName2HexMap = new HashMap<String, String>(7);
    static {
        colorName2HexMap.put("bisque4", "#8B7D6B");
        colorName2HexMap.put("gold1", "#FFD700");
    }

    public LabelAnnotation(String frame, String fe, String feType) {
        this.frame = frame;
        frameElement = fe;
        this.feType = feType;
    }

    public LabelAnnotation() {
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public int getEndIdx() {
        return endIdx;
    }

    public void setEndIdx(int endIdx) {
        this.endIdx = endIdx;
    }

    public String getFeType() {
        return feType;
    }

    public String getFgColor() {
        return fgColor;
    }

    public void setFgColor(String fgColor) {
        this.fgColor = fgColor;
    }

    public String getFrameElement() {
        return frameElement;
    }

    public String getFrame() {
        return frame;
    }

    public int getStartIdx() {
        return startIdx;
    }

    public void setStartIdx(int startIdx) {
        this.startIdx = startIdx;
    }

    /**
     * True only when both colors are set; one color alone does not count.
     */
    public boolean hasColor() {
        return (fgColor != null) && (bgColor != null);
    }

    public Element toXML() {
        Element elem = new Element("label");
        elem.setAttribute("fe", frameElement);
        // Optional attributes are written only when non-null, so after a round trip fromXML reads
        // them back as null.
        if (feType != null) {
            elem.setAttribute("feType", feType);
        }
        elem.setAttribute("start", String.valueOf(startIdx));
        elem.setAttribute("end", String.valueOf(endIdx));
        if (fgColor != null) {
            elem.setAttribute("fgColor", fgColor);
        }
        if (bgColor != null) {
            elem.setAttribute("bgColor", bgColor);
        }
        return elem;
    }

    public static LabelAnnotation fromXML(Element elem, String frame) {
        LabelAnnotation la = new LabelAnnotation();
        la.frame = frame;
        la.frameElement = elem.getAttributeValue("fe");
        la.feType = elem.getAttributeValue("feType");
        la.startIdx = NumberUtils.toInt(elem.getAttributeValue("start"), -1);
        la.endIdx = NumberUtils.toInt(elem.getAttributeValue("end"), -1);
        if (elem.getAttribute("fgColor") != null) {
            la.fgColor = elem.getAttributeValue("fgColor");
        }
        if (elem.getAttribute("bgColor") != null) {
            la.bgColor = elem.getAttributeValue("bgColor");
        }
        // convert known color names to hex values
        if (colorName2HexMap.containsKey(la.fgColor)) {
            // For example, an fgColor of gold1 becomes #FFD700, while an unlisted name or a hex
            // value is kept as is. A missing color stays null.
            la.fgColor = colorName2HexMap.get(la.fgColor);
        }
        if (colorName2HexMap.containsKey(la.bgColor)) {
            la.bgColor = colorName2HexMap.get(la.bgColor);
        }
        return la;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("LabelAnnotation::[");
        buf.append("fe=").append(frameElement);
        buf.append(",start=").append(startIdx);
        buf.append(",end=").append(endIdx);
        buf.append("]");
        return buf.toString();
    }

    public void setFrame(String frame) {
        this.frame = frame;
    }

}

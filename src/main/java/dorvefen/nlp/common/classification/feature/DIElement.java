/*
 * Holds one feature of a data instance: its name and value, its position among the feature's
 * possible values, its position in the flattened feature vector, and a flag for values replaced by
 * "<other>". toXml and fromXml map it to and from an ft element, where the flag is stored only as
 * an optional other attribute.
 */
package dorvefen.nlp.common.classification.feature;

import dorvefen.util.NumberUtils;

import java.io.Serializable;

import org.jdom.Element;

/**
 * Feature element (<ft>) of a data instance
 * in the XML file format.
 */
public class DIElement implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String value;
	private int idx;
	private int fIdx;
	/**
	 * NO or YES; YES marks a value that was replaced by the other position.
	 */
	private byte other = 0;

	public static final byte NO = 0;
	public static final byte YES = 1;

	public DIElement(String name, String value, int idx, int fIdx, byte other) {
		this.name = name;
		this.value = value;
		this.idx = idx;
		this.fIdx = fIdx;
		this.other = other;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @return the idx
	 */
	public int getIdx() {
		return idx;
	}

	/**
	 * @return the fIdx
	 */
	public int getfIdx() {
		return fIdx;
	}
	
	/**
	 * @return the other indicator
	 */
	public byte getOther() {
		return other;
	}
	
	public Element toXml() {
		Element el = new Element("ft");
		el.setAttribute("name", name);
		el.setAttribute("val", value);
		el.setAttribute("idx", String.valueOf(idx));
		el.setAttribute("fidx", String.valueOf(fIdx));
		if (other == YES) {
			el.setAttribute("other", "Y");
		}
		return el;
	}
	
	public static DIElement fromXml(Element el) {
		DIElement die = null;
		String name = el.getAttributeValue("name");
		String value = el.getAttributeValue("val");
		int idx = NumberUtils.getInt(el.getAttributeValue("idx"));
		int fidx = NumberUtils.getInt(el.getAttributeValue("fidx"));
		byte other = 0;
		// The mere presence of the attribute sets YES and its value is not read, which matches
		// toXml writing it only for YES.
		if (el.getAttribute("other") != null) {
			other = DIElement.YES;
		}
		die = new DIElement(name, value, idx, fidx, other);
		return die;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ft[name:").append(name);
		sb.append(",value:").append(value);
		sb.append(",idx:").append(idx);
		sb.append(",fidx:").append(fIdx);
		sb.append(']');
		return sb.toString();
	}

}

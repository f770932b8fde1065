package dorvefen.util;

import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * StAX helpers.
 */
public class XMLUtils {
	protected XMLUtils() {
	}

	/**
	 * Puts the attributes of the current start element into attrMap (by local name). The map is
	 * not cleared first.
	 */
	public static void getAttributes(XMLStreamReader reader, Map<String, String> attrMap) {
		// Only valid while the reader is on a START_ELEMENT or ATTRIBUTE event; StAX throws
		// IllegalStateException otherwise.
		int n = reader.getAttributeCount();
		for (int i = 0; i < n; i++) {
			// Prefixes are dropped, so a:x and b:x share one key and the later one wins.
			attrMap.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
		}
	}

	/**
	 * Parses the attribute value with NumberUtils.getInt; a missing attribute gives -1 (the
	 * DOM readers' default: a numeric feature's ft element has no idx).
	 */
	public static int getAttrInt(String name, Map<String, String> attrMap) {
		// A present but empty or non-numeric value throws NumberFormatException instead of giving
		// -1.
		return attrMap.containsKey(name) ? NumberUtils.getInt(attrMap.get(name)) : -1;
	}

	/**
	 * Reads the text of the current (text only) start element; the reader is left on its end
	 * element.
	 */
	public static String getText(XMLStreamReader reader) throws XMLStreamException {
		// Throws XMLStreamException if the element has child elements.
		return reader.getElementText();
	}

	/**
	 * Writes &lt;name&gt;text&lt;/name&gt;; a null text gives an empty element.
	 */
	public static void writeElem(XMLStreamWriter writer, String name, String text)
			throws XMLStreamException {
		writer.writeStartElement(name);
		if (text != null)
			writer.writeCharacters(text);
		writer.writeEndElement();
	}

	/**
	 * Escapes the XML special characters (&amp; &lt; &gt; &quot; &apos;).
	 */
	public static String forXML(String s) {
		// Null in gives null out.
		if (s == null)
			return null;
		StringBuilder buf = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			// Characters are escaped one at a time, so an existing "&amp;" becomes "&amp;amp;".
			case '&':
				buf.append("&amp;");
				break;
			case '<':
				buf.append("&lt;");
				break;
			case '>':
				buf.append("&gt;");
				break;
			case '"':
				buf.append("&quot;");
				break;
			case '\'':
				buf.append("&apos;");
				break;
			default:
				buf.append(c);
			}
		}
		return buf.toString();
	}
}

package dorvefen;

import java.io.Serializable;

import org.jdom.Element;

/**
 * The journal a PubMed article appeared in: title, volume, issue and publication date. Its XML is
 * <code>&lt;journal title="" volume="" issue="" pubDate=""/&gt;</code> (empty fields are left
 * out).
 */
public class Journal implements Serializable {
	private static final long serialVersionUID = 1L;
	protected String title;
	protected String volume;
	protected String issue;
	protected String pubDate;

	public Journal(String title, String volume, String issue, String pubDate) {
		this.title = title;
		this.volume = volume;
		this.issue = issue;
		this.pubDate = pubDate;
	}

	/**
	 * Missing attributes come back as null, the same way toXml leaves null fields out, so a
	 * journal survives a round trip through XML.
	 */
	public static Journal fromXML(Element el) {
		return new Journal(el.getAttributeValue("title"), el.getAttributeValue("volume"),
				el.getAttributeValue("issue"), el.getAttributeValue("pubDate"));
	}

	public Element toXml() {
		Element el = new Element("journal");
		if (title != null)
			el.setAttribute("title", title);
		if (volume != null)
			el.setAttribute("volume", volume);
		if (issue != null)
			el.setAttribute("issue", issue);
		if (pubDate != null)
			el.setAttribute("pubDate", pubDate);
		return el;
	}

	/**
	 * The citation text, e.g. "Schizophr Res 2007;89(1)"; it is indexed along with the title and
	 * abstract.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (title != null)
			sb.append(title);
		if (pubDate != null)
			sb.append(' ').append(pubDate);
		if (volume != null)
			sb.append(';').append(volume);
		if (issue != null)
			sb.append('(').append(issue).append(')');
		// The trim drops the leading space when only pubDate starts the text, e.g. a journal with
		// just pubDate "2007" gives "2007", not " 2007".
		return sb.toString().trim();
	}
}

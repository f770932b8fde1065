/*
 * Gives access to a labeled sentence source's root element and its sentence elements.
 */
package dorvefen.nlp.fn.xml;

import java.util.List;

import org.jdom.Element;

public interface ILabeledSentenceReader {
	public List<Element> getSentenceElements();
	public Element getRootElement();

}

package dorvefen.nlp.coreference;

import dorvefen.nlp.coreference.wsd.DisambiguatedSense;
import dorvefen.util.GenUtils;
import dorvefen.util.NumberUtils;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

/**
 * Coreference helpers.
 */
public class CorefUtils {

	private CorefUtils() {
	}

	/**
	 * Loads the word senses chosen by word sense disambiguation from an XML file of the form
	 * <pre>
	 * &lt;disambiguated-senses&gt;
	 *   &lt;ds docIdx="5" sentIdx="8" word="medication" source="wn" synsetIdx="3740161"&gt;
	 *     &lt;gloss&gt;something that treats or prevents or alleviates ...&lt;/gloss&gt;
	 *   &lt;/ds&gt; ...
	 * </pre>
	 * keyed by <code>docIdx:sentIdx:word</code>, e.g. "5:8:medication".
	 */
	public static Map<String, DisambiguatedSense> getDisambiguatedSenses(String dsXmlFile)
			throws Exception {
		Element rootEl = GenUtils.loadXML(dsXmlFile);
		Map<String, DisambiguatedSense> dsMap = new HashMap<String, DisambiguatedSense>();
		for (Object o : rootEl.getChildren("ds")) {
			Element el = (Element) o;
			// A missing attribute becomes the text "null" in the key, e.g. "5:null:medication".
			String key = el.getAttributeValue("docIdx") + ":" + el.getAttributeValue("sentIdx")
					+ ":" + el.getAttributeValue("word");
			// The gloss is the trimmed text of the gloss child, or null when the element has no
			// gloss child.
			DisambiguatedSense ds = new DisambiguatedSense(el.getAttributeValue("source"),
					NumberUtils.getInt(el.getAttributeValue("synsetIdx")), el.getChildTextTrim("gloss"));
			// Several ds elements with the same key: the last one wins.
			dsMap.put(key, ds);
		}
		return dsMap;
	}
}

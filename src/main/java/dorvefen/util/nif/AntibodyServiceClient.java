/*
 * Downloads the facet listing of an antibody data source and turns it into lookup tables, one per
 * facet category. extractAntibodyLookups runs the request, hands each top-level facets element's
 * children to prepLookup, and writes the collected tables as Latin-1 XML to a fixed file in /tmp.
 * prepLookup is static and does the per-category work: it splits values that contain semicolons
 * and removes duplicates.
 */
package dorvefen.util.nif;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.jdom.Element;

public class AntibodyServiceClient {

	private final String serviceURL;

	public AntibodyServiceClient(String serviceURL) {
		this.serviceURL = serviceURL;
	}

	public void extractAntibodyLookups() throws Exception {
		HttpClient client = new DefaultHttpClient();
		URIBuilder builder = new URIBuilder(serviceURL);
		URI uri = builder.build();
		HttpGet httpGet = new HttpGet(uri);

		try {
			HttpResponse resp = client.execute(httpGet);
			HttpEntity entity = resp.getEntity();
			if (entity != null) {
				String s = EntityUtils.toString(entity);
				Element rootEl = GenUtils.loadXMLFromString(s);

				// One lookup-table child is added per top-level facets element, in response order.
				Element newRoot = new Element("lookup-tables");
				List<?> children = rootEl.getChildren("facets");
				for (Object o : children) {
					Element fe = (Element) o;					
					// The facet's category attribute becomes the table's type attribute.
					String lookupType = fe.getAttributeValue("category");
					List<?> list = fe.getChildren("facets");					
					Element ltEl = prepLookup(list, lookupType);
					newRoot.addContent(ltEl);
				}

				String outXmlFile = "/tmp/antibody_lt.xml";
				GenUtils.saveXML(newRoot, outXmlFile, CharSetEncoding.LATIN1);
				System.out.println("saved " + outXmlFile);
			}
		} finally {
			if (httpGet != null) {
				// Done in finally so the connection is released even when parsing or saving
				// throws.
				httpGet.releaseConnection();
			}
		}
	}

	public static Element prepLookup(List<?> facetEls, String lookupType) {
		Element el = new Element("lookup-table");
		el.setAttribute("type", lookupType);
		// Duplicates are tracked per table only, so a value that appears under two categories is
		// listed in both.
		Set<String> seenSet = new HashSet<String>();
		for (Object o : facetEls) {
			Element facetEl = (Element) o;
			String value = facetEl.getTextTrim();
			if (value == null || value.length() == 0)
				continue;

			// semicolon separated facet values are split into distinct entries
			int idx = value.indexOf(';');
			if (idx != -1) {
				// For "a; b;a" the pieces "a", " b" and "a" are trimmed, and only "a" and "b"
				// become v entries; an empty piece, as from "a;;b", is kept once as an empty
				// entry.
				String[] toks = value.split(";");
				for (String tok : toks) {
					tok = tok.trim();
					if (!seenSet.contains(tok)) {
						seenSet.add(tok);
						Element valueEl = new Element("v");
						valueEl.setText(tok);
						el.addContent(valueEl);
					}
				}
			} else {
				// A value without a semicolon is kept whole, already trimmed by getTextTrim.
				if (!seenSet.contains(value)) {
					seenSet.add(value);
					Element valueEl = new Element("v");
					valueEl.setText(value);
					el.addContent(valueEl);
				}
			}
		}
		return el;
	}

	public static void main(String[] args) throws Exception {
		// the service host is a setting (nif.properties)
		String host = FileUtils.loadProperties("nif.properties").getProperty("antibody.services.url");
		String serviceURL = host + "/servicesv1/v1/federation/facets/nif-0000-07730-1?q=*&count=1000000";
		AntibodyServiceClient client = new AntibodyServiceClient(serviceURL);
		client.extractAntibodyLookups();
	}

}

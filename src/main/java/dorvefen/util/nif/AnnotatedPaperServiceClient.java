/*
 * Fetches a federation data query as XML, collects the PMID found in every "Publication" field,
 * and copies the paper file of each PMID that also appears in a local candidate list into an
 * output directory. extractAnnotatedPaperLookups does all of this in one pass: it loads the
 * candidates, queries the service, parses the rows, then copies files. It returns every PMID the
 * service reported, whether copied or not.
 */
package dorvefen.util.nif;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.util.StringUtils;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import java.io.File;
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

public class AnnotatedPaperServiceClient {

	/**
	 * The full request URL, query string included; it stays fixed for the life of the instance.
	 */
	private final String serviceURL;

	public AnnotatedPaperServiceClient(String serviceURL) {
		this.serviceURL = serviceURL;
	}

	public Set<String> extractAnnotatedPaperLookups() throws Exception {
		HttpClient client = new DefaultHttpClient();
		URIBuilder builder = new URIBuilder(serviceURL);
		// The identity factory keeps each line of the candidate file as it is.
		List<String> candidates = GenUtils.loadList("/tmp/animal_annot_candidates.txt", CharSetEncoding.UTF8, new GenUtils.IObjectFactory<String>() {

			@Override
			public String create(String strObj) {
				return strObj;
			}
		});

		Set<String> candidateSet = new HashSet<>();
		for (String candidate : candidates) {
			// Strips a leading "PMID_" so that "PMID_12345" becomes "12345", the bare form
			// compared against the service's ids.
			candidate = candidate.replaceFirst("^PMID_", "");
			candidateSet.add(candidate);
		}

		URI uri = builder.build();
		HttpGet httpGet = new HttpGet(uri);
		Set<String> pmidSet = new HashSet<>();
		try {
			HttpResponse resp = client.execute(httpGet);
			HttpEntity entity = resp.getEntity();
			if (entity != null) {
				String s = EntityUtils.toString(entity);
				Element rootEl = GenUtils.loadXMLFromString(s);

				// The response must contain result/results under the root; each row holds several
				// data elements, each with a name and a value.
				List<?> rows = rootEl.getChild("result").getChild("results").getChildren("row");
				for (Object o : rows) {
					Element rowEl = (Element) o;
					List<?> dataEls = rowEl.getChildren("data");

					for (Object o2 : dataEls) {
						Element del = (Element) o2;
						String name = del.getChildTextTrim("name");
						if (name.equals("Publication")) {
							String value = del.getChildTextTrim("value");
							value = StringUtils.stripHTMLSimple(value);
							// After HTML stripping, the value is split on commas and the second
							// piece is taken as the PMID, so "x,12345,y" yields "12345"; a value
							// with no comma throws.
							String[] toks = value.split(",");
							pmidSet.add(toks[1]);
						}
					}
				}
			}
		} finally {
			// Releasing in finally returns the connection even when parsing or extraction throws.
			if (httpGet != null)
				httpGet.releaseConnection();
		}
		File inRoot = new File("/var/data/antibody_literature_out");

		File outDir = new File("/tmp/animal_annot_set");
		if (!outDir.isDirectory()) {
			// mkdir creates only the last directory level, so its parent must already exist.
			outDir.mkdir();
		}
		System.out.println("pmidSet: " + pmidSet);
		System.out.println("size:" + pmidSet.size());
		System.out.println("--------------------------");
		for (String pmid : pmidSet) {
			if (candidateSet.contains(pmid)) {
				System.out.println("\t" + pmid);
				// The source PMID_<pmid>.xml under the input root is copied as
				// PMID_<pmid>_annot.xml.
				String inFile = "PMID_" + pmid + ".xml";
				String outFile = "PMID_" + pmid + "_annot.xml";
				FileUtils.copyFile(new File(inRoot, inFile).getAbsolutePath(), new File(outDir, outFile).getAbsolutePath());
			}
		}
		return pmidSet;
	}

	public static void main(String[] args) throws Exception {
		// the service host is a setting (nif.properties)
		String host = FileUtils.loadProperties("nif.properties").getProperty("nif.services.url");
		String serviceURL = host + "/servicesv1/v1/federation/data/nlx_149407-1?q=*&t=indexable&cf=Annotation&count=200000";
		String wormServiceURL = host + "/servicesv1/v1/federation/data/nlx_149407-1?q=*&t=indexable&ff=Link%20Category:gene%20annotation%20made%20by%20wb&count=2000";
		String mouseServiceURL = host + "/servicesv1/v1/federation/data/nlx_149407-1?q=*&t=indexable&ff=Link%20Category:gene%20annotation%20made%20by%20mgi&count=20000";
		AnnotatedPaperServiceClient client = new AnnotatedPaperServiceClient(serviceURL);
		client.extractAnnotatedPaperLookups();
	}

}

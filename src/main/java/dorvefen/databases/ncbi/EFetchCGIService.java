package dorvefen.databases.ncbi;

import dorvefen.Journal;
import dorvefen.SearchResult;
import dorvefen.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * A client of the NCBI Entrez Programming Utilities (E-utilities) for PubMed: esearch.fcgi finds
 * the PMIDs of a query, efetch.fcgi returns their records as PubMed XML (PubmedArticleSet), which
 * are turned into SearchResults.
 * <p>
 * The base URL is the setting <code>eutils.base.url</code>, read as a system property or else from
 * qametasearch.properties (NCBI's is https://eutils.ncbi.nlm.nih.gov/entrez/eutils/).
 * </p>
 */
public class EFetchCGIService {
	public static final String BASE_URL_KEY = "eutils.base.url";
	/** How many records one efetch request asks for. */
	protected static final int FETCH_BATCH_SIZE = 200;

	protected String baseURL;
	protected int totResultsReturned = 100;
	protected boolean verbose = true;

	public EFetchCGIService() {
		// getBaseURL throws IllegalStateException when the setting is found nowhere, so
		// construction fails before any request is made.
		baseURL = getBaseURL();
	}

	public static String getBaseURL() {
		String url = System.getProperty(BASE_URL_KEY);
		// A system property takes precedence over the properties file.
		if (url == null) {
			try {
				Properties props = FileUtils.loadProperties("qametasearch.properties");
				url = props.getProperty(BASE_URL_KEY);
			} catch (IOException x) {
				// no settings file: the URL stays unset
			}
		}
		if (url == null) {
			throw new IllegalStateException(BASE_URL_KEY + " is not set");
		}
		// A trailing slash is added when missing, because endpoint names such as "esearch.fcgi"
		// are appended directly to this URL.
		return url.endsWith("/") ? url : url + "/";
	}

	public void setTotResultsReturned(int totResultsReturned) {
		this.totResultsReturned = totResultsReturned;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	/**
	 * Runs the query against PubMed and fetches up to totResultsReturned records.
	 */
	public SearchResultBundle doFetch(String query) throws Exception {
		// doSearch caps the list at totResultsReturned; an empty list skips the loop and gives an
		// empty bundle.
		List<String> pmids = doSearch(baseURL, query, totResultsReturned);
		if (verbose) {
			System.out.println("esearch '" + query + "': " + pmids.size() + " PMIDs");
		}
		SearchResultBundle srb = new SearchResultBundle(query);
		// Each efetch request carries at most FETCH_BATCH_SIZE ids, e.g. 450 PMIDs make requests
		// of 200, 200 and 50.
		for (int i = 0; i < pmids.size(); i += FETCH_BATCH_SIZE) {
			List<String> batch = pmids.subList(i, Math.min(i + FETCH_BATCH_SIZE, pmids.size()));
			StringBuilder ids = new StringBuilder();
			for (String id : batch) {
				if (ids.length() > 0)
					ids.append(',');
				ids.append(id);
			}
			String url = baseURL + "efetch.fcgi?db=pubmed&retmode=xml&rettype=abstract&id=" + ids;
			if (verbose) {
				// Prints the 1-based position of the batch's first PMID.
				System.out.println("efetch " + batch.size() + " records from " + (i + 1));
			}
			Element root = getXML(url);
			// Only PubmedArticle children are read; any other children of the root are ignored.
			for (Object o : root.getChildren("PubmedArticle")) {
				srb.add(toSearchResult((Element) o));
			}
		}
		return srb;
	}

	/**
	 * Runs esearch over PubMed and returns at most retmax PMIDs.
	 */
	public static List<String> doSearch(String baseURL, String term, int retmax) throws Exception {
		// Only the term is URL-encoded (as UTF-8); baseURL and retmax are inserted as they are.
		String url = baseURL + "esearch.fcgi?db=pubmed&retmax=" + retmax + "&term="
				+ URLEncoder.encode(term, "UTF-8");
		Element root = getXML(url);
		// An ERROR element in the esearch answer becomes an exception rather than an empty list.
		if (root.getChild("ERROR") != null) {
			throw new Exception("esearch error: " + root.getChildText("ERROR"));
		}
		List<String> pmids = new ArrayList<String>();
		Element idList = root.getChild("IdList");
		// An answer without IdList gives an empty list.
		if (idList != null) {
			for (Object o : idList.getChildren("Id")) {
				pmids.add(((Element) o).getTextTrim());
			}
		}
		return pmids;
	}

	static Element getXML(String url) throws IOException, JDOMException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		// Timeouts are in milliseconds: 30 s to connect, 120 s between reads.
		con.setConnectTimeout(30000);
		con.setReadTimeout(120000);
		int rc = con.getResponseCode();
		// Any status other than 200 fails, with the URL in the message.
		if (rc != HttpURLConnection.HTTP_OK) {
			con.disconnect();
			throw new IOException("HTTP " + rc + " from " + url);
		}
		InputStream in = con.getInputStream();
		try {
			SAXBuilder builder = new SAXBuilder(false);
			// PubMed XML names its DTD at NCBI; it is not fetched
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			builder.setExpandEntities(false);
			Document doc = builder.build(in);
			return doc.getRootElement();
		} finally {
			// Stream and connection are released whether parsing succeeds or throws.
			in.close();
			con.disconnect();
		}
	}

	/**
	 * Turns a PubmedArticle element into a SearchResult: PMID, ArticleTitle, the AbstractText parts
	 * (joined with a space), the authors as "LastName Initials" joined with ", ", and the journal.
	 */
	static SearchResult toSearchResult(Element pa) {
		// A PubmedArticle without MedlineCitation or Article makes this throw a
		// NullPointerException.
		Element mc = pa.getChild("MedlineCitation");
		String pmid = mc.getChildTextTrim("PMID");
		Element article = mc.getChild("Article");
		String title = article.getChildTextTrim("ArticleTitle");
		// Null here becomes "No Abstract" in SearchResult; an Abstract element without
		// AbstractText children gives "" instead.
		String docAbstract = null;
		Element abstractEl = article.getChild("Abstract");
		if (abstractEl != null) {
			StringBuilder sb = new StringBuilder();
			for (Object o : abstractEl.getChildren("AbstractText")) {
				if (sb.length() > 0)
					sb.append(' ');
				sb.append(((Element) o).getTextTrim());
			}
			docAbstract = sb.toString();
		}
		String authors = null;
		Element authorList = article.getChild("AuthorList");
		if (authorList != null) {
			StringBuilder sb = new StringBuilder();
			for (Object o : authorList.getChildren("Author")) {
				Element a = (Element) o;
				String name = a.getChildTextTrim("LastName");
				// An author with only CollectiveName gets no initials; one with neither name is
				// skipped.
				if (name == null) {
					name = a.getChildTextTrim("CollectiveName");
				} else if (a.getChildTextTrim("Initials") != null) {
					name += " " + a.getChildTextTrim("Initials");
				}
				if (name == null)
					continue;
				if (sb.length() > 0)
					sb.append(", ");
				sb.append(name);
			}
			authors = sb.toString();
		}
		Journal journal = null;
		Element journalEl = article.getChild("Journal");
		if (journalEl != null) {
			// The ISO abbreviation is preferred over the full title.
			String jtitle = journalEl.getChildTextTrim("ISOAbbreviation");
			if (jtitle == null)
				jtitle = journalEl.getChildTextTrim("Title");
			String volume = null, issue = null, pubDate = null;
			Element ji = journalEl.getChild("JournalIssue");
			if (ji != null) {
				volume = ji.getChildTextTrim("Volume");
				issue = ji.getChildTextTrim("Issue");
				Element pd = ji.getChild("PubDate");
				if (pd != null) {
					// MedlineDate is used as it stands; otherwise "Year Month", e.g. "2007 Jan",
					// or the year alone. A month without a year gives null.
					pubDate = pd.getChildTextTrim("MedlineDate");
					if (pubDate == null) {
						pubDate = pd.getChildTextTrim("Year");
						if (pubDate != null && pd.getChildTextTrim("Month") != null)
							pubDate += " " + pd.getChildTextTrim("Month");
					}
				}
			}
			// A Journal is created whenever the element exists, even if all its fields are null.
			journal = new Journal(jtitle, volume, issue, pubDate);
		}
		return new SearchResult(pmid, title, docAbstract, authors, journal);
	}
}

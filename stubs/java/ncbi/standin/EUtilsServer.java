// Stand-in for the NCBI E-utilities web service (eutils.ncbi.nlm.nih.gov/entrez/eutils), which
// can't be reached here: a small HTTP server on localhost answering esearch.fcgi and efetch.fcgi
// for db=pubmed from a file of PubMed-format records (a PubmedArticleSet XML file).
package ncbi.standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Usage: EUtilsServer &lt;pubmed-records.xml&gt; [port]  (port 0 or none: a free port).
 * Prints the base URL to set as eutils.base.url. Queries: terms joined by AND / OR, each a word
 * or a "quoted phrase", optionally tagged [Title], [Journal] or [All Fields]; a term matches a
 * record whose field contains it, ignoring case (untagged: title, abstract or journal).
 */
public class EUtilsServer {
	private final Map<String, Element> records = new LinkedHashMap<String, Element>();
	private HttpServer server;

	public EUtilsServer(File dataFile) throws Exception {
		SAXBuilder builder = new SAXBuilder(false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Element root = builder.build(dataFile).getRootElement();
		for (Object o : root.getChildren("PubmedArticle")) {
			Element pa = (Element) o;
			records.put(pa.getChild("MedlineCitation").getChildTextTrim("PMID"), pa);
		}
	}

	/** Starts serving on localhost; returns the base URL. */
	public String start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/entrez/eutils/esearch.fcgi", ex -> answer(ex, esearch(params(ex))));
		server.createContext("/entrez/eutils/efetch.fcgi", ex -> answer(ex, efetch(params(ex))));
		server.start();
		return "http://localhost:" + server.getAddress().getPort() + "/entrez/eutils/";
	}

	public void stop() {
		server.stop(0);
	}

	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		String q = ex.getRequestURI().getRawQuery();
		if ("POST".equals(ex.getRequestMethod())) {
			q = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
		}
		if (q != null) {
			for (String kv : q.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					map.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		}
		return map;
	}

	private static void answer(HttpExchange ex, Element root) throws IOException {
		byte[] body = new XMLOutputter(Format.getPrettyFormat()).outputString(new Document(root))
				.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	Element esearch(Map<String, String> p) {
		Element res = new Element("eSearchResult");
		if (!"pubmed".equals(p.get("db")) || p.get("term") == null) {
			res.addContent(new Element("ERROR").setText("Invalid db name or missing term"));
			return res;
		}
		List<String> hits = new ArrayList<String>();
		for (Map.Entry<String, Element> e : records.entrySet()) {
			if (matches(p.get("term"), e.getValue()))
				hits.add(e.getKey());
		}
		int retstart = p.containsKey("retstart") ? Integer.parseInt(p.get("retstart")) : 0;
		int retmax = p.containsKey("retmax") ? Integer.parseInt(p.get("retmax")) : 20;
		List<String> ids = hits.subList(Math.min(retstart, hits.size()),
				Math.min(retstart + retmax, hits.size()));
		res.addContent(new Element("Count").setText(String.valueOf(hits.size())));
		res.addContent(new Element("RetMax").setText(String.valueOf(ids.size())));
		res.addContent(new Element("RetStart").setText(String.valueOf(retstart)));
		Element idList = new Element("IdList");
		for (String id : ids)
			idList.addContent(new Element("Id").setText(id));
		res.addContent(idList);
		// The term comes back unchanged here, while the real service reports the query as it
		// translated it, with field tags and mapped terms added.
		res.addContent(new Element("QueryTranslation").setText(p.get("term")));
		return res;
	}

	Element efetch(Map<String, String> p) {
		if (!"pubmed".equals(p.get("db")) || p.get("id") == null) {
			Element res = new Element("eFetchResult");
			res.addContent(new Element("ERROR").setText("Invalid db name or missing id"));
			return res;
		}
		Element set = new Element("PubmedArticleSet");
		for (String id : p.get("id").split(",")) {
			Element pa = records.get(id.trim());
			if (pa != null)
				set.addContent((Element) pa.clone());
		}
		return set;
	}

	static boolean matches(String term, Element pa) {
		// The term is split on OR first and then on AND, so AND binds tighter and parentheses are
		// not understood. PubMed itself works through Boolean operators from left to right and
		// honours parentheses.
		for (String alt : term.split("\\s+OR\\s+")) {
			boolean all = true;
			for (String part : alt.split("\\s+AND\\s+")) {
				if (!partMatches(part.trim(), pa)) {
					all = false;
					break;
				}
			}
			if (all)
				return true;
		}
		return false;
	}

	static boolean partMatches(String part, Element pa) {
		String field = "";
		int b = part.lastIndexOf('[');
		if (b > 0 && part.endsWith("]")) {
			field = part.substring(b + 1, part.length() - 1).toLowerCase();
			part = part.substring(0, b).trim();
		}
		Element article = pa.getChild("MedlineCitation").getChild("Article");
		String title = article.getChildText("ArticleTitle");
		Element journal = article.getChild("Journal");
		String jt = journal == null ? "" : journal.getChildText("Title") + " | " + journal.getChildText("ISOAbbreviation");
		String text;
		// Only the title/ti and journal/ta tags narrow the search. Any other tag, [All Fields]
		// included, and an untagged term both search title, journal and abstract as plain text.
		// PubMed instead maps untagged terms through its automatic term mapping and knows many
		// more tags.
		if (field.equals("title") || field.equals("ti")) {
			text = title;
		} else if (field.equals("journal") || field.equals("ta")) {
			text = jt;
		} else {
			Element ab = article.getChild("Abstract");
			text = title + " | " + jt + " | " + (ab == null ? "" : ab.getValue());
		}
		text = text.toLowerCase().replaceAll("\\s+", " ");
		if (part.startsWith("\"") && part.endsWith("\"") && part.length() > 1) {
			return text.contains(part.substring(1, part.length() - 1).toLowerCase().trim());
		}
		for (String w : part.toLowerCase().split("\\s+")) {
			if (!text.contains(w))
				return false;
		}
		return true;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("Usage: EUtilsServer <pubmed-records.xml> [port]");
			System.exit(1);
		}
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
		EUtilsServer s = new EUtilsServer(new File(args[0]));
		System.out.println("E-utilities stand-in serving " + s.records.size() + " records at "
				+ s.start(port));
	}
}

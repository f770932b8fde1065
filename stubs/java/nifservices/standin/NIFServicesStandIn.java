// Stand-in for the NIF / neuinfo.org federation web services (servicesv1) that
// dorvefen.util.nif.AnnotatedPaperServiceClient and AntibodyServiceClient call; the real services
// can't be reached. It is a small HTTP server on localhost that answers the two queries the clients
// make from a data file of source rows:
//   GET /servicesv1/v1/federation/data/<sourceId>?q=..&count=..[&ff=Field:Value]
//       -> <responseWrapper><result resultCount=".."><results><row><data><name/><value/></data>..
//   GET /servicesv1/v1/federation/facets/<sourceId>?q=..&count=..
//       -> <facetsWrapper><facets category="Field"><facets count="n">value</facets>..</facets>..
// Data file: <services><source id="sourceId"><row><data><name>F</name><value>V</value></data>..</row>..
// q=* (or no q) selects every row, any other q the rows with a value containing it (case ignored);
// ff keeps the rows whose field F has value V; count caps the rows (data) or the values per facet.
// Start: java nifservices.standin.NIFServicesStandIn <port> <data-file>   (see stubs/bin/nif_services_standin)
package nifservices.standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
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

public class NIFServicesStandIn {
	static final String DATA_PATH = "/servicesv1/v1/federation/data/";
	static final String FACETS_PATH = "/servicesv1/v1/federation/facets/";

	/** source id -> rows, each row an ordered field -> value map */
	final Map<String, List<Map<String, String>>> sources = new HashMap<String, List<Map<String, String>>>();
	HttpServer server;

	public NIFServicesStandIn(File dataFile) throws Exception {
		Element root = new SAXBuilder(false).build(dataFile).getRootElement();
		for (Object o : root.getChildren("source")) {
			Element srcEl = (Element) o;
			List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
			for (Object r : srcEl.getChildren("row")) {
				Map<String, String> row = new LinkedHashMap<String, String>();
				for (Object d : ((Element) r).getChildren("data")) {
					Element dEl = (Element) d;
					row.put(dEl.getChildText("name"), dEl.getChildText("value"));
				}
				rows.add(row);
			}
			sources.put(srcEl.getAttributeValue("id"), rows);
		}
	}

	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String path = uri.getPath();
		Map<String, String> params = parseQuery(uri.getRawQuery());
		Element answer = null;
		if (path.startsWith(DATA_PATH)) {
			List<Map<String, String>> rows = select(path.substring(DATA_PATH.length()), params);
			if (rows != null) {
				answer = dataResponse(rows, getCount(params));
			}
		} else if (path.startsWith(FACETS_PATH)) {
			List<Map<String, String>> rows = select(path.substring(FACETS_PATH.length()), params);
			if (rows != null) {
				answer = facetsResponse(rows, getCount(params));
			}
		}
		byte[] body;
		int status;
		if (answer == null) {
			status = 404;
			body = ("no such service or source: " + path).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		} else {
			status = 200;
			body = new XMLOutputter(Format.getPrettyFormat()).outputString(new Document(answer))
					.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
		}
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> params = new HashMap<String, String>();
		if (rawQuery == null) {
			return params;
		}
		for (String pair : rawQuery.split("&")) {
			int idx = pair.indexOf('=');
			String name = idx < 0 ? pair : pair.substring(0, idx);
			String value = idx < 0 ? "" : pair.substring(idx + 1);
			params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return params;
	}

	static int getCount(Map<String, String> params) {
		String s = params.get("count");
		return s == null ? 20 : Integer.parseInt(s);
	}

	List<Map<String, String>> select(String sourceId, Map<String, String> params) {
		List<Map<String, String>> rows = sources.get(sourceId);
		if (rows == null) {
			return null;
		}
		String q = params.get("q");
		String ff = params.get("ff");
		List<Map<String, String>> selected = new ArrayList<Map<String, String>>();
		for (Map<String, String> row : rows) {
			if (q != null && !q.equals("*") && !q.isEmpty()) {
				boolean found = false;
				for (String v : row.values()) {
					if (v != null && v.toLowerCase().contains(q.toLowerCase())) {
						found = true;
						break;
					}
				}
				if (!found) {
					continue;
				}
			}
			if (ff != null && ff.indexOf(':') > 0) {
				String field = ff.substring(0, ff.indexOf(':'));
				String value = ff.substring(ff.indexOf(':') + 1);
				if (!value.equals(row.get(field))) {
					continue;
				}
			}
			selected.add(row);
		}
		return selected;
	}

	static Element dataResponse(List<Map<String, String>> rows, int count) {
		Element root = new Element("responseWrapper");
		Element result = new Element("result");
		result.setAttribute("resultCount", String.valueOf(rows.size()));
		root.addContent(result);
		Element results = new Element("results");
		result.addContent(results);
		for (int i = 0; i < rows.size() && i < count; i++) {
			Element rowEl = new Element("row");
			for (Map.Entry<String, String> e : rows.get(i).entrySet()) {
				Element dataEl = new Element("data");
				dataEl.addContent(new Element("name").setText(e.getKey()));
				dataEl.addContent(new Element("value").setText(e.getValue() == null ? "" : e.getValue()));
				rowEl.addContent(dataEl);
			}
			results.addContent(rowEl);
		}
		return root;
	}

	static Element facetsResponse(List<Map<String, String>> rows, int count) {
		// field -> value -> number of rows
		Map<String, Map<String, Integer>> facets = new LinkedHashMap<String, Map<String, Integer>>();
		for (Map<String, String> row : rows) {
			for (Map.Entry<String, String> e : row.entrySet()) {
				Map<String, Integer> values = facets.get(e.getKey());
				if (values == null) {
					values = new LinkedHashMap<String, Integer>();
					facets.put(e.getKey(), values);
				}
				String v = e.getValue() == null ? "" : e.getValue();
				values.put(v, values.containsKey(v) ? values.get(v) + 1 : 1);
			}
		}
		Element root = new Element("facetsWrapper");
		for (Map.Entry<String, Map<String, Integer>> e : facets.entrySet()) {
			Element catEl = new Element("facets");
			catEl.setAttribute("category", e.getKey());
			int n = 0;
			for (Map.Entry<String, Integer> ve : e.getValue().entrySet()) {
				if (n++ >= count) {
					break;
				}
				Element vEl = new Element("facets");
				vEl.setAttribute("count", String.valueOf(ve.getValue()));
				vEl.setText(ve.getKey());
				catEl.addContent(vEl);
			}
			root.addContent(catEl);
		}
		return root;
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("Usage: NIFServicesStandIn <port> <data-file>");
			System.exit(1);
		}
		NIFServicesStandIn s = new NIFServicesStandIn(new File(args[1]));
		int port = s.start(Integer.parseInt(args[0]));
		System.out.println("NIF services stand-in listening on http://localhost:" + port);
	}
}

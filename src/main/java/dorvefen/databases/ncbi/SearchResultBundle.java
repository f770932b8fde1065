package dorvefen.databases.ncbi;

import dorvefen.SearchResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The records a PubMed query returned, in the order PubMed ranked them.
 */
public class SearchResultBundle implements Serializable {
	private static final long serialVersionUID = 1L;
	protected String query;
	protected List<SearchResult> results = new ArrayList<SearchResult>();

	public SearchResultBundle(String query) {
		this.query = query;
	}

	public void add(SearchResult sr) {
		results.add(sr);
	}

	/**
	 * This is the live list, so changes to it change the bundle.
	 */
	public List<SearchResult> getResults() {
		return results;
	}
}

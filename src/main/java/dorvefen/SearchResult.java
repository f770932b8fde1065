package dorvefen;

import java.io.Serializable;

/**
 * One literature search hit (a PubMed record): its id (PMID), title, abstract, author list and
 * journal. A record without title or abstract carries the texts "No Title" and "No Abstract".
 */
public class SearchResult implements Serializable {
	private static final long serialVersionUID = 1L;
	protected String ID;
	protected String title;
	protected String docAbstract;
	protected String authors;
	protected Journal journal;

	public SearchResult(String ID, String title, String docAbstract, String authors,
			Journal journal) {
		this.ID = ID;
		// Null title and abstract are replaced here, so the getters never return null for them;
		// ID, authors and journal may still be null.
		this.title = title == null ? "No Title" : title;
		this.docAbstract = docAbstract == null ? "No Abstract" : docAbstract;
		this.authors = authors;
		this.journal = journal;
	}

	public String getID() {
		return ID;
	}

	public String getTitle() {
		return title;
	}

	public String getDocAbstract() {
		return docAbstract;
	}

	public String getAuthors() {
		return authors;
	}

	/**
	 * The journal, or null when unknown.
	 */
	public Journal getJournal() {
		return journal;
	}
}

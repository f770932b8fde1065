package dorvefen.nlp.tools;

import dorvefen.databases.ncbi.EFetchCGIService;

import java.util.List;

/**
 * Looks up the PubMed id (PMID) of an article by its title, and journal when known, through the
 * NCBI E-utilities esearch service (base URL: the setting eutils.base.url, see EFetchCGIService).
 */
public class DOI2PMIDServiceClient {

	/**
	 * @param journal the journal name, or null to search by title alone
	 * @return the PMID if exactly one PubMed record matches, else null
	 */
	public static String getPMID(String journal, String title) throws Exception {
		// quotes and field tags are query syntax, so they are taken out of the title
		String t = title.replaceAll("[\"\\[\\]]", " ").replaceAll("\\s+", " ").trim();
		StringBuilder term = new StringBuilder();
		term.append('"').append(t).append("\"[Title]");
		if (journal != null && journal.trim().length() > 0) {
			term.append(" AND \"").append(journal.replace('"', ' ').trim()).append("\"[Journal]");
		}
		List<String> pmids = EFetchCGIService.doSearch(EFetchCGIService.getBaseURL(), term.toString(), 2);
		return pmids.size() == 1 ? pmids.get(0) : null;
	}
}

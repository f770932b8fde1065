package dorvefen.learning;

import dorvefen.SearchResult;

import java.util.List;

/**
 * Creates the analyzer for a list of search results, given the indexes of the good ones.
 */
public interface ISearchResultAnalyzerFactory {

	/**
	 * goodSRIdxs are positions in results.
	 */
	ISearchResultsAnalyzer createSearchAnalyzer(List<SearchResult> results, int[] goodSRIdxs, boolean TFIDF);
}

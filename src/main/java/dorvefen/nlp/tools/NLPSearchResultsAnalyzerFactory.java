/*
 * Creates NLPSearchResultsAnalyzer instances. The three-argument create method takes its stemming
 * choice from this factory's flag, which must be set through the setter beforehand; the
 * four-argument form takes the choice per call and ignores the flag.
 */
package dorvefen.nlp.tools;

import dorvefen.SearchResult;
import dorvefen.learning.ISearchResultAnalyzerFactory;
import dorvefen.learning.ISearchResultsAnalyzer;

import java.util.List;

public class NLPSearchResultsAnalyzerFactory implements
		ISearchResultAnalyzerFactory {

	/**
	 * Defaults to false, unlike the analyzer's own three-argument constructor, which passes true.
	 */
	protected boolean useMorphologicalStemming = false;

	public boolean getUseMorphologicalStemming() {
		return useMorphologicalStemming;
	}

	public void setUseMorphologicalStemming(boolean useMorphologicalStemming) {
		this.useMorphologicalStemming = useMorphologicalStemming;
	}

	public ISearchResultsAnalyzer createSearchAnalyzer(
			List<SearchResult> results, int[] goodSRIdxs, boolean TFIDF) {
		NLPSearchResultsAnalyzer analyzer = new NLPSearchResultsAnalyzer(
				results, goodSRIdxs, TFIDF, useMorphologicalStemming);
		return analyzer;
	}

	public ISearchResultsAnalyzer createSearchAnalyzer(
			List<SearchResult> results, int[] goodSRIdxs, boolean TFIDF,
			boolean useMorphStemming) {
		NLPSearchResultsAnalyzer analyzer = new NLPSearchResultsAnalyzer(
				results, goodSRIdxs, TFIDF, useMorphStemming);
		return analyzer;
	}

}

package dorvefen.learning;

import dorvefen.learning.em.DocumentModel;
import dorvefen.learning.em.Vocabulary;

import java.util.List;

/**
 * Turns a list of search results into document models, split into the results marked good
 * (relevant) and the others.
 */
public interface ISearchResultsAnalyzer {

	List<DocumentModel> index() throws Exception;

	Vocabulary getVocabulary();

	/**
	 * Picks from dmList the models of results marked good; getBadDocuments returns the others.
	 */
	List<DocumentModel> getGoodDocuments(List<DocumentModel> dmList);

	List<DocumentModel> getBadDocuments(List<DocumentModel> dmList);
}

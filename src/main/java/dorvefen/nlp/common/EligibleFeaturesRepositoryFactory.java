/*
 * Gives access to feature repositories by set name. Semantic-role and coreference sets each come
 * from their own repository class's getInstance and are returned through one shared interface.
 */
package dorvefen.nlp.common;

/**
 * Should be used to access any {@link IEligibleFeaturesRepository}.
 *
 */
public class EligibleFeaturesRepositoryFactory {

	public static IEligibleFeaturesRepository getSRLFeaturesRepository(String setName) throws Exception {
		return dorvefen.nlp.fn.xml.EligibleFeaturesRepository.getInstance(setName);
	}

	public static IEligibleFeaturesRepository getCorefFeaturesRepository(String setName) {
		return dorvefen.nlp.coreference.classifier.EligibleFeaturesRepository
				.getInstance(setName);
	}

}

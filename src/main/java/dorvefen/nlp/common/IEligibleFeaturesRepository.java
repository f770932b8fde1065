package dorvefen.nlp.common;

import java.util.List;

/**
 *  Repository of eligible features for feature selection
 */
public interface IEligibleFeaturesRepository {

    /**
     * Tells whether the given feature is eligible
     * @param feat the feature name
     * @return true if the feature is eligible
     */
    public boolean isFeatureEligible(String feat);
        /**
         * Returns the total number of features
         * @return the total number of features
         */
        public int getNumberOfEligibleFeatures();
        /**
         * returns the name of the features ordered in the classifier
         * @return the names of the features ordered in the classifier
         */
        public List<String> getEligibleFeaturesInClassifierOrder();
        /**
         * Returns the name of the eligible features
         * @return the name of the eligible features
         */
        public List<String> getEligibleFeatures();
        
        /**
         * Returns the list of numeric features
         * @return the list of numeric features
         */
        public String[] getNumericFeatureNames();
        
        /**
         * Returns the list of binary features
         * @return the list of binary features
         */
        public String[] getBinaryFeatureNames();
        
        
        /**
         * Returns the list of enumerated features
         * @return the list of enumerated features
         */
        public String[] getEnumeratedFeatureNames();
        
    /**
     * gets the Named entity features.
     * @return Named entity features
     */

    public String[] getNamedEntityFeatures();
        
    }

/*
 * Declares three-letter method codes and camel-case feature keys as implicitly static final
 * strings.
 */
package dorvefen.nlp.types;

public interface IWSDVotingFeatureNames {
    static final String DICTIONARY_METHOD = "DIC";
    static final String YAROWSKY_METHOD = "YAR";
    static final String BASELINE_METHOD = "BAS";

    static final String WSD_METHOD = "wsdMethod";
    static final String NUM_SENSES = "numSenses";
    static final String NUM_TIES = "numTies";
    static final String COVERED_RANGE_FRAC = "coveredRangeFrac";
    static final String SECOND_BEST = "secondBest";
    /**
     * Value differs from IStackingFeatureNames.BASELINE; a class implementing both interfaces must
     * qualify this name.
     */
    static final String BASELINE = "baseline";
}

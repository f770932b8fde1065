/*
 * Supplies string keys that name features, such as predicate, path and voice, together with two
 * upper-case values. As interface fields they are implicitly public, static and final, so an
 * implementing class can refer to them without qualification.
 */
package dorvefen.nlp.types;

public interface IStackingFeatureNames {
    static final String PREDICATE = "predicate";
    static final String NUM_SV = "numSV";
    static final String POS_RATIO = "posRatio";
    static final String EST_ERROR = "estError";
    static final String SVM_CF = "svmCF";
    static final String SVM_PREDICTED_LABEL = "svmPredictedLabel";
    static final String GLOBAL_SLACK = "globalSlack";
    static final String SEQ_NUM_SV = "seqNumSV";
    static final String LONGEST_DIFF_VEC_NORM = "longestDiffVecNorm";
    static final String SEQUENCE_CF = "sequenceCF";
    static final String SEQ_PREDICTED_LABEL = "seqPredictedLabel";
    static final String OVERLAP_STATUS = "overlapStatus";
    static final String SUBCATEGORIZATION = "subcategorization";
    static final String VOICE = "voice";
    static final String HEAD = "head";
    static final String PT = "pt";
    static final String PATH = "path";
    static final String HEAD_POS = "headPos";
    static final String POSITION = "position";
    static final String SYNTACTIC_FRAME = "syntacticFrame";
    static final String DISTANCE = "distance";
    static final String CONTENT_WORD = "cw";
    static final String CONTENT_WORD_POS = "cwPos";
    /**
     * BASELINE and EXTENDED are upper-case, unlike the camel-case keys above; an equals check
     * against them is case-sensitive, so "baseline" will not match.
     */
    static final String BASELINE = "BASELINE";
    static final String EXTENDED = "EXTENDED";
}

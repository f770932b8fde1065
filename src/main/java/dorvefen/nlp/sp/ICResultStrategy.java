/*
 * Checks classification within a Context and looks up results by frame and frame element.
 */
package dorvefen.nlp.sp;

import dorvefen.nlp.common.classification.Context;

public interface ICResultStrategy {
    Object checkClassification(Context ctx) throws Exception;
    ClassificationResult getClassificationResult(String frameName, String frameElementName);
}

package dorvefen.nlp.sp;

import dorvefen.learning.svm.SVMProbOutInfo;

import java.util.Map;

public interface ISemanticRoleLabeler {

    /**
     * Does Semantic Role Labeling for this particular document/sentence.
     * 
     * @param docIdx 
     * @param sentence
     * @param e
     * @throws Exception
     */
    public abstract void doSRL(int docIdx, String sentence, String e) throws Exception;
    
    /**
     * Toggles whether SVM probability outputs are used instead of raw outputs.
     */
    public abstract void setUseProbOutputs(boolean v);

    /**
     * Supplies per-classifier probability output info, keyed by classifier id.
     */
    public abstract void setClassifierID2SPOIMap(Map<String, SVMProbOutInfo> m);
}

package dorvefen.nlp.sp.interceptors;

import dorvefen.nlp.sp.PredictionInfo;

import java.util.Map;

/**
 * Interface for SRL interceptors
 */
public interface ISRLInterceptor 
{
	
    /** 
    *  Called after the SVM model labeled a predicted-predicate pair in a sentence. 
    *  The implementattion of this method will be called repeatedly and in succession for all predicates in a sentence.
    * 
    *  @param pi the prediction made for the sentence
    *  @param svmOutMap svm out map value in which each labeled example is mapped to its SVM-provided score
    */
	public void addSentenceResults(PredictionInfo pi, Map<String, Float> svmOutMap);
	
	
	/** 
    *  Called after the entire corpus has been processed. Different implementations may write different kind of output.
    */
	public void createOutput() throws Exception;
	
	
}

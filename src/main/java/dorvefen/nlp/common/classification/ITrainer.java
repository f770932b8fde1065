/*
 * Trainer contract: train returns a map of string pairs; getModel returns a Model.
 */
package dorvefen.nlp.common.classification;

import com.buraksoft.mllib.supervised.numeric.svm.Model;

import java.util.Map;

public interface ITrainer {

    Map<String, String> train() throws Exception;

    Model getModel() throws Exception;

}

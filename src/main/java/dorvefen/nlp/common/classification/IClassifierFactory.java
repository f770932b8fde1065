/*
 * Builds trainers and classifiers from an algorithm name and parameters; implementations must be
 * Serializable.
 */
package dorvefen.nlp.common.classification;

import java.io.Serializable;

public interface IClassifierFactory extends Serializable {

    ITrainer createTrainer(String algorithmName, ClassifierParams params);

    IClassifier createClassifier(String algorithmName, ClassifierParams params);

}

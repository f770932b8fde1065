package dorvefen.nlp.common.classification;

/**
 * Both methods pick an implementation by algorithm name and take the same ClassifierParams type.
 */
public interface IClassifierFactory {

    ITrainer createTrainer(String algorithmName, ClassifierParams params);

    IClassifier createClassifier(String algorithmName, ClassifierParams params);

}

package dorvefen.nlp.ner;

import dorvefen.nlp.types.IndexInterface;
import dorvefen.nlp.types.NamedEntity;

/**
 * A repository of named entities found in sentences. A sentence is first located by its text, then
 * the entities contained in one of its phrases are looked up through the returned index.
 */
public interface INERepository {

	/**
	 * @return the index of the sentence in the repository, or null if the sentence is not known
	 */
	public IndexInterface indexOf(String sentence);

	/**
	 * @return the named entities of the indexed sentence that lie within the phrase, or null if
	 *         there are none
	 */
	public NamedEntity[] findContainedNamedEntities(String phrase, IndexInterface index);

}

package dorvefen.learning.em;

import gnu.trove.TObjectIntHashMap;

/**
 * Assigns each distinct word an integer id, in the order the words are first added (0, 1, 2...).
 */
public class Vocabulary {
	protected TObjectIntHashMap word2IdMap = new TObjectIntHashMap();

	public Vocabulary() {
	}

	/**
	 * Returns the id of the word, giving it the next free id if it is new.
	 */
	public int addWord(String word) {
		if (word2IdMap.containsKey(word)) {
			return word2IdMap.get(word);
		}
		// The next id is the current size, e.g. the third new word gets id 2.
		int id = word2IdMap.size();
		word2IdMap.put(word, id);
		return id;
	}
}

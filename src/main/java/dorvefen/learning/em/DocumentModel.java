package dorvefen.learning.em;

import gnu.trove.TIntFloatHashMap;
import gnu.trove.TIntIntHashMap;
import gnu.trove.TIntIntIterator;

/**
 * A bag-of-words document: word occurrences are counted with addWordFreq, and prepWordCountMap
 * turns the counts into the word frequency map that the similarity and weighting code reads (and
 * may rescale in place, e.g. to TF-IDF weights).
 */
public class DocumentModel {
	protected int classIdx;
	protected String title;
	protected TIntIntHashMap wordCountMap;
	protected TIntFloatHashMap wordFreqMap;

	/**
	 * @param initialCapacity expected number of distinct words
	 * @param classIdx the class of the document, -1 if unknown
	 * @param title the document title
	 */
	public DocumentModel(int initialCapacity, int classIdx, String title) {
		this.classIdx = classIdx;
		this.title = title;
		this.wordCountMap = new TIntIntHashMap(initialCapacity);
		this.wordFreqMap = new TIntFloatHashMap(initialCapacity);
	}

	/**
	 * Adds count occurrences of the word.
	 */
	public void addWordFreq(int wordID, int count) {
		// Trove's get returns 0 for an absent key, so the first add starts counting from 0.
		wordCountMap.put(wordID, wordCountMap.get(wordID) + count);
	}

	/**
	 * Rebuilds the word frequency map from the counts added so far.
	 */
	public void prepWordCountMap() {
		// Cleared first, so earlier rescaled weights are dropped and the map holds plain counts
		// again; call again after adding more words.
		wordFreqMap.clear();
		for (TIntIntIterator it = wordCountMap.iterator(); it.hasNext();) {
			it.advance();
			wordFreqMap.put(it.key(), it.value());
		}
	}

	public TIntFloatHashMap getWordFreqMap() {
		return wordFreqMap;
	}

	public String getTitle() {
		return title;
	}
}

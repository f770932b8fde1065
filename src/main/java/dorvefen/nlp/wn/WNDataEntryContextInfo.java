package dorvefen.nlp.wn;

import danbikel.wordnet.WNDataEntry;

/**
 * A WordNet sense found for a word in a context: the sense's data entry, the context synset that
 * was found among its ancestors, and the word looked up.
 */
public class WNDataEntryContextInfo {
	protected WNDataEntry entry;
	protected int contextSynset;
	protected String word;

	public WNDataEntryContextInfo(WNDataEntry entry, int contextSynset, String word) {
		this.entry = entry;
		this.contextSynset = contextSynset;
		this.word = word;
	}

	public WNDataEntry getEntry() {
		return entry;
	}
}

package dorvefen.nlp.coreference.wsd;

import danbikel.wordnet.WNDataEntry;
import dorvefen.nlp.wn.WNHelper;

/**
 * The sense chosen for a noun occurrence by word sense disambiguation: where the sense comes from
 * ("wn" for WordNet, "wikipedia"), its WordNet noun synset offset and its gloss. The WordNet data
 * entry is looked up on demand by findWNDE.
 */
public class DisambiguatedSense {
	protected String source;
	protected int synsetIdx;
	protected String gloss;
	/**
	 * Null until findWNDE runs.
	 */
	protected WNDataEntry wnde;

	public DisambiguatedSense(String source, int synsetIdx, String gloss) {
		this.source = source;
		this.synsetIdx = synsetIdx;
		this.gloss = gloss;
	}

	/**
	 * Sets the WordNet data entry of the synset; it stays null if WordNet has no noun synset at
	 * that offset.
	 */
	public void findWNDE(WNHelper helper) {
		// Every call looks the entry up again and overwrites the previous value.
		wnde = helper.findNounBySynset(synsetIdx);
	}

	public WNDataEntry getWnde() {
		return wnde;
	}

	public String getSource() {
		return source;
	}

	public int getSynsetIdx() {
		return synsetIdx;
	}

	public String getGloss() {
		return gloss;
	}
}

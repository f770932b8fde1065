package dorvefen.nlp.common.chunker;

import dorvefen.nlp.types.Range;

import java.util.List;

/**
 * A chunk of a sentence made of one or more components (e.g. the phrases that make up one noun
 * phrase chunk).
 */
public class PhraseChunk {
	protected List<ChunkComponent> components;

	public PhraseChunk(List<ChunkComponent> components) {
		this.components = components;
	}

	/**
	 * Returns the component spanning exactly the given character range, or null.
	 */
	public ChunkComponent findByRange(Range range) {
		for (ChunkComponent cc : components) {
			// Only an exact match counts: a component that overlaps or contains the range is not
			// returned. If several match, the first in list order wins.
			if (cc.range.getStartIdx() == range.getStartIdx() && cc.range.getEndIdx() == range.getEndIdx()) {
				return cc;
			}
		}
		return null;
	}
}

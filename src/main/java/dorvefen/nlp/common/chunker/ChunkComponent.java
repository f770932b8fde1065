package dorvefen.nlp.common.chunker;

import dorvefen.nlp.types.Range;

/**
 * One part of a phrase chunk, with its character range in the sentence.
 */
public class ChunkComponent {
	/**
	 * PhraseChunk.findByRange matches this range by its start and end index only.
	 */
	protected Range range;

	public ChunkComponent(Range range) {
		this.range = range;
	}
}

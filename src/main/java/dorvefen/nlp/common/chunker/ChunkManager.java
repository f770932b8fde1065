package dorvefen.nlp.common.chunker;

import java.util.List;
import java.util.Map;

/**
 * The phrase chunks of sentences, keyed by the sentence key (GenUtils.getSentenceKey).
 */
public class ChunkManager {
	protected Map<String, List<PhraseChunk>> chunkMap;

	public ChunkManager(Map<String, List<PhraseChunk>> chunkMap) {
		// The map is kept, not copied, so later changes to it show in get.
		this.chunkMap = chunkMap;
	}

	/**
	 * Returns null for a sentence without chunks.
	 */
	public List<PhraseChunk> get(String sentenceKey) {
		return chunkMap.get(sentenceKey);
	}
}

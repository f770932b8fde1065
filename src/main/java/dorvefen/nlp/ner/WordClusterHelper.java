/*
 * Maps a word to a prefix of its word-cluster bit string from a WordClusterDataSource, returning
 * NONE when the word has none.
 */
package dorvefen.nlp.ner;

import dorvefen.nlp.common.services.datasource.WordClusterDataSource;

public class WordClusterHelper {
	protected WordClusterDataSource ds;
	
	public WordClusterHelper() throws Exception {
		ds = new WordClusterDataSource();
	}
	
	public String getBitStringPrefix(String word,int prefixLen) {
		
		String bitString = ds.getBitString(word);
		String prefix = "NONE";
		if ( bitString == null ) return prefix;
		int len = bitString.length();
		// Only strings longer than prefixLen are cut: "0110" gives "01" for prefixLen 2 but NONE
		// for 4.
		if ( len > prefixLen ) prefix = bitString.substring(0,prefixLen);
		return prefix;
	}

}

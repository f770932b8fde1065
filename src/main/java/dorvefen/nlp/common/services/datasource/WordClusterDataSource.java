package dorvefen.nlp.common.services.datasource;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Brown word clusters: the bit string (the path in the cluster hierarchy) of each word. Read from
 * the file named by <code>word.cluster.file</code> in qametasearch.properties (a file path, where
 * ${home} is expanded, or a classpath resource) in the "paths" format of the Brown clustering
 * tool: <code>bit-string TAB word TAB count</code> per line.
 */
public class WordClusterDataSource {
	protected Map<String, String> word2BitString = new HashMap<String, String>();

	public WordClusterDataSource() throws Exception {
		Properties props = FileUtils.loadProperties("qametasearch.properties");
		String path = props.getProperty("word.cluster.file");
		if (path == null) {
			throw new Exception("word.cluster.file is not set in qametasearch.properties");
		}
		// Expands ${home} and similar placeholders before the look-up.
		path = FileUtils.adjustPath(path);
		BufferedReader in;
		// A file on disk takes precedence over a classpath resource of the same path.
		if (new File(path).isFile()) {
			in = FileUtils.getBufferedReader(path, CharSetEncoding.UTF8);
		} else if (getClass().getClassLoader().getResource(path) != null) {
			in = new BufferedReader(new InputStreamReader(
					getClass().getClassLoader().getResourceAsStream(path), StandardCharsets.UTF_8));
		} else {
			throw new IOException("word cluster file not found: " + path);
		}
		try {
			String line;
			while ((line = in.readLine()) != null) {
				// A line with fewer than two fields is skipped, and the count is ignored. For
				// example, "0110\tthe\t1000" maps "the" to "0110".
				String[] toks = line.split("\t");
				if (toks.length >= 2) {
					// A word listed twice keeps the bit string of its last line.
					word2BitString.put(toks[1], toks[0]);
				}
			}
		} finally {
			// Closed even when reading fails.
			in.close();
		}
	}

	/**
	 * @return the word's bit string, or null for a word in no cluster
	 */
	public String getBitString(String word) {
		return word2BitString.get(word);
	}
}

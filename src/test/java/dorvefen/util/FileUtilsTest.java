/*
 * Checks FileUtils helpers: ${home} expansion in paths, reading lines in a given encoding with or
 * without empty ones, and loading properties from the classpath or a file path. A name found in
 * neither place must raise FileNotFoundException.
 */
package dorvefen.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import dorvefen.nlp.common.CharSetEncoding;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

public class FileUtilsTest {

	@Test
	public void adjustPathExpandsHome() {
		// Backslashes become slashes, so the expected value uses forward slashes on any platform.
		// A path without ${home} comes back unchanged.
		String home = System.getProperty("user.home").replace('\\', '/');
		assertEquals(home + "/dev/java/dorvefen/conf/a.xml",
				FileUtils.adjustPath("${home}/dev/java/dorvefen/conf/a.xml"));
		assertEquals("/tmp/x.txt", FileUtils.adjustPath("/tmp/x.txt"));
	}

	@Test
	public void readLinesOmitsEmptyLinesOnRequest() throws Exception {
		File f = File.createTempFile("lines", ".txt");
		f.deleteOnExit();
		// The file is written in ISO-8859-1, so é is one byte and must be read back with LATIN1.
		// When empty lines are omitted, the whitespace-only line counts as empty.
		Files.write(f.toPath(), "bind\n\n  \ncaf\u00e9\n".getBytes(StandardCharsets.ISO_8859_1));
		assertArrayEquals(new String[] { "bind", "caf\u00e9" },
				FileUtils.readLines(f.getAbsolutePath(), true, CharSetEncoding.LATIN1));
		// Without omission, all four lines come back: bind, the empty line, the blank line and
		// café.
		assertEquals(4, FileUtils.readLines(f.getAbsolutePath(), false, CharSetEncoding.LATIN1).length);
	}

	@Test
	public void loadPropertiesFromClasspathThenFile() throws Exception {
		// A bare name is looked up on the test classpath.
		Properties props = FileUtils.loadProperties("qametasearch.properties");
		assertEquals("jdbc:sqlite:target/umls.db", props.getProperty("umls.jdbc.url"));

		File f = File.createTempFile("debug", ".properties");
		f.deleteOnExit();
		Files.write(f.toPath(), "srl.svmModelDir=/tmp/models\n".getBytes(StandardCharsets.ISO_8859_1));
		assertEquals("/tmp/models",
				FileUtils.loadProperties(f.getAbsolutePath()).getProperty("srl.svmModelDir"));
		try {
			// This name is neither a classpath resource nor a file, so loading must fail.
			FileUtils.loadProperties("no_such_h1.properties");
			fail("a missing properties file must fail");
		} catch (FileNotFoundException expected) {
		}
	}
}

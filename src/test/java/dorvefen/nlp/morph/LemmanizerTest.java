/*
 * Checks lemma lookup against a small morphology file, first through the Lemmanizer that
 * SRLUtils.prepLemmanizer builds and then through InMemoryLemmanizer reading the same file. loadDB
 * runs once before the tests and loads the file with MorphDBLoader, so the prepLemmanizer tests
 * depend on it having run; each of those shuts its lemmanizer down in a finally block, even when
 * an assertion fails.
 */
package dorvefen.nlp.morph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import dorvefen.nlp.common.util.SRLUtils;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class LemmanizerTest {
	/**
	 * File path of the morphology resource, used by loadDB and read again by the in-memory test.
	 */
	static String morphFile;

	@BeforeClass
	public static void loadDB() throws Exception {
		morphFile = new File(LemmanizerTest.class.getResource("/morph/morph_small.txt").toURI()).getPath();
		// loads into the database nlp.properties names, as a user does before running the jobs
		MorphDBLoader.main(new String[] { morphFile });
	}

	@Test
	public void lemmanizerFromNlpPropertiesFindsLemmas() throws Exception {
		Lemmanizer lemmanizer = SRLUtils.prepLemmanizer();
		try {
			// getInfinitive maps both running and ran to run.
			assertEquals("run", lemmanizer.getInfinitive("running").getBaseWord());
			assertEquals("run", lemmanizer.getInfinitive("ran").getBaseWord());
			assertEquals("mouse", lemmanizer.getLemma("mice", "N").getBaseWord());
			// the reading with the asked POS is taken, not the first one
			assertEquals("running", lemmanizer.getLemma("running", "N").getBaseWord());
			// getInfinitive gives mouse back for mouse but null for mice, whose lemma only comes
			// through getLemma with the noun POS.
			assertEquals("mouse", lemmanizer.getInfinitive("mouse").getBaseWord());
			assertNull(lemmanizer.getInfinitive("mice"));
			assertNull(lemmanizer.getLemma("xylophones", "N"));
		} finally {
			lemmanizer.shutdown();
		}
	}

	@Test
	public void inMemoryLemmanizerReadsTheSameData() throws Exception {
		InMemoryLemmanizer lemmanizer = new InMemoryLemmanizer(morphFile);
		assertEquals("mouse", lemmanizer.getLemma("mice", "N").getBaseWord());
		assertEquals("run", lemmanizer.getLemma("running", "V").getBaseWord());
		assertNull(lemmanizer.getLemma("xylophones", "N"));
		// With the LRU cache on, the same lookup is asked twice, so both a first and a repeated
		// call under the cache are checked.
		lemmanizer.setUseLRUCache(true);
		assertEquals("mouse", lemmanizer.getLemma("mice", "N").getBaseWord());
		assertEquals("mouse", lemmanizer.getLemma("mice", "N").getBaseWord());
	}

	@Test
	public void numberComesFromTheInflection() throws Exception {
		Lemmanizer lemmanizer = SRLUtils.prepLemmanizer();
		try {
			// Here mice gives 100 and mouse gives 101; -1 covers words without a number.
			assertEquals(100, SRLUtils.checkNumber("mice", lemmanizer));
			assertEquals(101, SRLUtils.checkNumber("mouse", lemmanizer));
			// no noun reading: the pronoun reading decides
			assertEquals(100, SRLUtils.checkNumber("they", lemmanizer));
			// a noun reading without number, and an unknown word
			assertEquals(-1, SRLUtils.checkNumber("rice", lemmanizer));
			assertEquals(-1, SRLUtils.checkNumber("xylophones", lemmanizer));
		} finally {
			lemmanizer.shutdown();
		}
	}
}

/*
 * Checks that a PhraseLookupManager built from a tab-separated resource file recognises every
 * multi-token phrase it was built from. initResourceLTTable reads the second column of each line,
 * skips placeholder, short and listed values, fills the caller's list and builds the manager from
 * that list. testTrie then requires isInTrieFully to hold for each kept phrase of two or more
 * whitespace-separated tokens.
 */
package dorvefen.util.nif.test;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.util.FileUtils;
import dorvefen.util.nif.ner.PhraseLookupManager;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class LookupManagerTests extends TestCase {

	public LookupManagerTests(String testName) {
		super(testName);
	}
	
	public void testTrie() throws Exception {
		String resourceLTFile = FileUtils.adjustPath("${home}/ner_nif/resources.txt");
		// Filled by initResourceLTTable; the number is only an initial capacity.
		List<String> lt = new ArrayList<String>(6100);
		PhraseLookupManager plm = initResourceLTTable(resourceLTFile, lt);
		// The result of this lookup is ignored.
		plm.isInTrieFully("BrainFX");
		for (String phrase : lt) {
			String[] toks = phrase.split("\\s+");
			if (toks.length == 1)
				continue;
			if (!plm.isInTrieFully(phrase)) {
				fail(phrase);
			}
		}
	}

	private PhraseLookupManager initResourceLTTable(String resourceLTFile, List<String> lt) throws Exception {
		Set<String> badTokenSet = new HashSet<String>();
		badTokenSet.add("here");
		badTokenSet.add("BOLD");
		badTokenSet.add("Path");
		badTokenSet.add("base");
		badTokenSet.add("Indeed");
		
		BufferedReader in = null;
		try {
			in = FileUtils.getBufferedReader(resourceLTFile, CharSetEncoding.UTF8);
			String line;
			while ((line = in.readLine()) != null) {
				String[] toks = line.split("\t+");
				// Every line needs at least two tab-separated fields, or toks[1] throws
				// ArrayIndexOutOfBoundsException.
				String tok = toks[1].trim();
				// Values of three characters or fewer are dropped: "p53" is skipped while "EGFR"
				// is kept.
				if (tok.equals("(null)") || tok.length() <= 3 || badTokenSet.contains(tok))
					continue;
				lt.add(tok);
			}
		} finally {
			FileUtils.close(in);
		}
		PhraseLookupManager plm = new PhraseLookupManager(lt, true); 
		return plm;
	}

	
	/** Builds test suite
     *  @return a test suite
     */
    public static Test suite() {
            TestSuite suite = new TestSuite();
            suite.addTest(new LookupManagerTests("testTrie"));
            return suite;
    }
	
	public static void main(String[] args) {
		junit.textui.TestRunner.run(suite());
	}
}

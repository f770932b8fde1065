/*
 * Checks two WordNet helpers by capturing what they print. WNHelper.main is expected to list the
 * meronyms of association with their counts. detectNounsOfSemanticCategory, given three synset ids
 * and an IOB corpus, is expected to print one S: line per noun it detects.
 */
package dorvefen.nlp.wn;

import static dorvefen.CapturedOut.captureOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class WNHelperTest {

	@Test
	public void mainPrintsMeronymsOfAssociation() throws Exception {
		String out = captureOut(() -> WNHelper.main(new String[0]));
		assertTrue(out, out.contains("association (1)"));
		assertTrue(out, out.contains(">> chapter (3)"));
		assertTrue(out, out.contains(">> associate (1)"));
	}

	@Test
	public void detectsDiseaseNounsInIOBCorpus() throws Exception {
		String iob = new File(getClass().getResource("/wn/disease_pos_npc.iob").toURI()).getPath();
		// the disease synsets of WNNERHelper.main
		int[] synSets = { 14070360, 14380140, 14151139 };
		String out = captureOut(() -> new WNNERHelper(false).detectNounsOfSemanticCategory(synSets, iob));
		List<String> found = new ArrayList<String>();
		// Only lines starting with S: are kept, in printed order, and the word is taken from
		// between the first '<' and the first '>'.
		for (String line : out.split("\n")) {
			if (line.startsWith("S:"))
				found.add(line.substring(line.indexOf('<') + 1, line.indexOf('>')));
		}
		// cancer has five senses, more than findSenseInContext accepts; brain is no disease
		assertEquals(Arrays.asList("schizophrenia", "disease", "psychosis"), found);
		// The three distinct nouns found must also show up in the printed unique-entry count.
		assertTrue(out, out.contains("# of unique entries:3"));
	}
}

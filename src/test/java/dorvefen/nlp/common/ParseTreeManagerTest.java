/*
 * Exercises ParseTreeManager's static parsing and sentence building on bracketed trees, and its
 * instance reader that streams SentenceInfo records from an index XML resource. The
 * special-character conversion switch is static state; resetSwitch turns it back on after each
 * test so one test turning it off cannot change another's results.
 */
package dorvefen.nlp.common;

import static org.junit.Assert.*;

import dorvefen.nlp.types.SentenceInfo;
import dorvefen.nlp.types.TaggedWord;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class ParseTreeManagerTest {
	/**
	 * The -LRB- and -RRB- tokens let the tests check conversion to "(" and ")".
	 */
	static final String PT = "(S1 (S (NP (NP (NN Interleukin-2)) (PRN (-LRB- -LRB-) (NP (NN IL-2)) (-RRB- -RRB-)))"
			+ " (VP (AUX is) (VP (VBN produced) (PP (IN by) (NP (NNP T) (NNS cells))))) (. .)))";

	@After
	public void resetSwitch() {
		ParseTreeManager.setUseSpecialCharConversion(true);
	}

	@Test
	public void treeToTextRoundTrip() throws Exception {
		Node root = ParseTreeManager.asParseTree(PT);
		assertEquals(PT, root.toLispString());
		assertEquals("Interleukin-2 ( IL-2 ) is produced by T cells .", ParseTreeManager.parseTree2Sentence(root));
		// Root is S1 and its child 0 is S; S's child 1 is the outer VP, whose child 1 is the inner
		// VP holding VBN produced and the PP.
		Node vp = root.getChildAt(0).getChildAt(1);
		Node pp = vp.getChildAt(1).getChildAt(1);
		assertEquals("by T cells", ParseTreeManager.parseTree2Sentence(pp));
		// The words run up to and including the given node, so "produced" is the last word.
		assertEquals("Interleukin-2 ( IL-2 ) is produced", ParseTreeManager.parseTree2SentenceUpto(vp.getChildAt(1).getChildAt(0)));

		ParseTreeManager.setUseSpecialCharConversion(false);
		StringBuilder buf = new StringBuilder();
		// The buffer form follows the switch, now off, so brackets stay as -LRB- and -RRB-;
		// trimming keeps any edge spaces out of the check.
		ParseTreeManager.parseTree2Sentence(root, buf);
		assertEquals("Interleukin-2 -LRB- IL-2 -RRB- is produced by T cells .", buf.toString().trim());
		// The boolean form gives converted text even while the switch is off.
		assertEquals("Interleukin-2 ( IL-2 ) is produced by T cells .", ParseTreeManager.parseTree2Sentence(root, true));
	}

	@Test
	public void treeFormsAndErrors() throws Exception {
		// Penn Treebank files wrap a tree in an unlabelled bracket and may hold empty elements
		Node root = ParseTreeManager.asParseTree("( (S (NP-SBJ (-NONE- *)) (VP (VBD left)) (. .)) )");
		// The outer unlabelled bracket becomes a root with an empty tag.
		assertEquals("", root.getTag());
		assertEquals("S", root.getChildAt(0).getTag());
		List<TaggedWord> twList = new ArrayList<TaggedWord>();
		// With both flags true the empty element is left out, so only "left" and the period
		// remain.
		ParseTreeManager.populateTaggedWordList(root, twList, true, true);
		assertEquals(2, twList.size());
		assertEquals("left", twList.get(0).getWord());
		assertEquals("VBD", twList.get(0).getPosTag());
		// Blank input gives null rather than an exception.
		assertNull(ParseTreeManager.asParseTree("  "));
		// An unclosed bracket, a trailing extra tree, an empty constituent and text with no
		// bracket must each throw.
		for (String bad : new String[]{"(S (NP (NN a))", "(S (NP (NN a))) (S", "(S (NP ))", "NN a"}) {
			try {
				ParseTreeManager.asParseTree(bad);
				fail(bad);
			} catch (ParseTreeManagerException expected) {
			}
		}
	}

	@Test
	public void streamsSentencesOfIndexFile() throws Exception {
		String file = new File(getClass().getResource("/parsetree/small_index.xml").toURI()).getPath();
		ParseTreeManager ptm = new ParseTreeManager(file);
		List<SentenceInfo> list = new ArrayList<SentenceInfo>();
		try {
			ptm.open();
			SentenceInfo si;
			// open must come before nextSentenceInfo, which returns null at the end; close runs in
			// finally even when reading fails.
			while ((si = ptm.nextSentenceInfo()) != null)
				list.add(si);
		} finally {
			ptm.close();
		}
		assertEquals(3, list.size());
		SentenceInfo si = list.get(1);
		assertEquals("Dogs give and give.", si.getSentence());
		assertEquals(1, si.getDocIdx());
		assertEquals(1, si.getSentenceIdx());
		assertEquals(1, si.getPlaceIdx());
		assertEquals("give", si.getPredicate());
		assertEquals("Dogs give and give .", ParseTreeManager.parseTree2Sentence(ParseTreeManager.asParseTree(si.getPtText())));
		// The first sentence has no predicate: null, with place index 0.
		assertNull(list.get(0).getPredicate());
		assertEquals(0, list.get(0).getPlaceIdx());
		assertEquals(7, list.get(2).getDocIdx());
		assertEquals("Birds fly.", list.get(2).getSentence());
	}
}

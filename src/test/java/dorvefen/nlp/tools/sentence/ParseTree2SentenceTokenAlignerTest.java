/*
 * Tests alignment of Charniak parse-tree leaves with sentence text. Tree tokens use codes such as
 * -LRB-, `` and '' and split "isn't" into "is" and "n't", while the sentence has raw brackets and
 * quotes. The first test aligns both token lists and maps two constituents to character ranges.
 * The second checks the tree lexer's offsets against the text ParseTreeManager rebuilds from the
 * tree.
 */
package dorvefen.nlp.tools.sentence;

import static org.junit.Assert.*;

import dorvefen.nlp.common.Node;
import dorvefen.nlp.common.ParseTreeManager;
import dorvefen.nlp.types.Range;

import java.util.List;

import org.junit.Test;

public class ParseTree2SentenceTokenAlignerTest {

	@Test
	public void alignsCharniakTreeWithSentence() throws Exception {
		String sentence = "Interleukin-2 (IL-2) isn't made by \"T cells\".";
		Node root = ParseTreeManager.asParseTree("(S1 (S (NP (NP (NN Interleukin-2)) (PRN (-LRB- -LRB-) (NP (NN IL-2)) (-RRB- -RRB-)))"
				+ " (VP (AUX is) (RB n't) (VP (VBN made) (PP (IN by) (NP (`` ``) (NNP T) (NNS cells) ('' ''))))) (. .)))");
		List<PTTokenInfo> pttList = ParseTree2SentenceTokenAligner.toTokens(root, 1);
		List<TokenInfo> tiList = ParseTree2SentenceTokenAligner.toTokens(sentence, 1);
		ParseTree2SentenceTokenAligner aligner = new ParseTree2SentenceTokenAligner(pttList, tiList);
		List<MatchToken> mtList = aligner.align();
		assertEquals(pttList.size() - 1, mtList.size()); // "is" and "n't" share the sentence token "isn"
		for (MatchToken mt : mtList) {
			StringBuilder buf = new StringBuilder();
			for (PTTokenInfo ptt : mt.getPtiList())
				buf.append(ptt.getCharniakTokValue());
			String text = sentence.substring(mt.getStart(), mt.getEnd());
			// Raw double quotes are exempt; every other match must rebuild its sentence text from
			// its concatenated Charniak values, for example "(" from the -LRB- leaf.
			if (!text.equals("\""))
				assertEquals(text, buf.toString());
		}
		// S1, then S, then the outer NP, then PRN (child 1), then the NP inside it (child 1),
		// which holds IL-2.
		Node np = root.getChildAt(0).getChildAt(0).getChildAt(1).getChildAt(1);
		Range r = aligner.findPhraseMatchInSentence(np, mtList);
		assertEquals("IL-2", sentence.substring(r.getStartIdx(), r.getEndIdx()));
		// S, then VP (child 1), then the inner VP (child 2), then PP (child 1); its range must
		// take in both raw quotes.
		Node pp = root.getChildAt(0).getChildAt(1).getChildAt(2).getChildAt(1);
		r = aligner.findPhraseMatchInSentence(pp, mtList);
		assertEquals("by \"T cells\"", sentence.substring(r.getStartIdx(), r.getEndIdx()));
	}

	@Test
	public void treeTokenOffsetsFollowTheLeafText() throws Exception {
		// a leaf opening with "[" becomes two tokens; later offsets keep the one-space spacing
		Node root = ParseTreeManager.asParseTree("(S1 (S (NP (NN Ref) (CD [12)) (VP (VBZ shows) (NP (PRP it))) (. .)))");
		String text = ParseTreeManager.parseTree2Sentence(root);
		ParsedTreeSentenceLexer sl = new ParsedTreeSentenceLexer(root);
		int n = 0;
		PTTokenInfo ti;
		while ((ti = sl.getNextTI()) != null) {
			assertEquals(ti.getTokValue(), text.substring(ti.getStart(), ti.getEnd()));
			n++;
		}
		// Ref, [, 12, shows, it and the period make six tokens.
		assertEquals(6, n);
	}
}

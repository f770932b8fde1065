package dorvefen.nlp.parsing.syntactic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import dorvefen.nlp.common.Node;
import dorvefen.nlp.common.ParseTreeManager;

import org.junit.Test;

/**
 * OpenNLPParser as IdxFileUtils add-pt uses it: a sentence in, a parse tree out, stored as its
 * bracketed string.
 */
public class OpenNLPParserTest {
	@Test
	public void parsesASentenceIntoATree() throws Exception {
		ISyntacticParser parser = new OpenNLPParser(4000);
		Node root = parser.parseSentence("The antibody (rabbit) was purchased from Abcam.");

		assertEquals("S1", root.getTag());
		assertNotNull(root.findDescendantByTag("VP"));
		// The tree must survive a round trip through its bracketed string; parseTree2Sentence then
		// puts spaces between all tokens, including the parentheses and the final period.
		Node reread = ParseTreeManager.asParseTree(root.toLispString());
		assertEquals("The antibody ( rabbit ) was purchased from Abcam .",
				ParseTreeManager.parseTree2Sentence(reread, true));
	}
}

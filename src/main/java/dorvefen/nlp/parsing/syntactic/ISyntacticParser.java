/*
 * Declares a parser that turns one sentence string into a Node.
 */
package dorvefen.nlp.parsing.syntactic;

import dorvefen.nlp.common.Node;

public interface ISyntacticParser {
	Node parseSentence(String sentence) throws Exception;
}

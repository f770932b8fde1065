package dorvefen.nlp.coreference.classifier;

import dorvefen.nlp.common.Node;
import dorvefen.nlp.common.ParseTreeManager;

/**
 * Parse tree helpers for coreference features.
 */
public class FeatureUtils {

	/**
	 * Finds the node of the parse tree spanning the phrase: the highest node (first in pre-order)
	 * whose words, with white space ignored, are the phrase's words (so an NP over a single noun is
	 * preferred to the noun).
	 * 
	 * @param sentence the sentence the tree belongs to (the phrase lies in it)
	 * @return the node, or null if no node spans exactly the phrase
	 */
	public static Node findMatchingNode(Node root, String phrase, String sentence) {
		if (root == null || phrase == null) return null;
		// White space is removed from both the phrase and the node yields, so differences in
		// tokenization or spacing do not block a match.
		String target = phrase.replaceAll("\\s+", "");
		// A phrase made only of white space matches nothing.
		if (target.length() == 0) return null;
		return findMatchingNode(root, target);
	}

	protected static Node findMatchingNode(Node node, String target) {
		String yield = ParseTreeManager.parseTree2Sentence(node).replaceAll("\\s+", "");
		if (yield.equals(target)) return node;
		// Pruning: a subtree whose yield lacks the target cannot hold a node that spans it.
		if (yield.indexOf(target) == -1) return null;
		// Children are tried left to right, so for a repeated phrase the leftmost occurrence wins.
		for (Node child : node.getChildren()) {
			Node n = findMatchingNode(child, target);
			if (n != null) return n;
		}
		return null;
	}
}

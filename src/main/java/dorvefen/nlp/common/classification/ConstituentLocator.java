package dorvefen.nlp.common.classification;

import dorvefen.nlp.common.Node;
import dorvefen.nlp.types.Range;

import java.util.List;

/**
 * Used to locate terminal and normal Constituent nodes
 * building up on a given parse.
 */
public class ConstituentLocator
{
	/**
	 * The rootNode has to be that from which the parses
	 * are originated
	 */
	public ConstituentLocator(Node rootNode)
	{
		// The leaf list is fixed at construction; later tree changes are not seen.
		leafs = rootNode.getAllLeafNodesBelow();
	}

	/**
	 * Tries to locate the leaf-based range for the given Constituent
	 * whose leafs were originally used in constructing this object.
	 * If not succeeded returns null
	 */
	public Range findTerminalRange(Node constRoot)
	{
		List<Node> leafNodes = constRoot.getAllLeafNodesBelow();
		int startIdx = -1, endIdx = -1;
		// Assumes the constituent has at least one leaf.
		Node cfn = leafNodes.get(0);
		for(int i = 0; i < leafs.size(); ++i){
			Node leaf = leafs.get(i);
			// Identity comparison: the constituent must come from this same tree, not from a copy.
			if(leaf == cfn){
				startIdx = i;
				break;
			}
		}
		if(startIdx == -1){
			return null;
		}
		for(int i = 1; i < leafNodes.size(); ++i){
			// Goes out of range if the constituent runs past the last leaf.
			Node leaf = leafs.get(startIdx+i);
			Node cn = leafNodes.get(i);
			if(cn != leaf){
				return null;
			}
		}
		// The end index is exclusive; for example start 2 with 3 leaves gives the range 2 to 5.
		endIdx = startIdx+leafNodes.size();

		return new Range(startIdx, endIdx);
	}

	/**
	 * Returns the leaf node based on the given terminal index.
	 * Assumes that the given index is in range.
	 */
	public Node getNode(int terminalIdx)
	{
		return leafs.get(terminalIdx);
	}


	// list of terminal nodes of the given parse tree
	private List<Node> leafs;
}

/*
 * A TokenInfo that also holds a Node, set at construction and read through getNode.
 */
package dorvefen.nlp.tools.sentence;

import dorvefen.nlp.common.Node;

public class PTTokenInfo extends TokenInfo  {
	Node node;
	
	public PTTokenInfo(String value, int start, int end, Node node) {
		super(value, start, end);
		this.node = node;
	}

	public Node getNode() { return node; }
}

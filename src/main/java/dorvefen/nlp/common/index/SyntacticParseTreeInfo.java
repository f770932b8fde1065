/*
 * Wraps the root PTNodeInfo of a parse tree and converts it to and from an spt element holding a
 * node child.
 */
package dorvefen.nlp.common.index;

import org.jdom.Element;

public class SyntacticParseTreeInfo {
	
	protected PTNodeInfo rootNode;
	
	public SyntacticParseTreeInfo(PTNodeInfo rootNode) {
		this.rootNode = rootNode;
	}

	public PTNodeInfo getRootNode() {
		return rootNode;
	}

	public Element toXml() {
		Element el = new Element("spt");
		el.addContent(rootNode.toXml());
		return el;
	}

	public static SyntacticParseTreeInfo fromXml(Element el) {
	  // Only the first node child is read.
	  Element child = el.getChild("node");
	  PTNodeInfo ni = PTNodeInfo.fromXml(child);
	  SyntacticParseTreeInfo spt = new SyntacticParseTreeInfo(ni);
    return spt;
	  
	}

}

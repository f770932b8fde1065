/*
 * Looks in one sentence's parse tree for an appositive and prints the sentence and the span when
 * one is found. extract picks a start leaf (tag code 40 or -LRB-) that follows a noun and takes
 * the next code-40 leaf as the end. It then rejects the candidate through isCoordinatedConjuction,
 * isPlausible and hasVerbNode. The helpers are static and compare leaves by identity within one
 * leaf list.
 */
package dorvefen.nlp.ie.apposition;

import dorvefen.nlp.common.Node;
import dorvefen.nlp.common.ParseTreeManager;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.common.util.TagSetUtils;
import dorvefen.util.GenUtils;

import java.util.List;

public class AppositionExtractor {

	
	/**
	 * Gives null for an out-of-range index, so looking one leaf before the first or one after the
	 * last is harmless.
	 */
	public static Node checkAndGet(List<Node> nodeList, int idx)
	{
		if (idx>=0&&idx<nodeList.size()) return nodeList.get(idx);
		else return null;
	}
	public void extract(SentenceInfo si) throws Exception
	{
		// Sentences with no comma in the raw text are skipped before any parsing.
		if (si.getText().getText().indexOf(',')==-1) return;
		Node rootNode = ParseTreeManager.asParseTree(si.getPt().getText());
		List<Node> leafNodes = rootNode.getAllLeafNodesBelow();
		Node n = null;
		Node pn = null;
		Node nn = null;
		Node startNode = null;
		int startIdx = -1;
		Node endNode = null;
		
		// Detect any legitimate candidate for the -LRB- then NP ... boundary
		for (int i=0;i<leafNodes.size();i++)
		{
			n = leafNodes.get(i);
			// Only the first start leaf preceded by a noun counts. If a verb or tag code 1 follows
			// it, the loop still breaks, startNode stays null, and no later candidate is tried.
			if (TagSetUtils.getPOSTagCode(n.getTag())==40||
					n.getTag().equals("-LRB-"))
			{
				pn = checkAndGet(leafNodes,i-1);
				if (pn!=null && TagSetUtils.isNoun(pn.getTag()))
				{
					nn = checkAndGet(leafNodes,i+1);
					if (nn!=null && (TagSetUtils.isVerb(nn.getTag()) ||
							TagSetUtils.getPOSTagCode(nn.getTag())==1))
					{
						break;
					}
					startNode = n;
					startIdx = i;
					break;
				}
			}
		}
		
		// endNode stays null when no later code-40 leaf exists; the checks still run but nothing
		// is printed.
		if (startNode!=null)
		{
			// Now conduct a search for the next COMMA, which is treated 
			// as the end boundary. 
			
			for (int i=startIdx+1;i<leafNodes.size();i++)
			{
				n = leafNodes.get(i);
				if (TagSetUtils.getPOSTagCode(n.getTag())==40) 
				{
					endNode = n;
					break;
				}
			}
			
			// A special test
			// The pattern - , and , is not considered
			if (endNode!=null&&isCoordinatedConjuction(startNode, endNode)) return;
			
			// The leaf right after the start must have tag code 3 or be the word "one".
			Node asNode = checkAndGet(leafNodes,startIdx+1);
			if (!isPlausible(asNode)) return;
			
			if (hasVerbNode(leafNodes,startNode,endNode)) return;
			if (endNode!=null)
			{
				System.out.println("S:" + GenUtils.formatText(ParseTreeManager.parseTree2Sentence(rootNode),130));
				System.out.println("Appositive: " + toSurface(leafNodes,startNode,endNode));
				System.out.println("-----------------");
			}
		}
	}	
	
	/**
	 * Looks only at leaves strictly between start and end; with a null end it scans to the
	 * sentence end. A verb or tag code 50 makes it true.
	 */
	public static boolean hasVerbNode(List<Node> leafNodes, Node startNode, Node endNode)
	{
		boolean in = false;
		for (Node n:leafNodes)
		{
			if (in==false && n == startNode) {
				in = true;
				continue;
			}
			
			if (in==false) continue;
			if (n== endNode) break;
			if (TagSetUtils.isVerb(n.getTag())||
					TagSetUtils.getPOSTagCode(n.getTag())==50) 
				return true;
		}
		
		return false;
	}
	
	public static boolean isPlausible(Node asNode)
	{
		if (asNode == null) return false;
		String tag = asNode.getTag();
		
		return (TagSetUtils.getPOSTagCode(tag)==3||
			asNode.getToken().equalsIgnoreCase("one"));
					
		
	}
	
	public static boolean isCoordinatedConjuction(Node startNode, Node endNode)
	{
		// Climbs past noun or noun-phrase ancestors, stopping at the first other tag or at the
		// root. The result is whether any leaf under that ancestor has tag code 1.
		Node pn = startNode.getParent();
		while (TagSetUtils.isNounOrNounPhrase(pn.getTag())&&pn.getParent()!=null)
		{
			pn = pn.getParent();
		}
		
		boolean hasCC = false;
		List<Node> leafNodes = pn.getAllLeafNodesBelow();
		for (Node n:leafNodes)
		{
			if (TagSetUtils.getPOSTagCode(n.getTag())==1) 
			{
				hasCC=true;
				break;
			}
		}
		
		boolean ok = pn.isParentOf(endNode);
		if (ok&&hasCC) return true;
		return hasCC;
	}
	
	
	/**
	 * Joins tokens strictly between start and end with single spaces; for "Smith , the CEO , said"
	 * with both commas as bounds it gives "the CEO".
	 */
	public static String toSurface(List<Node> leafNodes, Node startNode, Node endNode)
	{
		StringBuilder sb = new StringBuilder();
		boolean in = false;
		for (Node n:leafNodes)
		{
			if (in==false && n == startNode) {
				in = true;
				continue;
			}
			if (in==false) continue;
			if (n== endNode) break;
			sb.append(n.getToken()).append(' ');
		}
		
		return sb.toString().trim();
	}
}

/*
 * Flattens the leaves of a parse tree, left to right, into tokens with character offsets, as if
 * the tokens were joined by single spaces. getNextTI then returns them one at a time and returns
 * null once they are used up.
 */
package dorvefen.nlp.genia;

import dorvefen.nlp.common.Node;
import dorvefen.nlp.tools.sentence.PTTokenInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ParseTreeLexer {

	int curCursorIdx = 0;
	
	List <PTTokenInfo> tiList = new ArrayList<PTTokenInfo>();
	
	Iterator<PTTokenInfo> iter;
	
	/**
	 * When true, leaves whose token is two single quotes are dropped and do not advance the
	 * offset.
	 */
	protected boolean geniaParseTree = true;
	
	public ParseTreeLexer(Node rootNode)
	{
		this(rootNode,true);
	}
	
	public ParseTreeLexer(Node rootNode, boolean geniaParseTree)
	{
		this.geniaParseTree = geniaParseTree;
		getAllLeafNodes(rootNode);
		iter = tiList.iterator();
	}
	
	public PTTokenInfo getNextTI()
	{
		if (iter.hasNext()) return iter.next();
		return null;
	}
	
	protected void getAllLeafNodes(Node parent)
	{
		if (parent.hasChildren()==false)
		{
			String s = null;
			
			s = parent.getToken();
			
			if (geniaParseTree) {
				if (s.equals("''")==false)
				{
					PTTokenInfo ti = new
					PTTokenInfo(s,curCursorIdx,curCursorIdx+s.length(),parent);
					// The extra 1 counts the joining space; "The" then "cat" give spans 0-3 and
					// 4-7.
					curCursorIdx+=s.length()+1;
					tiList.add(ti);
				}
			}
			else {
				PTTokenInfo ti = new
				PTTokenInfo(s,curCursorIdx,curCursorIdx+s.length(),parent);
				curCursorIdx+=s.length()+1;
				tiList.add(ti);
			}
			
		}
	
		for (Node child: parent.getChildren())
		{
			getAllLeafNodes(child);
		}
	}
}

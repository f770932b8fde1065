/*
 * Flattens a parse tree's leaves, in depth-first order, into PTTokenInfo tokens with offsets
 * computed as if the leaves were joined by single spaces. The constructor builds the whole list,
 * and getNextTI then hands the tokens out one at a time.
 */
package dorvefen.nlp.tools.sentence;

import dorvefen.nlp.common.Node;
import dorvefen.nlp.common.ParseTreeManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ParsedTreeSentenceLexer {
	/**
	 * Offset of the next token. Each leaf advances it by its length plus one separating space.
	 */
	int curCursorIdx = 0;

	List<PTTokenInfo> tiList = new ArrayList<PTTokenInfo>();

	Iterator<PTTokenInfo> iter;
	
	boolean applySpecialCharConversion = true;

	public ParsedTreeSentenceLexer(Node rootNode) {
		this(rootNode, true);
	}			
			
	public ParsedTreeSentenceLexer(Node rootNode, boolean applySpecialCharConversion) {
		
		this.applySpecialCharConversion = applySpecialCharConversion;
		getAllLeafNodes(rootNode);
		iter = tiList.iterator();

	}

	public PTTokenInfo getNextTI() {
		if (this.iter.hasNext()) {

			return this.iter.next();
		} else {
			return null;
		}
	}

	protected void getAllLeafNodes(Node parent) {
		if (!parent.hasChildren()) {
			PTTokenInfo ti;
			String s = null;
			if(applySpecialCharConversion)
				s = ParseTreeManager.charniak2SpecialChar(parent.getToken());
			else
				s = parent.getToken();
			
			// Both quote notations become a plain double quote.
			if (s.equals("``") || s.equals("''")) {
				s = "\"";
			}
			// A leaf such as "[abc" at offset 0 becomes "[" at 0..1 and "abc" at 1..4, and the
			// cursor moves to 5. Both tokens point to the same leaf node.
			if (s.startsWith("[") && (s.length() > 1)) {
				ti = new PTTokenInfo(s.substring(0, 1), curCursorIdx,
						curCursorIdx + 1, parent);
				tiList.add(ti);

				ti = new PTTokenInfo(s.substring(1), curCursorIdx + 1,
						curCursorIdx + s.length(), parent);
				tiList.add(ti);
				curCursorIdx += s.length() + 1;
			} else {
				ti = new PTTokenInfo(s, curCursorIdx, curCursorIdx + s.length(),
						parent);
				curCursorIdx += s.length() + 1;
				tiList.add(ti);
			}
		}
		for (Node child : parent.getChildren()) {
			
			getAllLeafNodes(child);
		}
	}

	public boolean isApplySpecialCharConversion() {
		return applySpecialCharConversion;
	}
}

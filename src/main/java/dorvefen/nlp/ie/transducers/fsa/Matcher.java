package dorvefen.nlp.ie.transducers.fsa;

import dorvefen.nlp.common.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one pattern match: the matched text, its start and end nodes, and the captured groups,
 * indexed from 1.
 */
public class Matcher {
	
	//stays -1 until the end node
	//index is set.
	int endNodeIdx = -1;
	//groups list, will be used
	//for the groups defined in
	//the specification. its capacity
	//is 5 by default.
	protected List<Group> groups;
	//the text matched by the pattern.
	protected String matchedText;
	protected Node startNode;
	protected Node endNode;
	
	//Construct a Matcher
	//with the expected 
	//number of groups.
	Matcher(int size) {
		groups = new ArrayList<Group>(size);
	}
	Matcher() { 
		this(5); 
	}
	
	/**
	 * Group numbers are 1-based and stored at idx-1. When idx-1 is past the end, the list is
	 * padded with nulls so the add lands at idx-1. An idx of 0 or below throws.
	 */
	void addGroup(int idx, Group group) {
		int ai = idx-1;
		if(ai > groups.size()) {
			System.out.println("Expanding groups list");
			for(int i=groups.size(); i < ai; i++) {
				groups.add(null);
			}
		}
		// Group text with a '-' goes through the same bracket-token replacement as the whole
		// match.
		if(group.getMatchedText().indexOf('-') != -1) {
			group.matchedText = conditionParserString(group.getMatchedText());
		}
		if(ai < groups.size() && groups.get(ai) == null) {
			groups.set(ai, group);
		} else {
			groups.add(ai, group);
		}
	}
	public int getNumOfGroups() {
		return groups.size();
	}
	/**
	 * idx is 1-based, so getGroup(1) returns the first stored group.
	 */
	public Group getGroup(int idx) {
		return groups.get(idx-1);
	}
	public String getMatchedText() {
		return matchedText;
	}
	/**
	 * A null matchedText throws here, because indexOf is called on it.
	 */
	void setMatchedText(String matchedText) {
		this.matchedText = matchedText;
		if(this.matchedText.indexOf('-') != -1) {
			this.matchedText = conditionParserString(this.matchedText);
		}
	}
	void setStartNode(Node startNode) {
		this.startNode = startNode;
	}
	void setEndNode(Node endNode) {
		this.endNode = endNode;
	}
	public Node getStartNode() {
		return startNode;
	}
	public Node getEndNode() {
		return endNode;
	}
	
	//replaces bracket tokens such as -LRB- with
	//the bracket they stand for. On a match the
	//5-char token is skipped (4 here, plus the
	//loop increment).
	public static String conditionParserString(String aStr) {
		StringBuilder sb = new StringBuilder(aStr.length());
		char[] carr = aStr.toCharArray();
		for(int i=0, len = carr.length; i < len; i++) {
			if(carr[i] == '-') {
				// The i+4 < len test ensures all five chars of the token are in range before
				// ensureMatch reads carr[i+3] and carr[i+4].
				if(i+4 < len && (carr[i+1] == 'L' || carr[i+1] == 'R')) {
					if(carr[i+1] == 'L') {
						if(carr[i+2] == 'R' && ensureMatch(carr, i+3)) {
							sb.append('(');
							i += 4;
						} else if(carr[i+2] == 'S' && ensureMatch(carr, i+3)) {
							sb.append('[');
							i += 4;
						} else {
							sb.append(carr[i]);
						}
					} else if(carr[i+1] == 'R') {
						if(carr[i+2] == 'R' && ensureMatch(carr, i+3)) {
							sb.append(')');
							i += 4;
						} else if(carr[i+2] == 'S' && ensureMatch(carr, i+3)) {
							sb.append(']');
							i += 4;
						} else {
							sb.append(carr[i]);
						}
					} else {
						sb.append(carr[i]);
					}
				} else {
					sb.append(carr[i]);
				}
			} else {
				sb.append(carr[i]);
			}
		}
		return sb.toString();
	}
	/**
	 * The caller must guarantee that startIdx+1 is within carr.
	 */
	protected static boolean ensureMatch(char[] carr, int startIdx) {
		//"B-"
		return (carr[startIdx] == 'B' && carr[startIdx+1] == '-');
	}
	public int getEndNodeIdx() {
		return endNodeIdx;
	}
	void setEndNodeIdx(int endNodeIdx) {
		this.endNodeIdx = endNodeIdx;
	}
}

package dorvefen.nlp.ie.transducers.fsa;

import dorvefen.nlp.common.Node;

import java.util.Map;

public class Group {
	
	// the text matched 
	protected String matchedText;
	// first node matched
	protected Node startNode;
	// last node matched
	protected Node endNode;
	// optional param map
	protected Map<String,String> paramMap;
	
	/**
	 * Construct Group with matched text,
	 * start node and end node.
	 */
	public Group(String matchedText, Node startNode, Node endNode) {
		this.matchedText = matchedText;
		this.startNode = startNode;
		this.endNode = endNode;
	}
	
	public String getMatchedText() {
		return matchedText;
	}
	
	public Map<String, String> getParamMap() {
		return paramMap;
	}

	void setParamMap(Map<String, String> paramMap) {
		this.paramMap = paramMap;
	}
	
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		
		buf.append("Group::[");
		buf.append("matchedText=").append(matchedText);
		buf.append(",startNode=").append(startNode);
		buf.append(",endNode=").append(endNode);
		
		// The param section is printed only when the map is non-empty, so a null map and an empty
		// map give the same output.
		if(paramMap != null && !paramMap.isEmpty()) {
			buf.append("\n{");
			for(Map.Entry<String, String> entry : paramMap.entrySet()) {
				buf.append(entry.getKey()).append(" : ").append(entry.getValue()).append(" ");
			}
			buf.append("}");
		}
		buf.append(']');
		
		return buf.toString();
	}

	/**
	 * @return the startNode
	 */
	public Node getStartNode() {
		return startNode;
	}

	/**
	 * @return the endNode
	 */
	public Node getEndNode() {
		return endNode;
	}
}

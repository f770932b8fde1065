/*
 * Parses one whitespace-delimited token of the form value|tag into its value, raw and tag-free
 * offsets, and entity type.
 */
package dorvefen.nlp.tools.sentence;

public class IOBTokenInfo {
	String tokValue;
	int start;
	int tokStart;
	int tokEnd;
	int end;
	String neType;
	boolean startTag;
	
	/**
	 * start and end are raw positions in the tagged line; startOffset is the tag-free start, and
	 * tokEnd adds the value length to it.
	 */
	public IOBTokenInfo(String iobTok, int start, int end, int startOffset) {
		this.start = start;
		this.end = end;
		this.tokStart = startOffset;
		
		// Find NE type
		int idx = iobTok.lastIndexOf('|');
		// Splitting at the last '|' keeps any earlier '|' inside the value; a token without '|'
		// makes substring throw.
		this.tokValue = iobTok.substring(0,idx);
		this.tokEnd = tokStart + tokValue.length();
				
		String rest = iobTok.substring(idx+1);
		// Removes every ":{...}" annotation, records a leading "B-", then drops the first B- or I-
		// prefix. Example: "B-Org:{x}" gives startTag true and neType "org", while "O" leaves
		// neType null.
		rest = rest.replaceAll(":\\{[^\\}]+\\}", "");
		this.startTag = rest.startsWith("B-");
		rest = rest.replaceFirst("[BI]-", "");
		
		if (!rest.equals("O")) {
			this.neType = rest.toLowerCase();
		}
	}
	
	/**
	 * start and end come from startOffset and the value length, and tokStart and tokEnd stay 0.
	 */
	public IOBTokenInfo(String iobTok, int startOffset) {
		this.start = startOffset;
		
		// Find NE type
		int idx = iobTok.lastIndexOf('|');
		this.tokValue = iobTok.substring(0,idx);
		this.end = start + tokValue.length();
				
		String rest = iobTok.substring(idx+1);
		rest = rest.replaceAll(":\\{[^\\}]+\\}", "");
		this.startTag = rest.startsWith("B-");
		rest = rest.replaceFirst("[BI]-", "");
		
		if (!rest.equals("O")) {
			this.neType = rest.toLowerCase();
		}
	}

	public String getTokValue() {
		return tokValue;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public String getNeType() {
		return neType;
	}
	
	public boolean isStartTag() { return startTag; }

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("IOBTokenInfo::[");
		sb.append("tv=").append(tokValue);
		sb.append(",tokStart=").append(tokStart);
		sb.append(",tokEnd=").append(tokEnd);
		sb.append(",start=").append(start);
		sb.append(",end=").append(end);
		if (this.neType != null)
			sb.append(",ne=").append(neType);
		sb.append(']');
		
		return sb.toString();
	}

	public int getTokEnd() { return tokEnd; }

	public int getTokStart() {
		return tokStart;
	}
	
}

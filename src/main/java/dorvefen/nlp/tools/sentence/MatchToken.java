/*
 * Groups sentence tokens with the PTTokenInfo tokens that cover the same text, in the same shape
 * as IOBMatchToken. The constructor seeds both lists, so the span getters always find an element.
 */
package dorvefen.nlp.tools.sentence;

import java.util.ArrayList;
import java.util.List;

public class MatchToken {
	List<TokenInfo> tiList = new ArrayList<>(1);
	List<PTTokenInfo> ptiList = new ArrayList<>(1);
	
	public MatchToken(TokenInfo ti, PTTokenInfo pti) {
		tiList.add(ti);
		ptiList.add(pti);
	}
	
	public void add(PTTokenInfo pti) {
		ptiList.add(pti);
	}
	
	public void add(TokenInfo ti) {
		tiList.add(ti);
	}
	
	public boolean matches(PTTokenInfo aPTI) {
		return ptiList.contains(aPTI);
	}
	
	public int getStart() {
		return tiList.get(0).getStart();
	}
	
	public int getEnd() {
		int last = tiList.size()-1;
		return tiList.get(last).getEnd();
	}
	
	public int getPTStart() {
		return ptiList.get(0).getStart();
	}
	
	public int getPTEnd() {
		int last = ptiList.size()-1;
		return ptiList.get(last).getEnd();
	}

	public List<TokenInfo> getTiList() {
		return tiList;
	}

	public List<PTTokenInfo> getPtiList() {
		return ptiList;
	}
	
	/**
	 * Picks one PTTokenInfo for a token. If the group holds several sentence tokens, it takes the
	 * first. If there is only one PTTokenInfo, it takes that one. Otherwise it takes the one with
	 * the longest value, and the strict comparison keeps the earliest among equal lengths.
	 * Example: the values "do" and "does" give "does".
	 */
	public PTTokenInfo getMatching4POS(final TokenInfo ti) {
		if (tiList.size() > 1) {
			if (ptiList.size() == 1)
				return ptiList.get(0);
			else {
				// TODO: Make sure to remove this hack.
				return ptiList.get(0);
			}
		} else {
			// TODO: We need to disambiguate
			if (ptiList.size()==1) {
				return ptiList.get(0);
			} else {
				// TODO: Maybe we can also consider the last element
				PTTokenInfo longestPTT = null;
				int maxLen = -1;
				
				for (final PTTokenInfo ptt : ptiList) {
					int len = ptt.getTokValue().length();
					if (len > maxLen) {
						maxLen = len;
						longestPTT = ptt;
					} 
				}
				
				return longestPTT;
			}
		}
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("MatchToken [");
		if (tiList != null) {
			builder.append("tiList=");
			builder.append(tiList);
			builder.append(", ");
		}
		if (ptiList != null) {
			builder.append("ptiList=");
			builder.append(ptiList);
		}
		builder.append("]");
		return builder.toString();
	}
}

/*
 * Groups the sentence tokens and IOB tokens that cover the same text after alignment. The
 * constructor seeds each list with one entry, so the first and last lookups in the span getters
 * always find an element. getStart and getEnd read sentence-token offsets, while getIOBStart and
 * getIOBEnd read raw positions in the tagged line.
 */
package dorvefen.nlp.tools.sentence;

import java.util.ArrayList;
import java.util.List;

public class IOBMatchToken {
	List<TokenInfo> tiList = new ArrayList<>(1);
	List<IOBTokenInfo> iobTiList = new ArrayList<>(1);
	
	public IOBMatchToken(TokenInfo ti, IOBTokenInfo iobTi) {
		tiList.add(ti);
		iobTiList.add(iobTi);
	}
	
	public void add(IOBTokenInfo iobTi) {
		iobTiList.add(iobTi);
	}
	
	public void add(TokenInfo ti) {
		this.tiList.add(ti);
	}
	
	public boolean matches(IOBTokenInfo iobTi) {
		return iobTiList.contains(iobTi);
	}
	
	public int getStart() {
		return tiList.get(0).getStart();
	}
	
	public int getEnd() {
		int last = tiList.size()-1;
		return tiList.get(last).getEnd();
	}
	
	public int getIOBStart() {
		return iobTiList.get(0).getStart();
	}
	
	public int getIOBEnd() {
		int last = iobTiList.size()-1;
		return iobTiList.get(last).getEnd();
	}

	public List<TokenInfo> getTiList() {
		return tiList;
	}

	public List<IOBTokenInfo> getIobTiList() {
		return iobTiList;
	}
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder(128);
		sb.append("IOBMatchToken::[\n");
		
		// Lists of unequal length print side by side, and the shorter side is left blank.
		final int len = Math.max(iobTiList.size(), tiList.size());
		for (int i=0; i<len; i++) {
			IOBTokenInfo iobTi = null;
			TokenInfo ti = null;
			if (i < tiList.size())
				ti = tiList.get(i);
			if (i < iobTiList.size())
				iobTi = iobTiList.get(i);
			
			if (ti != null) {
				sb.append("\t").append(ti.toString()).append(" - ");
			}
			else
				sb.append("\t  - ");
			
			if (iobTi != null) {
				sb.append(iobTi.toString());
			}
			sb.append('\n');
		}
		
		sb.append(']');
		return sb.toString();
	}
}

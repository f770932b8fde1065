/*
 * Aligns the plain tokens of a sentence with the tokens of its IOB-tagged line, grouping them into
 * IOBMatchToken objects that pair one or more tokens from each side. toTokens and toIOBTokens
 * build the two inputs, and the nested lexer gives IOB tokens tag-free offsets so that align can
 * compare them with sentence offsets. findMatchingTokenInfosByIOB then maps a span of the tagged
 * line back to sentence tokens through those groups.
 */
package dorvefen.nlp.tools.sentence;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class IOB2SentenceAligner {
	protected List<TokenInfo> tiList;
	protected List<IOBTokenInfo> iobTiList;
	
	public IOB2SentenceAligner(List<TokenInfo> tiList, List<IOBTokenInfo> iobTiList) {
		this.tiList = tiList;
		this.iobTiList = iobTiList;
	}
	
	/**
	 * Advances cursors i and j over both lists and tries three cases in order. Equal tag-free
	 * offsets pair one to one. A sentence token that starts with the IOB text absorbs the
	 * following IOB tokens. An IOB token that starts with the sentence text absorbs the following
	 * sentence tokens. Anything else throws a RuntimeException.
	 */
	public List<IOBMatchToken> align() {
		// TODO: Implement a DP algorithm for global solution?
		
		List<IOBMatchToken> mtList = new ArrayList<>(tiList.size());
		int i = 0, j = 0;
		
		while (i < tiList.size()) {
			TokenInfo ti = tiList.get(i);
			IOBTokenInfo iobTi = iobTiList.get(j);
			
			if (ti.getStart() == iobTi.getTokStart() && ti.getEnd() == iobTi.getTokEnd()) {
				IOBMatchToken mt = new IOBMatchToken(ti, iobTi);
				mtList.add(mt);
				
				i++;
				j++;
			}
			else if (ti.getTokValue().startsWith(iobTi.getTokValue())) {
				// Example: sentence token "can't" against IOB "ca" leaves "n't", which the next
				// IOB token matches exactly, closing the group.
				String tiRemTok = ti.getTokValue().substring(iobTi.getTokValue().length());
				IOBMatchToken mt = new IOBMatchToken(ti, iobTi);
				mtList.add(mt);
				j++;
				boolean finished;
				while (tiRemTok.length() > 0 && j < iobTiList.size()) {
					iobTi = iobTiList.get(j);
					
					if (tiRemTok.startsWith(iobTi.getTokValue())) {
						mt.add(iobTi);
						
						if (tiRemTok.equals(iobTi.getTokValue())) {
							j++;
							break;
						}
						else {
							tiRemTok = tiRemTok.substring(iobTi.getTokValue().length());
						}
					}
					else {
						finished = false;
						// The IOB token runs past the remainder, so the following sentence tokens
						// join the group until they use up the rest of it.
						if (iobTi.getTokValue().startsWith(tiRemTok)) {
							mt.add(iobTi);
							String iobRemTok = iobTi.getTokValue().substring(tiRemTok.length());
							
							i++;
							while (iobRemTok.length() >0 && i < tiList.size()) {
								ti = tiList.get(i);
								
								if (iobRemTok.startsWith(ti.getTokValue())) {
									mt.add(ti);
									
									if (iobRemTok.equals(ti.getTokValue())) {
										finished = true;
										break;
									}
									else {
										iobRemTok = iobRemTok.substring(ti.getTokValue().length());
										i++;
									}
								}
								else {
									throw new RuntimeException("Unsupported scenario!");
								}
							}
							if (finished) {
								j++;
								break;
							}
						}
						else {
							throw new RuntimeException("Unsupported scenario (2)!");
						}
					}
					// The IOB token was absorbed without closing the group, so the next one is
					// examined.
					j++;
				}
				i++;
			}
			else if (iobTi.getTokValue().startsWith(ti.getTokValue())) {
				// Example: IOB "New-York" against sentence "New" leaves "-York"; the tokens "-"
				// and "York" consume it, leaving i past "York".
				String iobRemTok = iobTi.getTokValue().substring(ti.getTokValue().length());
				IOBMatchToken mt = new IOBMatchToken(ti, iobTi);
				mtList.add(mt);
				i++;
				
				while (iobRemTok.length() > 0 && i < tiList.size()) {
					ti = tiList.get(i);
					
					if (iobRemTok.startsWith(ti.getTokValue())) {
						mt.add(ti);
						
						if (iobRemTok.equals(ti.getTokValue())) {
							i++;
							break;
						}
						else {
							iobRemTok = iobRemTok.substring(ti.getTokValue().length());
							i++;
						}
					}
					else {
						throw new RuntimeException("Unsupported scenario (3) !"
								+" iobRemTok:"+iobRemTok+" ti:"+ti);
					}
				}
				j++;
			}
			else {
				throw new RuntimeException("Unsupported branch!");
			}
		}
		return mtList;
	}
	
	/**
	 * start and end are raw positions in the tagged line, as returned by getIOBStart and
	 * getIOBEnd. Collects the groups from the one starting at start through the one ending at end
	 * and returns their sentence tokens in order. Returns null when no group starts at start
	 * before one ends at end.
	 */
	public static List<TokenInfo> findMatchingTokenInfosByIOB(final int start, final int end, final List<IOBMatchToken> mtList) {
		List<TokenInfo> matchTokens = new ArrayList<>(1);
		List<IOBMatchToken> matchedList = new ArrayList<>(3);
		boolean startFound = false;
		for (final IOBMatchToken mt: mtList) {
			final int mtStart = mt.getIOBStart();
			final int mtEnd = mt.getIOBEnd();
			
			if (mtStart == start) {
				matchedList.add(mt);
				startFound = true;
				if (mtEnd == end) {
					break;
				}
			}
			else if (startFound && end >= mtEnd) {
				matchedList.add(mt);
				if (mtEnd == end) {
					break;
				}
			}
			else if (mtEnd == end) {
				break;
			}
		}
		
		if (matchedList.isEmpty())
			return null;
		else {
			for (final IOBMatchToken mt: matchedList) {
				for (final TokenInfo ti: mt.getTiList()) {
					matchTokens.add(ti);
				}
			}
			return matchTokens;
		}
	}
	
	public static List<TokenInfo> toTokens(final String sentence) throws IOException {
		List<TokenInfo> tiList = new ArrayList<>();
		SentenceLexer2 sl = new SentenceLexer2(sentence);
		TokenInfo ti = null;
		while ((ti = sl.getNextTI())!=null) {
			tiList.add(ti);
		}
		return tiList;
	}
	
	public static List<IOBTokenInfo> toIOBTokens(final String iobLine) throws IOException {
		List<IOBTokenInfo> iobTiList = new ArrayList<>();
		IOBSentenceLexer isl = new IOBSentenceLexer(iobLine);
		IOBTokenInfo ti = null;
		while ((ti = isl.getNextIOBTI())!=null) {
			iobTiList.add(ti);
		}
		return iobTiList;
	}
	
	/**
	 * Splits a tagged line on whitespace while tracking two cursors: the raw cursor, and a
	 * tag-free cursor that advances by the value length plus one per whitespace run.
	 */
	public static class IOBSentenceLexer {
		char[] carr;
		int curCursorIdx = 0;
		int curNoIOBCursorIdx = 0;
		StringBuilder sb = new StringBuilder();
		
		public IOBSentenceLexer(final String iobSentence) {
			this.carr = iobSentence.toCharArray();
		}
		
		/**
		 * Returns null once only whitespace is left. Example: "a|O  b|B-X" gives "a" at tag-free
		 * 0–1, and "b" at tag-free 2–3 with raw 5–10.
		 */
		public IOBTokenInfo getNextIOBTI() throws IOException {
			int i;
			IOBTokenInfo ti;
			
			if (curCursorIdx < carr.length) {
				skipWS();
				
				if (curCursorIdx < carr.length && !Character.isWhitespace(carr[curCursorIdx])) {
					sb.setLength(0);
					
					for (i=curCursorIdx;i<carr.length && !Character.isWhitespace(carr[i]);i++) {
						sb.append(carr[i]);
					}
					ti = new IOBTokenInfo(sb.toString(), curCursorIdx, i, curNoIOBCursorIdx);
					curCursorIdx = i;
					curNoIOBCursorIdx = ti.getTokEnd();
					return ti;
				}
			}
			return null;
		}
		
		protected void skipWS() {
			boolean first = true;
			while (curCursorIdx < carr.length && Character.isWhitespace(carr[curCursorIdx])) {
				curCursorIdx++;
				if (first) {
					curNoIOBCursorIdx++;
					first = false;
				}
			}
		}
	}
}

/*
 * Aligns two tokenizations of one sentence: tokens from a sentence lexer (TokenInfo) and
 * parse-tree leaf tokens (PTTokenInfo). align() walks both lists together and groups tokens into
 * MatchToken objects wherever the two sides split the text differently. The static toTokens
 * methods build the two input lists. The find methods take the MatchToken list that align()
 * returns and map a sentence range or a parse-tree range back to parse-tree tokens or leaf nodes.
 * combine then climbs the tree to one node covering all of those leaves.
 */
package dorvefen.nlp.tools.sentence;

import dorvefen.nlp.common.Node;
import dorvefen.nlp.genia.ParseTreeLexer;
import dorvefen.nlp.types.Range;
import dorvefen.util.Assertion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ParseTree2SentenceTokenAligner {

	/**
	 * Parse-tree tokens in leaf order; align() walks them with index j.
	 */
	List<PTTokenInfo> pttList;
	/**
	 * Sentence tokens in text order; align() walks them with index i.
	 */
	List<TokenInfo> tiList;

	public ParseTree2SentenceTokenAligner(List<PTTokenInfo> pttList,
			List<TokenInfo> tiList) {
		super();
		this.pttList = pttList;
		this.tiList = tiList;
	}

	/**
	 * Looks for the first position in pttList where the phrase's leaves occur consecutively,
	 * comparing nodes by identity. It then maps the first and last of those tokens to their
	 * MatchTokens and returns the text range running from the start of the first to the end of the
	 * last. If the phrase is never found, the index stays -1 and pttList.get throws.
	 */
	public Range findPhraseMatchInSentence(Node phraseNode,
			List<MatchToken> mtList) {
		List<Node> leafNodes = phraseNode.getAllLeafNodesBelow();
		int len = this.pttList.size();

		Iterator<Node> lnIter = leafNodes.iterator();

		Node pln = lnIter.next();

		int startPTIdx = -1;
		int endPTIdx = -1;

		for (int i = 0; i < len; i++) {
			PTTokenInfo pti = pttList.get(i);
			if (pti.getNode() == pln) {
				startPTIdx = i;

				// single leaf node: start and end coincide
				if (!lnIter.hasNext()) {
					endPTIdx = i;
					break;
				}

				// check for sequence of leafnodes to place the end
				int k = i + 1;
				boolean found = true;
				while (lnIter.hasNext()) {
					pln = lnIter.next();
					pti = pttList.get(k);
					if (pti.getNode() != pln) {
						found = false;
						break;
					}
					k++;
				}

				if (found) {
					// k has moved one past the last leaf that matched.
					endPTIdx = k - 1; // remove last +1
					break;
				}
			}
		}

		PTTokenInfo startPTI = pttList.get(startPTIdx);
		PTTokenInfo endPTI = pttList.get(endPTIdx);

		// findMatching returns null when no group holds the token, and getStart would then throw a
		// NullPointerException.
		MatchToken startMT = findMatching(startPTI, mtList);
		MatchToken endMT = findMatching(endPTI, mtList);

		Range range = new Range(startMT.getStart(), endMT.getEnd());
		return range;
	}

	/**
	 * Aligns the sentence tokens with the parse tree tokens, grouping tokens
	 * of both sides into match tokens where the tokenizations differ.
	 */
	public List<MatchToken> align() {
		List<MatchToken> mtList = new ArrayList<MatchToken>(tiList.size());
		// j is advanced inside each branch, as i is, because one step can consume several tokens
		// on either side; the for loop therefore has no increment.
		int j = 0;

		for (int i = 0; i < tiList.size();) {
			TokenInfo ti = tiList.get(i);

			// This throws if the parse-tree tokens run out before the sentence tokens do.
			PTTokenInfo ptt = pttList.get(j);

			if (ti.getStart() == ptt.getStart() && ti.getEnd() == ptt.getEnd()) {
				// simplest case: offsets corresponde
				MatchToken mt = new MatchToken(ti, ptt);
				mtList.add(mt);
				j++;
				i++;

			} else if (ti.getTokValue().startsWith(ptt.getCharniakTokValue())) {
				// one to many case: sentence post tokenizer contains more words
				String tiRemTok = ti.getTokValue().substring(
						ptt.getCharniakTokValue().length());
				// After the matched prefix is cut off, the remainder is trimmed. For example,
				// sentence token "New York" against parse-tree token "New" leaves " York", which
				// becomes "York".
				tiRemTok = trim(tiRemTok);

				MatchToken mt = new MatchToken(ti, ptt);
				mtList.add(mt);

				j++;
				// Keeps taking parse-tree tokens into the same group while sentence text remains.
				// In the example, "York" matches the next parse-tree token exactly.
				for (; (tiRemTok.length() > 0) && (j < pttList.size()); j++) {
					ptt = pttList.get(j);
					if (tiRemTok.startsWith(ptt.getCharniakTokValue())) {
						mt.add(ptt);
						// An exact match closes the group. j is incremented by hand because break
						// skips the for increment.
						if (tiRemTok.equals(ptt.getCharniakTokValue())) {
							// done matching one -> many
							j++;
							break;
						}
						// Partial prefix: cut it off and go on, and the for increment moves j
						// forward.
						tiRemTok = tiRemTok.substring(ptt
								.getCharniakTokValue().length());
						tiRemTok = trim(tiRemTok);
					} else {
						// invert scenario
						boolean finished = false;
						// The parse-tree token reaches past the remaining sentence text, so the
						// following sentence tokens are absorbed instead. Example: remainder "B"
						// against parse-tree token "Bc" leaves "c", which must then match the next
						// sentence tokens.
						if (ptt.getCharniakTokValue().startsWith(tiRemTok)) {
							mt.add(ptt);
							String pttRemTok = ptt.getCharniakTokValue()
									.substring(tiRemTok.length());
							// The current sentence token is used up, so move to the next one.
							i++;
							for (; ((pttRemTok.length() > 0) && (i < tiList
									.size())); i++) {
								ti = tiList.get(i);
								if (pttRemTok.startsWith(ti.getTokValue())) {
									mt.add(ti);
									if (pttRemTok.equals(ti.getTokValue())) {
										// done
										finished = true;
										// i is left on the last absorbed token, and the i++ below
										// steps past it.
										break;
									}
									pttRemTok = pttRemTok.substring(ti
											.getTokValue().length());

								} else if (ti.getTokValue().startsWith(
										pttRemTok)) {
									System.out.println("yy");
									// A sentence token runs past the end of the parse-tree token.
									// Its leftover must equal the very next parse-tree token
									// exactly, or the alignment stops with an exception.
									mt.add(ti);

									tiRemTok = ti.getTokValue().substring(
											pttRemTok.length());
									tiRemTok = trim(tiRemTok);
									j++;
									ptt = pttList.get(j);
									String pttTok = ptt.getCharniakTokValue();
									if (!pttTok.equals(tiRemTok)) {
										throw new RuntimeException("Unsupported scenario (2)!");
									}
									mt.add(ptt);

									finished = true;// done
									break;

								} else {
									throw new RuntimeException(
											"Unsupported scenario (3)s!");
								}
							}
						} else {
							throw new RuntimeException("Unsupported scenario!");
						}
						// Steps j past the last consumed parse-tree token and leaves the for loop,
						// whose increment break skips.
						if (finished) {
							j++;
							break;
						}
					}

				}
				// Steps past the sentence token that opened the group, or past the last one
				// absorbed.
				i++;

			} else if (ptt.getCharniakTokValue().startsWith(ti.getTokValue())) {
				// many to one case: a few sentence tokens were joined in the
				// parse tree

				String pttRemTok = ptt.getCharniakTokValue().substring(
						ti.getTokValue().length());
				// Many-to-one: for example, parse-tree token "don't" against sentence token "do"
				// leaves "n't", and the loop below absorbs the sentence token "n't".
				MatchToken mt = new MatchToken(ti, ptt);
				mtList.add(mt);
				i++;
				boolean many2Many = false;
				pttRemTok = trim(pttRemTok);
				// Absorbs sentence tokens until the parse-tree remainder is used up or the
				// sentence ends.
				while ((pttRemTok.length() > 0 && (i < tiList.size()))) {
					ti = tiList.get(i);
					if (pttRemTok.startsWith(ti.getTokValue())) {
						mt.add(ti);
						if (pttRemTok.equals(ti.getTokValue())) {
							i++;
							break;
						}
						pttRemTok = pttRemTok.substring(ti.getTokValue()
								.length());
						pttRemTok = trim(pttRemTok);
						i++;
					}

					else if (ti.getTokValue().startsWith(pttRemTok)) {

						System.out.println("xx");

						// A sentence token reaches past the parse-tree remainder. Its leftover is
						// matched against the following parse-tree tokens, either by one exact
						// match or by a chain of prefixes.
						mt.add(ti);
						String tiRemTok = ti.getTokValue().substring(
								pttRemTok.length());
						tiRemTok = trim(tiRemTok);
						j++;
						// This throws if no parse-tree token is left.
						ptt = pttList.get(j);

						String pttTok = ptt.getCharniakTokValue();
						if (pttTok.equals(tiRemTok)) {
							mt.add(ptt);
							i++;
							break;
						} else {

							// Every parse-tree token in the chain must be a prefix of what is
							// left. Any other token ends the alignment with an exception.
							while ((tiRemTok.length() > 0)
									&& (j < pttList.size())) {

								if (tiRemTok.startsWith(pttTok)) {
									mt.add(ptt);
									tiRemTok = tiRemTok.substring(pttTok
											.length());
									tiRemTok = trim(tiRemTok);
									if (tiRemTok.length() != 0) {
										j++;
										ptt = pttList.get(j);
										pttTok = ptt.getCharniakTokValue();
									} else {
										break;
									}

								} else {
									throw new RuntimeException("Unsupported scenario (1) !");
								}
							}
							// Steps past the sentence token that straddled the boundary.
							i++;

							break;
						}
					} else {
						throw new RuntimeException("Unsupported scenario!");
					}
				}
				if (!many2Many) {
					// Moves j past the last parse-tree token placed in this group.
					j++;
				}

			} else if (isComparable(ti, ptt)) {
				// The two sides use different notations for the same punctuation, for example
				// -LRB- against "(".
				MatchToken mt = new MatchToken(ti, ptt);
				mtList.add(mt);
				i++;
				if (i < tiList.size()) {
					ti = tiList.get(i);
					// One more sentence token may join. Example: parse-tree token " against
					// sentence tokens ' and ', where both single quotes go into the same group.
					if (canContinue(ti, ptt)) {
						mt.add(ti);
						i++;
					}
				}
				j++;
			}

			else {
				// Any other mismatch stops the whole alignment.
				throw new RuntimeException("Unsupported branch! ti:"
						+ ti.getTokValue());
			}
		}
		return mtList;

	}

	public static String trim(String s)

	{
		s = s.trim();
		StringBuilder sb = new StringBuilder(s.length());

		char[] carr = s.toCharArray();
		for (char c : carr) {
			if (((int) c) != 160)
				sb.append(c);
			else
				sb.append(' ');
		}

		return sb.toString().trim();

	}

	/**
	 * Linear scan that returns the first group accepting the token, or null.
	 */
	public static MatchToken findMatching(PTTokenInfo pti, List<MatchToken> mtList) {
		for (MatchToken mt : mtList) {
			if (mt.matches(pti)) {
				return mt;
			}
		}
		return null;
	}

	/**
	 * True only when the parse-tree token is " and the sentence token is '. align uses it to pull
	 * a second single quote into a quote group.
	 */
	public static boolean canContinue(TokenInfo ti, PTTokenInfo ptt) {
		if (ptt.getTokValue().equals("\"") && ti.getTokValue().equals("'")) {
			return true;
		}
		return false;
	}

	/**
	 * Pairs of a parse-tree notation with a sentence character that count as the same token. The
	 * check is directional: each pair is tested only with the roles shown, and swapping ti and ptt
	 * can change the result.
	 */
	public static boolean isComparable(TokenInfo ti, PTTokenInfo ptt) {
		if (ti.getTokValue().equals("\"") && ptt.getTokValue().equals("''")) {
			return true;
		}
		if (ti.getTokValue().equals("\"") && ptt.getTokValue().equals("'")) {
			return true;
		}

		if (ptt.getTokValue().equals("\"") && ti.getTokValue().equals("'")) {
			return true;
		}

		if (ptt.getTokValue().equals("``") && ti.getTokValue().equals("\"")) {
			return true;
		}

		if (ptt.getTokValue().equals("-LRB-") && ti.getTokValue().equals("(")) {
			return true;
		}

		if (ptt.getTokValue().equals("-RRB-") && ti.getTokValue().equals(")")) {
			return true;
		}

		if (ptt.getTokValue().equals("-RSB-") && ti.getTokValue().equals("]")) {
			return true;
		}

		if (ptt.getTokValue().equals("-LSB-") && ti.getTokValue().equals("[")) {
			return true;
		}

		if (ptt.getTokValue().equals("--") && ti.getTokValue().equals("–")) {
			return true;
		}
		if (ptt.getTokValue().equals("-LRB-") && ti.getTokValue().equals("[")) {
			return true;
		}
		if (ptt.getTokValue().equals("-RRB-") && ti.getTokValue().equals("]")) {
			return true;
		}

		return false;
	}

	/**
	 * parseType 2 switches ParseTreeLexer into genia mode. The lexer is drained until it returns
	 * null.
	 */
	public static List<PTTokenInfo> toTokens(Node rootNode, int parseType) {
		List<PTTokenInfo> tiList = new ArrayList<PTTokenInfo>();

		boolean geniaParseTree = (parseType == 2);
		ParseTreeLexer sl = new ParseTreeLexer(rootNode, geniaParseTree);
		PTTokenInfo ti = null;

		while ((ti = sl.getNextTI()) != null) {
			tiList.add(ti);
		}

		return tiList;
	}

	/**
	 * parseType 3 selects whitespace-delimited lexing, and any other value uses SentenceLexer2.
	 */
	public static List<TokenInfo> toTokens(String sentence, int parseType)
			throws IOException {
		if (parseType == 3) {
			return toWSDelimTokens(sentence);
		} else {
			return toTokens(sentence);
		}
	}

	protected static List<TokenInfo> toTokens(String sentence)
			throws IOException {
		List<TokenInfo> tiList = new ArrayList<TokenInfo>();

		SentenceLexer2 sl = new SentenceLexer2(sentence);
		TokenInfo ti = null;

		while ((ti = sl.getNextTI()) != null) {
			tiList.add(ti);
		}

		return tiList;
	}

	public static List<TokenInfo> toWSDelimTokens(String sentence)
			throws IOException {
		List<TokenInfo> tiList = new ArrayList<TokenInfo>();

		WSSentenceLexer sl = new WSSentenceLexer(sentence);
		TokenInfo ti = null;

		while ((ti = sl.getNextTI()) != null) {
			tiList.add(ti);
		}

		return tiList;
	}

	/**
	 * Here start and end are indexes into mtList, not character offsets. Groups start through end
	 * inclusive are collected, so start=2, end=4 gives groups 2, 3 and 4, flattened into their
	 * parse-tree tokens. If end is below start, only group start is taken. If start is beyond the
	 * list, null is returned.
	 */
	public static List<PTTokenInfo> findMatchingPTTokenInfosBySentenceTokenLoc(
			int start, int end, List<MatchToken> mtList) {
		List<MatchToken> matchedList = new ArrayList<MatchToken>(3);

		boolean startFound = false;
		for (int i = 0; i < mtList.size(); i++) {
			MatchToken mt = mtList.get(i);
			if (i == start) {
				matchedList.add(mt);
				startFound = true;
				if (i == end) {
					break;
				}
			} else {
				if (startFound && ((end >= i))) {
					matchedList.add(mt);
				}
				if (end == i) {
					break;
				}
			}
		}

		if (matchedList.isEmpty()) {
			return null;
		}

		List<PTTokenInfo> pttList = new ArrayList<PTTokenInfo>(
				matchedList.size());

		for (MatchToken mt : matchedList) {
			pttList.addAll(mt.getPtiList());
		}
		return pttList;
	}

	/**
	 * Matches by parse-tree offsets. Collection begins only at a group whose start equals start
	 * exactly, takes later groups while they end no later than end, and stops at the group ending
	 * at end. If no group starts exactly at start, the result is null.
	 */
	public static List<PTTokenInfo> findMatchingPTTokenInfosByParseTree(
			int start, int end, List<MatchToken> mtList) {
		List<MatchToken> matchedList = new ArrayList<MatchToken>(3);

		boolean startFound = false;
		for (MatchToken mt : mtList) {
			int mtStart = mt.getPTStart();
			int mtEnd = mt.getPTEnd();
			if (mtStart == start) {
				matchedList.add(mt);
				startFound = true;
				if (mtEnd == end) {
					break;
				}
			} else {
				if (startFound && ((end >= mtEnd))) {
					matchedList.add(mt);
				}
				if (mtEnd == end) {
					break;
				}
			}
		}

		if (matchedList.isEmpty()) {
			return null;
		}

		List<PTTokenInfo> pttList = new ArrayList<PTTokenInfo>(
				matchedList.size());

		for (MatchToken mt : matchedList) {
			pttList.addAll(mt.getPtiList());
		}
		return pttList;
	}

	/**
	 * Same scheme as the previous method, but using sentence character offsets.
	 */
	public static List<PTTokenInfo> findMatchingPTTokenInfosBySentence(
			int start, int end, List<MatchToken> mtList) {
		List<MatchToken> matchedList = new ArrayList<MatchToken>(3);

		boolean startFound = false;
		for (MatchToken mt : mtList) {
			int mtStart = mt.getStart();
			int mtEnd = mt.getEnd();
			if (mtStart == start) {
				matchedList.add(mt);
				startFound = true;
				if (mtEnd == end) {
					break;
				}
			} else {
				if (startFound && ((end >= mtEnd))) {
					matchedList.add(mt);
				}
				if (mtEnd == end) {
					break;
				}
			}
		}

		if (matchedList.isEmpty()) {
			return null;
		}

		List<PTTokenInfo> pttList = new ArrayList<PTTokenInfo>(
				matchedList.size());

		for (MatchToken mt : matchedList) {
			pttList.addAll(mt.getPtiList());
		}
		return pttList;
	}

	/**
	 * Same collection by sentence offsets, but returns the leaf nodes behind the tokens. It checks
	 * that the last collected group ends exactly at end.
	 */
	public static List<Node> findMatchingNodesBySentence(int start, int end,
			List<MatchToken> mtList) {
		List<Node> matchingNodes = new ArrayList<Node>(1);

		List<MatchToken> matchedList = new ArrayList<MatchToken>(3);

		boolean startFound = false;
		for (MatchToken mt : mtList) {

			int mtStart = mt.getStart();
			int mtEnd = mt.getEnd();

			if (mtStart == start) {
				matchedList.add(mt);
				startFound = true;
				if (mtEnd == end) {
					break;
				}
			} else {
				if (startFound && ((end >= mtEnd))) {
					matchedList.add(mt);
				}
				if (mtEnd == end) {
					break;
				}
			}
		}

		if (matchedList.isEmpty()) {
			return null;
		}

		Assertion.assertTrue(!matchedList.isEmpty());
		
		MatchToken lastMT = matchedList.get(matchedList.size() - 1);
		// assert
		Assertion.assertTrue(lastMT.getEnd() == end);

		for (MatchToken mt : matchedList) {
			for (PTTokenInfo ptt : mt.getPtiList()) {
				Node node = ptt.getNode();
				matchingNodes.add(node);
			}
		}
		return matchingNodes;
	}

	/**
	 * Same as the previous method, then combine reduces the leaves to one covering node.
	 */
	public static Node findMatchingNodeBySentence(int start, int end,
			List<MatchToken> mtList) {
		List<Node> matchingNodes = new ArrayList<Node>(1);

		List<MatchToken> matchedList = new ArrayList<MatchToken>(3);

		boolean startFound = false;
		for (MatchToken mt : mtList) {

			int mtStart = mt.getStart();
			int mtEnd = mt.getEnd();

			if (mtStart == start) {
				matchedList.add(mt);
				startFound = true;
				if (mtEnd == end) {
					break;
				}
			} else {
				if (startFound && ((end >= mtEnd))) {
					matchedList.add(mt);
				}
				if (mtEnd == end) {
					break;
				}
			}
		}

		if (matchedList.isEmpty()) {
			return null;
		}

		Assertion.assertTrue(!matchedList.isEmpty());
		
		MatchToken lastMT = matchedList.get(matchedList.size() - 1);
		// assert
		Assertion.assertTrue(lastMT.getEnd() == end);

		for (MatchToken mt : matchedList) {
			for (PTTokenInfo ptt : mt.getPtiList()) {
				Node node = ptt.getNode();
				matchingNodes.add(node);
			}
		}
		return combine(matchingNodes);
	}

	/**
	 * One node is returned as it is. Otherwise the nodes are taken off the list as they are
	 * covered, so the caller's list ends up emptied. Example: leaves a and b under NP, and c under
	 * VP, with both under S. The first parent is NP, which covers b; c is not covered, so the
	 * search climbs to S, which covers c, and S is returned.
	 */
	public static Node combine(List<Node> matchingNodes) {
		if (matchingNodes.size() == 1) {
			return matchingNodes.get(0);
		}

		Iterator<Node> it = matchingNodes.iterator();
		Node first = it.next();
		it.remove();

		Node parent = first.getParent();

		while (!matchingNodes.isEmpty()) {
			while (it.hasNext()) {
				Node n = it.next();
				if (hasMatchingParent(n, parent)) {
					it.remove();
				}
			}
			if (!matchingNodes.isEmpty()) {
				it = matchingNodes.iterator();
				// Climbs one level and rescans the remaining nodes from the beginning.
				parent = parent.getParent();
			} else {
				break;
			}
		}

		return parent;
	}

	/**
	 * Walks the strict ancestors of n and compares each to parent by identity; n itself is not
	 * counted.
	 */
	public static boolean hasMatchingParent(Node n, Node parent) {
		Node p = n.getParent();
		while (p != null) {
			if (p == parent) {
				return true;
			}
			p = p.getParent();
		}

		return false;
	}
}

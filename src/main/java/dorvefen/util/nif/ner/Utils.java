/*
 * Links constituency parse-tree nodes to character spans of a sentence and uses those links to
 * pick entity candidates and simple semantic roles. The aligner's MatchToken list is the shared
 * bridge between the two. findMatchingNodeBySentence turns a character span into a tree node, and
 * createNodeWrapper turns a node back into a span held by NodeWrapper. extractAllCandidates splits
 * appositive or coordinated noun phrases into EntityNode parts. prepSemFrame derives SOURCE and
 * THEME roles from a verb's position, and overlapsSemRole tests whether an entity's span falls
 * inside a role's span.
 */
package dorvefen.util.nif.ner;

import dorvefen.nlp.common.HeadWordDeterminer;
import dorvefen.nlp.common.IPredicate;
import dorvefen.nlp.common.Node;
import dorvefen.nlp.common.index.NEInfo;
import dorvefen.nlp.common.util.TagSetUtils;
import dorvefen.nlp.tools.sentence.MatchToken;
import dorvefen.nlp.tools.sentence.PTTokenInfo;
import dorvefen.nlp.tools.sentence.ParseTree2SentenceTokenAligner;
import dorvefen.nlp.tools.sentence.TokenInfo;
import dorvefen.util.Assertion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Utils {

	/**
	 * Pairs a node with the character offsets of its leftmost and rightmost leaves, as filled in
	 * by createNodeWrapper. Either offset stays -1 if that leaf was not found.
	 */
	public static class NodeWrapper {

		final Node node;
		final int startIdx;
		final int endIdx;

		public NodeWrapper(Node node, int startIdx, int endIdx) {
			this.node = node;
			this.startIdx = startIdx;
			this.endIdx = endIdx;
		}

		public Node getNode() {
			return node;
		}

		public int getStartIdx() {
			return startIdx;
		}

		public int getEndIdx() {
			return endIdx;
		}

		/**
		 * Containment is inclusive at both ends, so a span equal to this one counts as contained.
		 */
		public boolean contains(int startIdx, int endIdx) {
			return this.startIdx <= startIdx && endIdx <= this.endIdx;
		}

		public boolean matches(int startIdx, int endIdx) {
			return this.startIdx == startIdx && endIdx == this.endIdx;
		}

		public String getStart() {
			return String.valueOf(startIdx);
		}

		public String getEnd() {
			return String.valueOf(endIdx);
		}
	}

	/**
	 * Collects the tokens from the one starting at start through those ending at or before end,
	 * then merges their tree leaves into one node. For example, with tokens [0,4), [5,9), [10,15)
	 * and span 5..15, the tokens [5,9) and [10,15) are collected and the loop stops at the end
	 * match.
	 */
	public static Node findMatchingNodeBySentence(int start, int end, List<MatchToken> mtList) {

		// extract matching nodes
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
			} else if (startFound) {
				if (end >= mtEnd) {
					matchedList.add(mt);
				}
				if (mtEnd == end) {
					break;
				}
			} else {
				// A token ending at end before any start match stops the scan, which leaves
				// matchedList empty and returns null.
				if (mtEnd == end) {
					break;
				}
			}
		}
		if (matchedList.isEmpty()) {
			return null;
		}
		Assertion.assertTrue(!matchedList.isEmpty());
		for (MatchToken mt : matchedList) {
			for (PTTokenInfo ptt : mt.getPtiList()) {
				Node node = ptt.getNode();
				matchingNodes.add(node);
			}
		}
		
		Node matchNode = combine(matchingNodes);
		return matchNode;
	}

	/**
	 * Returns the lowest ancestor of the first node that covers all the others. Nodes are removed
	 * from the caller's list as they are covered, so the list is empty on a normal return. A
	 * single-element list returns its element unchanged.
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
			if (matchingNodes.isEmpty()) {
				break;
			}
			// Some nodes are still uncovered, so the next pass restarts the iterator and tests
			// against the next ancestor up.
			it = matchingNodes.iterator();
			parent = parent.getParent();
		}

		return parent;
	}

	/**
	 * Tests strict ancestry: the walk starts at n's parent, so n itself equal to parent yields
	 * false.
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

	public static <T> List<T> grep(List<T> list, IPredicate<T> predicate) {
		List<T> matchList = new ArrayList<T>(list.size());
		for (T e : list) {
			if (predicate.satisfied(e)) {
				matchList.add(e);
			}
		}
		return matchList;
	}

	/**
	 * Removes every element of refList that equals any element of excludeList, however often it
	 * occurs in either list. Order and the remaining duplicates of refList are kept.
	 */
	public static <T> List<T> bagDifference(List<T> refList, List<T> excludeList) {
		Set<T> set = new HashSet<T>(excludeList);
		List<T> diffList = new ArrayList<T>(Math.max(0, refList.size() - excludeList.size()));
		for (T e : refList) {
			if (!set.contains(e)) {
				diffList.add(e);
			}
		}
		return diffList;
	}

	/**
	 * Determines if the specified node is a parenthesized phrase (enclosed by
	 * -LRB- and -RRB-) whose only left sibling is a noun or a noun phrase.
	 * 
	 * @param nw
	 * @return true if the specified node is such a parenthesized appositive,
	 *         otherwise false.
	 */
	public static boolean isAppositive(NodeWrapper nw) {
		Node node = nw.getNode();
		List<Node> leafNodes = node.getAllLeafNodesBelow();
		// Assumes the node has at least one leaf; the first and last leaf tags decide whether the
		// node is bracketed.
		Node fln = leafNodes.get(0);
		Node lln = leafNodes.get(leafNodes.size() - 1);
		if (fln.getTag().equals("-LRB-") && lln.getTag().equals("-RRB-")) {
			// check if a left sibling is a noun or a noun phrase
			Node parent = node.getParent();
			List<Node> children2Left = parent.getChildren2Left(node);
			if (children2Left != null && children2Left.size() == 1) {
				Node leftSibling = children2Left.get(0);
				if (TagSetUtils.isNounOrNounPhrase(leftSibling.getTag())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Chooses candidates by shape. An appositive is split into its coordinated NPs, or into
	 * comma-separated parts, falling back to the whole node. A coordinated NP yields its
	 * conjuncts. Anything else yields the node itself, and a null wrapper yields an empty list.
	 * Each candidate is also printed to standard output.
	 */
	public static List<EntityNode> extractAllCandidates(NodeWrapper nw, HeadWordDeterminer hwd, boolean firstLevelOnly) {
		List<EntityNode> candidates = new ArrayList<EntityNode>(10);

		if (nw != null && isAppositive(nw)) {
			System.out.println("detected an appositive");
			List<Node> npList = new ArrayList<Node>(3);

			// get coordinated NPs
			findCoordinatedNPs(nw.getNode(), npList, firstLevelOnly);
			if (!npList.isEmpty()) {
				// process all coordinated NPs on the level
				for (Node np : npList) {

					// process a coordinated NP
					List<EntityNode> candidates2 = getLowerLevelCandidates(np, hwd);
					if (!candidates2.isEmpty()) {
						candidates.addAll(candidates2);
					} else {
						// no any COMMAs detected, just add the single NP
						candidates.add(new EntityNode(np));
					}
				}

			} else {
				List<EntityNode> candidates2 = getLowerLevelCandidates(nw.getNode(), hwd);
				if (!candidates2.isEmpty()) {
					candidates.addAll(candidates2);
				} else {
					candidates.add(new EntityNode(nw.getNode()));
				}
			}
		} else if (nw != null && Utils.isCoordinated(nw.getNode())) {
			List<Node> npList = new ArrayList<Node>(3);
			// get coordinated NPs
			findCoordinatedNPs(nw.getNode(), npList, firstLevelOnly);
			if (!npList.isEmpty()) {
				// process all coordinated NPs on the level
				for (Node np : npList) {
					candidates.add(new EntityNode(np));
				}
			}
		} else if (nw != null) {
			candidates.add(new EntityNode(nw.getNode()));
		}

		for (EntityNode candidate : candidates) {
			System.out.println("\t" + candidate);
		}
		return candidates;
	}

	/**
	 * Uses only the first comma-bearing node found by findParentWithCommas, and splits it around
	 * the head chosen by hwd. Returns an immutable empty list when no comma is found.
	 */
	public static List<EntityNode> getLowerLevelCandidates(Node np, HeadWordDeterminer hwd) {
		List<Node> parentList = new ArrayList<Node>(1);
		findParentWithCommas(np, parentList);
		if (!parentList.isEmpty()) {
			Node parent = parentList.get(0);
			Node head = hwd.findHead(parent);
			System.out.println("parent:" + parent + "\n" + "head:" + head);
			List<EntityNode> list = getPartsOfAppositive(parent, head);
			return list;
		}
		return Collections.emptyList();
	}

	/**
	 * Collects each part in an appositive to transfer semantic role information
	 * from one entity (sibling) to another (appositive). In an appositive, the top
	 * level parts (first level NPs) are separated by COMMAs.
	 * 
	 * 
	 * @param parent   a parent node of the top level parts.
	 * @param headNode head word since the specified NP can be head.
	 * @return the extracted parts from the specified appositive node.
	 */
	public static List<EntityNode> getPartsOfAppositive(Node parent, Node headNode) {

		List<EntityNode> nodeList = new ArrayList<EntityNode>(parent.getChildren().size());

		// NPs (only the first level NPs)
		for (Node child : parent.getChildren()) {
			if (TagSetUtils.isNounOrNounPhrase(child.getTag())) {
				nodeList.add(new EntityNode(child));
			}
		}

		// When the sole NP child is the head itself, the parts are rebuilt from the remaining
		// non-comma, non-CC children, each paired with the head as its split node.
		if (nodeList.size() == 1 && nodeList.get(0).getNode() == headNode) {
			nodeList.clear();

			// all other children except commas, conjunctions and the head
			for (Node child : parent.getChildren()) {
				String tag = child.getTag();
				if (!tag.equals(",") && !tag.equals("CC") && child != headNode) {
					EntityNode en = new EntityNode(child, headNode);
					nodeList.add(en);
				}
			}
		}

		return nodeList;
	}

	/**
	 * Searches depth-first. A node with a direct comma child is added and its subtree is not
	 * searched further; otherwise only NP children are searched. Separate branches can each add a
	 * node, in tree order.
	 */
	public static void findParentWithCommas(Node parent, List<Node> nodeList) {

		boolean hasComma = false;
		for (Node child : parent.getChildren()) {
			if (child.getTag().equals(",")) {
				nodeList.add(parent);
				hasComma = true;
				break;
			}
		}
		if (hasComma) {
			return;
		}

		for (Node child : parent.getChildren()) {
			if (TagSetUtils.isNounPhrase(child.getTag())) {
				findParentWithCommas(child, nodeList);
			}
		}
	}

	/**
	 * Checks if an entity lies within a semantic role by aligning the source
	 * sentence tokens with terminal tokens obtained from the parse tree.
	 * 
	 * @param rootNode the root node
	 * @param sentence the sentence to align with
	 * @param ne       the entity (e.g., NE)
	 * @param semRole  the semantic role to check against the entity
	 * @return <code>true</code> if the entity lies within the bounds of the
	 *         specified semantic role
	 * @throws IOException
	 */
	public static boolean overlapsSemRole(Node rootNode, String sentence, NEInfo ne, SemRole semRole)
			throws IOException {

		// align the sentence and the parse tree terminal nodes
		int parseType = 1;
		List<PTTokenInfo> pttList = ParseTree2SentenceTokenAligner.toTokens(rootNode, parseType);
		List<TokenInfo> tiList = ParseTree2SentenceTokenAligner.toTokens(sentence, parseType);
		ParseTree2SentenceTokenAligner aligner = new ParseTree2SentenceTokenAligner(pttList, tiList);
		List<MatchToken> mtList = null;
		try {
			mtList = aligner.align();
		} catch (Throwable t) {
			t.printStackTrace();
			return false;
		}

		// get the node from the parse tree that matches the entity span
		Node node = Utils.findMatchingNodeBySentence(ne.getStartIdx(), ne.getEndIdx(), mtList);
		if (node == null) {
			return false;
		}
		// Both spans come from the same alignment, so their offsets are comparable; the entity
		// overlaps only when its whole span lies inside the role's span.
		NodeWrapper neNW = Utils.createNodeWrapper(pttList, mtList, node);
		NodeWrapper srNW = Utils.createNodeWrapper(pttList, mtList, semRole.getNode());

		// all words in the bounds
		if (srNW.contains(neNW.getStartIdx(), neNW.getEndIdx())) {
			return true;
		}

		return false;
	}

	public static class FrameInstance {
		List<SemRole> semRoles = new ArrayList<SemRole>(2);

		public void addSemRole(SemRole sr) {
			semRoles.add(sr);
		}

		public List<SemRole> getSemRoles() {
			return semRoles;
		}

		/**
		 * Returns the first role carrying the label, or null if none does; roles are kept in
		 * insertion order.
		 */
		public SemRole findSemRole(SemRoleLabel label) {
			for (SemRole sr : semRoles) {
				if (sr.getLabel() == label) {
					return sr;
				}
			}
			return null;
		}
	}

	public enum SemRoleLabel {
		AGENT, THEME, SOURCE
	}

	public static class SemRole {
		final Node node;
		final SemRoleLabel label;

		public SemRole(Node node, SemRoleLabel label) {
			this.node = node;
			this.label = label;
		}

		public Node getNode() {
			return node;
		}

		public SemRoleLabel getLabel() {
			return label;
		}
	}

	/**
	 * splitNode is the head that a part was split away from in getPartsOfAppositive, and null for
	 * a whole-node candidate.
	 */
	public static class EntityNode {

		final Node node;
		Node splitNode;

		public EntityNode(Node node) {
			this(node, null);
		}

		public EntityNode(Node node, Node splitNode) {
			this.node = node;
			this.splitNode = splitNode;
		}

		public Node getNode() {
			return node;
		}

		public Node getSplitNode() {
			return splitNode;
		}

		/**
		 * Cuts the node's text from the sentence by its character offsets and, if a split wrapper
		 * is given, appends the split node's text after one space. For example, "a Paris office"
		 * with nw at [2,7) gives "Paris".
		 */
		public String getMatchingText(NodeWrapper nw, NodeWrapper splitNW, String sentence) {
			String neStr = sentence.substring(nw.getStartIdx(), nw.getEndIdx());
			if (splitNW != null) {
				neStr += (" " + sentence.substring(splitNW.getStartIdx(), splitNW.getEndIdx()));
			}
			return neStr;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("EntityNode [");
			if (node != null) {
				builder.append("node=");
				builder.append(node);
			}
			if (splitNode != null) {
				builder.append(", ");
				builder.append("splitNode=");
				builder.append(splitNode);
			}
			builder.append("]");
			return builder.toString();
		}
	}

	/**
	 * delim is the sibling immediately before the NP, or null when the NP is its parent's first
	 * child.
	 */
	public static class DelimitedNP {
		final Node node;
		final Node delim;

		public DelimitedNP(Node node, Node delim) {
			this.node = node;
			this.delim = delim;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("DelimitedNP [");
			if (delim != null) {
				builder.append("delim=");
				builder.append(delim);
			}
			if (node != null) {
				builder.append("node=");
				builder.append(node);
				builder.append(", ");
			}
			builder.append("]");
			return builder.toString();
		}

	}

	/**
	 * A noun phrase counts as coordinated only when a CC tag is found below it and that CC is a
	 * direct child. When no CC is found, the child scan leads to false on every path.
	 */
	public static boolean isCoordinated(Node node) {
		if (TagSetUtils.isNounPhrase(node.getTag())) {
			Node ccNode = node.findDescendantByTag("CC");
			if (ccNode == null && node.hasChildren()) {
				boolean hasComma = false;
				for (Node child : node.getChildren()) {
					String tag = child.getTag();
					if (!tag.equals(",") && !TagSetUtils.isNounOrNounPhrase(tag)) {
						return false;
					} else if (tag.equals(",")) {
						hasComma = true;
					}
				}
				return false;
			}
			if (ccNode != null && ccNode.getParent() == node) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Descends only through non-coordinated nodes, and only when firstLevelOnly is false; a
	 * coordinated node's subtree is not searched further.
	 */
	public static void findCoordinatedNPs(Node parent, List<Node> npList, boolean firstLevelOnly) {
		if (isCoordinated(parent)) {
			npList.addAll(findCoordinatedNPDelims(parent));
		} else {
			if (!firstLevelOnly && parent.hasChildren()) {
				for (Node child : parent.getChildren()) {
					findCoordinatedNPs(child, npList, firstLevelOnly);
				}
			}
		}
	}

	/**
	 * Each NP child that checkIfCoordinated accepts is replaced by its own NP children, which
	 * flattens one extra level. The resulting nodes are printed to standard output.
	 */
	public static List<Node> findCoordinatedNPDelims(Node parent) {
		List<DelimitedNP> npList = new ArrayList<DelimitedNP>(10);
		Node prevNode = null;
		for (Node child : parent.getChildren()) {
			if (TagSetUtils.isNounPhrase(child.getTag())) {
				npList.add(new DelimitedNP(child, prevNode));
			}
			prevNode = child;
		}

		List<Node> finalNPList = new ArrayList<Node>(10);
		for (DelimitedNP dp : npList) {
			List<DelimitedNP> dpList = checkIfCoordinated(dp.node);
			if (dpList == null) {
				finalNPList.add(dp.node);
			} else {
				for (DelimitedNP dp2 : dpList) {
					finalNPList.add(dp2.node);
				}
			}
		}
		for (Node node : finalNPList) {
			System.out.println(node);
		}
		return finalNPList;
	}

	/**
	 * Counts the delimiter token before each NP child. For (NP (NP A) (, ,) (NP B) (, ,) (NP C)),
	 * "," is counted twice, so all three NPs are returned. For "A and B", "and" occurs once and
	 * the result is null.
	 */
	public static List<DelimitedNP> checkIfCoordinated(Node parent) {
		List<DelimitedNP> npList = new ArrayList<DelimitedNP>(10);
		Node prevNode = null;
		for (Node child : parent.getChildren()) {
			if (TagSetUtils.isNounPhrase(child.getTag())) {
				npList.add(new DelimitedNP(child, prevNode));
			}
			prevNode = child;

		}
		if (npList.size() > 1) {
			Map<String, Integer> freqMap = new HashMap<String, Integer>(7);
			for (DelimitedNP dp : npList) {
				if (dp.delim != null) {
					// A delimiter with no token makes the whole check return null.
					if(dp.delim.getToken() == null) {
						return null;
					}
					Integer freq = freqMap.get(dp.delim.getToken());
					if (freq == null) {
						freqMap.put(dp.delim.getToken(), 1);
					} else {
						freqMap.put(dp.delim.getToken(), freq + 1);
					}
				}
			}
			// Accepts only a single distinct delimiter: either "," seen more than once, or ";" at
			// any count.
			if (freqMap.size() == 1) {
				String delim = freqMap.keySet().iterator().next();
				int freq = freqMap.get(delim);
				if (freq > 1 && delim.equals(",") || delim.equals(";")) {
					return npList;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the nearest sibling on the left, or null when the node is the first child.
	 */
	public static Node getLeftSibling(Node cNode) {
		Node parent = cNode.getParent();
		List<Node> children2Left = parent.getChildren2Left(cNode);
		if (children2Left.isEmpty()) {
			return null;
		}
		return children2Left.get(children2Left.size() - 1);
	}

	/**
	 * Returns the nearest sibling on the right, or null when the node is the last child.
	 */
	public static Node getRightSibling(Node cNode) {
		Node parent = cNode.getParent();
		List<Node> children2Right = parent.getChildren2Right(cNode);
		if (children2Right.isEmpty()) {
			return null;
		}
		return children2Right.get(0);
	}

	/**
	 * Finds the node's outer leaves in pttList by identity and maps each to its aligned token. The
	 * start offset is taken from the left leaf's token and the end offset from the right leaf's
	 * token. The assertions require every such leaf to have a matching token.
	 */
	public static NodeWrapper createNodeWrapper(List<PTTokenInfo> pttList, List<MatchToken> mtList, Node node) {
		Node lmLeaf = node.getLeftMostLeaf();
		Node rmLeaf = node.getRightMostLeaf();

		int startIdx = -1, endIdx = -1;
		for (PTTokenInfo ptt : pttList) {
			if (ptt.getNode() == lmLeaf) {
				MatchToken mt = findMatching(ptt, mtList);
				Assertion.assertNotNull(mt);
				startIdx = mt.getStart();
			}
			if (ptt.getNode() == rmLeaf) {
				MatchToken mt = findMatching(ptt, mtList);
				Assertion.assertNotNull(mt);
				endIdx = mt.getEnd();
			}
		}
		return new NodeWrapper(node, startIdx, endIdx);
	}

	/**
	 * Returns the first token accepted by MatchToken.matches, or null if none is.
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
	 * Returns an empty frame when the verb's parent is not a verb phrase.
	 */
	public static FrameInstance prepSemFrame(Node verbNode, boolean isPassive) {

		// Source: the first NP of a PP right after the verb.
		// Theme: the first NP of the enclosing clause, for passive verbs only.

		FrameInstance fi = new FrameInstance();
		Node parent = verbNode.getParent();
		if (!TagSetUtils.isVerbPhrase(parent.getTag())) {
			return fi;
		}

		// Source
		List<Node> rightChildren = parent.getChildren2Right(verbNode);
		if (!rightChildren.isEmpty()) {
			Node ppNode = rightChildren.get(0);
			// The first right sibling of the verb is the only one examined; a SOURCE is added only
			// when its tag code equals 115.
			if (TagSetUtils.getPTB2SynTagCode(ppNode.getTag()) == 115) {
				// the first NP
				Node npNode = findTheFirstNP(ppNode);
				if (npNode != null) {
					fi.addSemRole(new SemRole(npNode, SemRoleLabel.SOURCE));
				}
			}
		}

		// Theme
		Node sNode = parent.getParent();
		// Climbs from the verb phrase's parent to the nearest ancestor whose tag code equals 101.
		// Reaching the root without a match leaves sNode null, and then no THEME is added.
		while (sNode != null) {
			int synCode = TagSetUtils.getPTB2SynTagCode(sNode.getTag());
			if (synCode == 101) {
				break;
			}
			sNode = sNode.getParent();
		}
		if (sNode != null) {
			// the first NP
			Node npNode = findTheFirstNP(sNode);
			if (npNode != null && isPassive) {
				fi.addSemRole(new SemRole(npNode, SemRoleLabel.THEME));
			}
		}

		return fi;
	}

	/**
	 * Looks only at direct children, not deeper descendants, and returns the first noun phrase in
	 * order, or null.
	 */
	public static Node findTheFirstNP(Node node) {
		List<Node> children = node.getChildren();
		for (Node child : children) {
			if (TagSetUtils.isNounPhrase(child.getTag())) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Only the exact codes -LRB- and -RRB- are replaced; every other word, including others
	 * starting with "-", is returned unchanged.
	 */
	public static String replaceParenthesisCodes(String word) {
		if (word.startsWith("-")) {
			if (word.equals("-LRB-")) {
				return "(";
			} else if (word.equals("-RRB-")) {
				return ")";
			}
		}
		return word;
	}
}

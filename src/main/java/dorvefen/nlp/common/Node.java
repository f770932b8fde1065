package dorvefen.nlp.common;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * A node of a Penn Treebank style syntactic parse tree, as built by
 * ParseTreeManager.asParseTree. A preterminal is a leaf: its tag is the
 * part-of-speech tag and its token the word. Inner nodes have a null token.
 * Nodes are compared by identity.
 */
public class Node {
	protected String tag;
	protected String token;
	protected Node parent;
	protected List<Node> children = new ArrayList<Node>(2);

	public Node(String tag, String token) {
		this(tag, token, null);
	}

	/**
	 * Only links this node up to parent; parent.addChild adds it to the parent's children.
	 */
	public Node(String tag, String token, Node parent) {
		this.tag = tag;
		this.token = token;
		this.parent = parent;
	}

	public String getTag() {
		return tag;
	}

	public String getToken() {
		return token;
	}

	public Node getParent() {
		return parent;
	}

	public boolean hasParent() {
		return parent != null;
	}

	public Node getRoot() {
		Node n = this;
		// Follows parent links upward; a node without a parent is its own root.
		while (n.parent != null) {
			n = n.parent;
		}
		return n;
	}

	/**
	 * The live child list; empty for a leaf.
	 */
	public List<Node> getChildren() {
		return children;
	}

	public boolean hasChildren() {
		return !children.isEmpty();
	}

	/**
	 * Returns null for an index outside the child list.
	 */
	public Node getChildAt(int idx) {
		if (idx < 0 || idx >= children.size())
			return null;
		return children.get(idx);
	}

	public Node getFirstChild() {
		return getChildAt(0);
	}

	public Node getLastChild() {
		// On a leaf this asks for index -1 and so returns null.
		return getChildAt(children.size() - 1);
	}

	/**
	 * The right-most child satisfying the predicate, or null if none does.
	 */
	public Node getLastChild(IPredicate<Node> predicate) {
		for (int i = children.size() - 1; i >= 0; i--) {
			Node child = children.get(i);
			if (predicate.satisfied(child))
				return child;
		}
		return null;
	}

	/**
	 * Position among the parent's children, or -1 for a node without a parent.
	 */
	public int getSiblingIndex() {
		if (parent == null)
			return -1;
		List<Node> siblings = parent.children;
		for (int i = 0; i < siblings.size(); i++) {
			// Compared with ==, as everywhere in this class.
			if (siblings.get(i) == this)
				return i;
		}
		return -1;
	}

	/**
	 * The children before child, in order (child itself excluded).
	 */
	public List<Node> getChildren2Left(Node child) {
		List<Node> list = new ArrayList<Node>(children.size());
		for (Node c : children) {
			// If child is not among the children, every child is returned.
			if (c == child)
				break;
			list.add(c);
		}
		return list;
	}

	/**
	 * The children after child, in order (child itself excluded).
	 */
	public List<Node> getChildren2Right(Node child) {
		List<Node> list = new ArrayList<Node>(children.size());
		boolean found = false;
		for (Node c : children) {
			// If child is not among the children, the list is empty.
			if (found)
				list.add(c);
			else if (c == child)
				found = true;
		}
		return list;
	}

	/**
	 * The leaves under this node from left to right; a leaf gives itself.
	 */
	public List<Node> getAllLeafNodesBelow() {
		List<Node> leaves = new ArrayList<Node>();
		collectLeaves(this, leaves);
		return leaves;
	}

	protected static void collectLeaves(Node n, List<Node> leaves) {
		// Any node without children counts as a leaf, including an inner node whose children were
		// all removed.
		if (!n.hasChildren()) {
			leaves.add(n);
			return;
		}
		for (Node child : n.children) {
			collectLeaves(child, leaves);
		}
	}

	public Node getLeftMostLeaf() {
		Node n = this;
		while (n.hasChildren()) {
			n = n.children.get(0);
		}
		return n;
	}

	public Node getRightMostLeaf() {
		Node n = this;
		while (n.hasChildren()) {
			n = n.children.get(n.children.size() - 1);
		}
		return n;
	}

	/**
	 * The leaves of the whole tree from the left-most leaf of this node up to the right-most leaf
	 * of end, both included. Empty if end does not come after this node.
	 */
	public List<Node> getSpanningLeafNodes(Node end) {
		List<Node> spanning = new ArrayList<Node>();
		Node first = getLeftMostLeaf();
		Node last = end.getRightMostLeaf();
		boolean in = false;
		// Walks every leaf of the whole tree; leaves are matched by identity.
		for (Node leaf : getRoot().getAllLeafNodesBelow()) {
			if (leaf == first)
				in = true;
			if (in) {
				spanning.add(leaf);
				// Returns on reaching last; if last comes before first, or end lies in another
				// tree, the loop ends and the empty list below is returned.
				if (leaf == last)
					return spanning;
			}
		}
		return new ArrayList<Node>(0);
	}

	/**
	 * The nearest descendant (breadth first, this node excluded) with the given tag, or null.
	 */
	public Node findDescendantByTag(String aTag) {
		// Breadth first: a shallower match wins over a deeper one, and among equal depths the
		// left-most wins.
		LinkedList<Node> queue = new LinkedList<Node>(children);
		while (!queue.isEmpty()) {
			Node n = queue.removeFirst();
			// A node with a null tag never matches; a null aTag throws NullPointerException.
			if (aTag.equals(n.tag))
				return n;
			queue.addAll(n.children);
		}
		return null;
	}

	/**
	 * True if node is a proper ancestor of this node.
	 */
	public boolean hasAncestor(Node node) {
		Node p = parent;
		while (p != null) {
			if (p == node)
				return true;
			p = p.parent;
		}
		return false;
	}

	/**
	 * True if node lies anywhere below this node.
	 */
	public boolean isParentOf(Node node) {
		// Proper descendants only: isParentOf(this) is false.
		return node.hasAncestor(this);
	}

	/**
	 * The lowest node that is n1 or an ancestor of n1 and also n2 or an ancestor of n2; null for
	 * nodes of different trees.
	 */
	public static Node findCommonParent(Node n1, Node n2) {
		// Node keeps Object's equals and hashCode, so the set works by identity.
		Set<Node> path = new HashSet<Node>();
		for (Node p = n1; p != null; p = p.parent) {
			path.add(p);
		}
		// The first node on n2's upward path that is also on n1's is the lowest common one; if n1
		// is an ancestor of n2, the result is n1.
		for (Node p = n2; p != null; p = p.parent) {
			if (path.contains(p))
				return p;
		}
		return null;
	}

	/**
	 * Appends child as the last child and makes this node its parent.
	 */
	public void addChild(Node child) {
		// A child still listed under another parent stays in that list too; call removeChild on
		// the old parent first.
		children.add(child);
		child.parent = this;
	}

	public void removeChild(Node child) {
		for (int i = 0; i < children.size(); i++) {
			// Removes only the first identical entry; an absent child leaves both nodes unchanged.
			if (children.get(i) == child) {
				children.remove(i);
				child.parent = null;
				return;
			}
		}
	}

	/**
	 * The subtree in bracketed form, e.g. "(NP (DT the) (NN cat))", readable by
	 * ParseTreeManager.asParseTree.
	 */
	public String toLispString() {
		StringBuilder buf = new StringBuilder();
		toLispString(buf);
		return buf.toString();
	}

	protected void toLispString(StringBuilder buf) {
		buf.append('(').append(tag);
		// Leaves print "(TAG token)"; inner nodes print only their tag before their children.
		if (token != null) {
			buf.append(' ').append(token);
		}
		for (Node child : children) {
			buf.append(' ');
			child.toLispString(buf);
		}
		buf.append(')');
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("Node::[tag=").append(tag);
		if (token != null)
			buf.append(",token=").append(token);
		buf.append(']');
		return buf.toString();
	}
}

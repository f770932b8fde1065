package dorvefen.nlp.common;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * Depth-first search iterator.
 * Takes a start node argument.
 * Returns nodes in depth-first order, in the same manner in which they are
 * reached. Nodes placed in the finished set in advance are not descended into.
 *
 * If a start node is given, the first call to hasNext() returns true and
 * next() returns the start node.
 */
public class DFSIterator implements Iterator<Node> {

    /**
     * prevNode stays null until the first next(); while it is null, hasNext() pushes startNode
     * again and returns it.
     */
    protected Node curNode, startNode, prevNode;
    protected Stack<Node> stack = new Stack<Node>();
    protected Set<Node> finishedSet = new HashSet<Node>(29);

    /**
     * A given finishedSet is used directly, not copied: its nodes are skipped, and every node this
     * iterator finishes is added to it.
     */
    public DFSIterator(Node startNode, Set<Node> finishedSet) {
        this.startNode = startNode;
        if (finishedSet != null) this.finishedSet = finishedSet;
    }

    public DFSIterator(Node startNode) {
        this(startNode, null);
    }

    /**
     * This method advances the traversal itself, so call it once before each next(). A node is
     * marked finished only after all its children are.
     */
    public boolean hasNext() {
        if (prevNode == null && startNode != null) {
            curNode = startNode;
            stack.push(curNode);
            return true;
        }
        //if all possible paths explored already (basically, the entire tree is
        //searched)
        if (stack.isEmpty()) return false;
        Node pn;
        while (!stack.isEmpty()) { //depth-first search algorithm
            pn = stack.peek();
            while (finishedSet.contains(pn)) {
                if (stack.isEmpty()) return false;
                pn = stack.pop();
            }
            // Only the first unfinished child is pushed; its siblings are reached when later calls
            // come back to pn.
            if (pn.hasChildren()) {
                List<Node> children = pn.getChildren();
                boolean allFinished = true;
                for (Node child : children) {
                    if (!finishedSet.contains(child)) { //if not all edges of node explored already
                        curNode = child;
                        stack.push(child);
                        allFinished = false;
                        return true;
                    }
                }
                if (allFinished) { //if all edges explored, set node as finished and pop from stack
                    finishedSet.add(pn);
                    stack.pop();
                }
            } else { //if node has no children
                finishedSet.add(pn);
                stack.pop();
            }
        }
        return false;
    }

    public Node next() {
        prevNode = curNode;
        return curNode;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * A copy, so changes to the returned set do not affect the traversal.
     */
    public Set<Node> getFinishedSet() {
        return new HashSet<Node>(finishedSet);
    }

}

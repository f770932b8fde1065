/*
 * Pairs a parse tree node with a flag telling whether parsing met errors that could be recovered
 * from; both values are set only by the constructor and have no setters.
 */
package dorvefen.nlp.common;

/**
 *  Encapsulates a status of a node.
 */
public class NodeStatus {
    //================================================
    // instance variables
    //================================================
    protected Node node;
    protected boolean hasRecoverableParsingErrors;
    
    //================================================
    // member functions
    //================================================
    
    public NodeStatus(Node node, boolean hasRecoverableParsingErrors) {
        this.node = node;
        this.hasRecoverableParsingErrors = hasRecoverableParsingErrors;
    }
    
    public boolean isHasRecoverableParsingErrors() {
        return hasRecoverableParsingErrors;
    }
    
    /**
     * Returns the node exactly as it was passed in, with no null check.
     */
    public Node getNode() {
        return node;
    }
}

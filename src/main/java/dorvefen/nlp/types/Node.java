package dorvefen.nlp.types;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A container class that holds an object and links on children
 * and a parent node.
 *
 * <p>
 * Carries a parent and any number of child nodes in a list.
 * A user object can be placed in a node.
 * </p>
 */
public class Node
  implements Serializable
{
  protected Object userObject;
  protected Node parent;
  /**
   * Null until the first child is added.
   */
  protected List<Node> children;
  private static final long serialVersionUID = 1L;
  
  /**
   * Constructs a new object with the given user object and
   * parent values.
   *
   * param userObject The object to hold
   * param parent The parent node
   */
  public Node (Object userObject, Node parent)
  {
    this.userObject = userObject;
    this.parent = parent;
  }
  
  /**
   * Constructs a new object with the given users object.
   * 
   * param userObject The object to place in node
   */
  public Node (Object userObject)
  {
    this (userObject,null);
  }
  
  /**
   * Adds a child to the children list.
   * 
   * param child The child node to add
   */
  public void addChild (Node child)
  {
    if (children == null)
      children = new LinkedList<Node>();
    // Reassigns the parent but does not remove the child from its old parent's list.
    child.parent = this;
    children.add (child);
  }
  
  /**
   * Retrieves whether this node has any child nodes.
   * 
   * return True if this node has at least one child
   */
  public boolean hasChildren()
  {
    return children != null && ! children.isEmpty();
  }
  
  /**
   * Retrieves the Node object whose user object matches
   * the given prototype argument.
   * <p>
   * Searches the children for the node that contains a user object
   * that equals the prototype object.
   * </p>
   * 
   * param prototype The reference object to match
   * return The Node object 
   */
  public Node findByUserObject (Object prototype)
  {
    if (! hasChildren())
      return null;
    Iterator<Node> iter = children.iterator();
    while (iter.hasNext()) {
      Node child = iter.next();
      // Only direct children are searched; a child with a null user object throws here.
      if (child.userObject.equals (prototype))
        return child;
    }
    return null;
  }
  
  public String toString()
  {
    // Throws when the user object is null.
    return userObject.toString();
  }

}

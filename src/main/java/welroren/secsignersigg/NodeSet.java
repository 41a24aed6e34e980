package welroren.secsignersigg;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

/** This class stores a node set which is the result of a 
 * XPath expression.<br><br>
 * A linked list is used to implement the insert operations. 
 */
public class NodeSet extends XPathValue implements Iterable<XmlNode>
{

  /** The node set. */
  private LinkedList<XmlNode> list;
  /**
   * The set mirrors the list for fast lookups; list and set must be changed together, and both are
   * null while the node set is empty.
   */
  private HashSet<XmlNode> set;

  /** Convert this value to a string value. For a node set, the string 
   * conversion is done by converting the first node into a string. 
   * This is the string value of the first node of the node set.
   * @return The equivalent string value. */
  @Override
  public StringValue toStringValue() {
    XmlNode node = null;
    if (!isEmpty())
      node = get(0);
    if (node!=null)
      return new StringValue(node.toString());
    else return new StringValue("");
  }

  /** Convert this value to a boolean value. A node set is
   * true if and only if it is non empty. 
   * @return The equivalent boolean value. */
  @Override
  public BooleanValue toBoolean() {
    return new BooleanValue(!isEmpty());
  }

  /** Convert this value to a number value. First the node set
   * is converted to a string value. Then the string is converted
   * to number by the <code>number()</code> rule as described in
   * {@link StringValue#toNumber}.
   * @return The equivalent number value. */
  @Override
  public NumberValue toNumber() {
    return toStringValue().toNumber();
  }

  /** Convert this value to a node set (returns "this").
   * @return The node set (this object). */
  @Override
  public NodeSet toNodeSet() {
    return this;
  }

  /** Add a node to the node set. Does not add the node
   * if it is already in the node set.
   * @param node The node to add to the node set.
   * @return True if the node was added. */
  public boolean add(XmlNode node) {
    if (!contains(node))
      return addLast(node);
    else return false;
  }

  /** Append a node to the node set.
   * @param node The node to append to the node set.
   * @return Always true. */
  public boolean addLast(XmlNode node) {
    if (list == null) {
      list = new LinkedList<>();
      set = new HashSet<>();
    }
    list.add(node);
    set.add(node);
    return true;
  }

  /** Insert a node to the node set. Does not add the node
   * if it is already in the node set.
   * @param num The position for the insert operation.
   * @param node The node to add to the node set. */
  public void insert(int num,XmlNode node) {
    if (!contains(node)) {
      if (list == null) {
        list = new LinkedList<>();
        set = new HashSet<>();
      }
      // Duplicates are dropped. A position past the size throws from LinkedList.
      if (num == 0)
        list.addFirst(node);
      else list.add(num,node);
      set.add(node);
    }
  }

  /** Insert a node as the first node to the node set. Does not add 
   * the node if it is already in the node set.
   * @param node The node to add to the node set. */
  public void addFirst(XmlNode node) {
    insert(0,node);
  }

  /** Add all nodes in the given node set.
   * @param nodeSet The node set to add to this one. */
  public boolean addAll(NodeSet nodeSet) {
    boolean result = false;
    for (XmlNode node: nodeSet) {
      result |= add(node);
    }
    return result;
  }

  /** Append all nodes of the given node set.
   * @param nodeSet The node set to add to this one. */
  public boolean addAllLast(NodeSet nodeSet) {
    boolean result = false;
    for (XmlNode node: nodeSet) {
      result |= addLast(node);
    }
    return result;
  }

  /** Add all nodes in the given node set after removing
   * all existing nodes.
   * @param nodeSet The node set to add to this one. */
  public boolean replaceAll(NodeSet nodeSet) {
    // Always clears first, even if the given set is empty.
    list = new LinkedList<>();
    set = new HashSet<>();
    boolean result = false;
    // an empty node set may have no list yet
    if (nodeSet.list != null) {
      result  = list.addAll(nodeSet.list);
      // Nodes are copied as given, so duplicates in the source are not checked again.
      set.addAll(nodeSet.list);
    }
    return result;
  }
  
  @Override
  public Iterator<XmlNode> iterator() {
    if (list == null) {
      return Collections.emptyIterator();
    }
    return list.iterator();
 }

  public boolean contains(Object o) {
    // This creates the empty list and set as a side effect, so even a lookup turns the lazy fields
    // non-null.
    if (list == null) {
      list = new LinkedList<>();
      set = new HashSet<>();
    }
    return set.contains(o);
  }

  /** Get a node from the node set.
   * @param num The position of the node to get.
   * @return The node from the node set. */
  public XmlNode get(int num) {
    if (list == null) return null;
    return list.get(num);
  }

  /** Remove an object from the node set.
   * @param obj The object to remove from the set.
   * @return True if the object was in the list. */
  public boolean remove(Object obj) {
    if (list == null) return false;
    boolean result =  list.remove(obj);
    set.remove(obj);
    return result;
  }

  /** Clear the node set. */
  public void clear() {
    // Clearing returns to the lazy null state.
    if (list == null) return;
    list = null;
    set = null;
  }

  /** Get the list size of the node set. */
  public int size() {
    return (list == null ? 0 : list.size());
  }

  /** Get the position of the node. 
   * @param el XmlElement object.
   * @return position of the node in the node set, -1 if node 
   * not present in the node set. */
  public int indexOf(XmlElement el) {
    if (!contains(el) ) return -1;
    return list.indexOf(el);
  }

  /** Convert node set into elements. 
   * @return node set elements array. */
  public XmlElement[] toArray() {
    // An empty set that was never filled gives null, not an empty array. This throws
    // ArrayStoreException if it holds a node that is not an XmlElement.
    if (list == null) return null;
    return list.toArray(new XmlElement[0]);
  }

  /** Check that the node set list is empty. 
   * @return true if empty, false all other time. */
  public boolean isEmpty() {
    return list == null || list.isEmpty();
  }

  /** Compare this value with the given node set. The comparison
   * will be true if there is one node in the node set where 
   * the string value of the node is equal to one of the string 
   * value of another node set.
   * @param nodeSet The node set to compare with.
   * @return The result of the comparison. */
  @Override
  public BooleanValue equalsNodeSet(NodeSet nodeSet) {
    for (XmlNode node: this) {
      for (XmlNode node1: nodeSet) {
        if (node.toString().equals(node1.toString()))
          return new BooleanValue(true);
      }
    }
    return new BooleanValue(false);
  }

  /** Compare this value with a boolean value. 
   * @param bval The boolean value to compare with.
   * @param op The operator for the comparison.
   * @return The result of the comparison. */
  @Override
  public BooleanValue compareBoolean(BooleanValue bval, int op) {
    // Comparisons against a node set ignore the operator and always test for equality.
    BooleanValue val = bval.equalsNodeSet(this);
    return val;
  }
  
  /** Compare this value with a number value. 
   * @param nval The number value to compare with.
   * @param op The operator for the comparison.
   * @return The result of the comparison. */
  @Override
  public BooleanValue compareNumber(NumberValue nval, int op) {
    return nval.equalsNodeSet(this);
  }
  
  /** Compare this value with a string value. 
   * @param sval The string value to compare with.
   * @param op The operator for the comparison.
   * @return The result of the comparison. */
  @Override
  public BooleanValue compareString(StringValue sval, int op) {
    return sval.equalsNodeSet(this);
  }

  /** Get the type name of this expression: "node set".
   * @return The type name of this expression. */
  @Override
  public String typeName() {
    return "node set";
  }

  /** Get the intersection of two node sets.
   * @param nodeSet1 The left node set.
   * @param nodeSet2 The right node set.
   * @return The intersection of <code>nodeSet1</code> with 
   *         <code>nodeSet2</code>. */
  public static NodeSet intersection(NodeSet nodeSet1,NodeSet nodeSet2) {
    NodeSet result = new NodeSet();
    // The order follows the first set, and the check for the second is a hash lookup.
    for (XmlNode node: nodeSet1) {
      if (nodeSet2.contains(node))
        result.add(node);    
    }
    return result;
  }

  /** Get the subtraction of two node sets.
   * @param nodeSet1 The left node set.
   * @param nodeSet2 The right node set.
   * @return The subtraction of <code>nodeSet1</code> with 
   *         <code>nodeSet2</code>. */
  public static NodeSet subtraction(NodeSet nodeSet1,NodeSet nodeSet2) {
    NodeSet result = new NodeSet();
    for (XmlNode node: nodeSet1) {
      if (!nodeSet2.contains(node))
        result.add(node);
    }
    return result;
  }

  /** Get the union of two node sets.
   * @param nodeSet1 The left node set.
   * @param nodeSet2 The right node set.
   * @return The union of <code>nodeSet1</code> with 
   *         <code>nodeSet2</code>. */
  public static NodeSet union(NodeSet nodeSet1,NodeSet nodeSet2) {
    NodeSet result = new NodeSet();
    // Nodes of the first set come first; duplicates from the second are skipped.
    result.addAll(nodeSet1);
    result.addAll(nodeSet2);
    return result;
  }
}

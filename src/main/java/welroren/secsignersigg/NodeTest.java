package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Objects;

/** A node test expression. */
public class NodeTest extends CompositeExpr
{
  /** The prefix. */
  private StringExpr prefix;
  	
  /** The node name. */
  private QualifiedName nodeName;

  /** Construct a node test expression matching all nodes. */
  public NodeTest() {
    addChild(new TextExpr("*"));
  }

  /** Construct a node test expression matching the given prefix.
   * @param prefix The prefix for the node test. */
  public NodeTest(StringExpr prefix) {
    this.prefix = prefix;
    addChild(prefix);
    addChild(new TextExpr(":"));
    addChild(new TextExpr("*"));
  }

  /** Construct a node test expression matching the given node name. 
   * @param nodeName The node name to test. */
  public NodeTest(QualifiedName nodeName) {
    this.nodeName = nodeName;
    addChild(nodeName);
  }

  /** Determine the specificity of the node test.
   * @return <code>3</code> if it has a prefix, 
   * 1 otherwise. */
  public int specificity() {
    // A bare "*" and a full name both give 1.
    if (null!=prefix)
      return 3;     // prefix:*
    else return 1;
  }

  /** Test a node for a match.
   * @param context The XPath expression context.
   * @param node The node to test.
   * @return True if the node is matched; false otherwise.
   * @exception java.text.ParseException thrown if an error occurs. */
  public boolean matches(XPathContext context,NamespaceResolver node)
    throws ParseException {
    Objects.requireNonNull(context);

    if (null!=nodeName) {
      if (!matchesNamespace(node,nodeName.getPrefix(),context))
        return false;
      return nodeName.getLocalName().equals(node.getLocalName());
    } else if (null!=prefix) {
      return matchesNamespace(node,prefix.getText(),context);
    } else return true;
  }

  /** Check to see if a node and the context have the same namespace.
   * @param node The current node.
   * @param prefix The prefix used in the node test expression.
   * @param context The current context.
   * @return true if the node and the context have the same namespace. */
  private static boolean matchesNamespace(NamespaceResolver node,
                                          String prefix,XPathContext context)
    throws ParseException {
    String nodePrefix = node.getPrefix();
    // A node without a prefix matches only a test without one, and the reverse.
    if ((null==prefix) != (null==nodePrefix))
      return false;
    if (prefix!=null) {
      // An unbound prefix in the expression is an error rather than a non-match.
      String ns = context.resolveNamespace(prefix);
      if (null==ns)
        throw new ParseException("No name space URI defined in "+
                                 "context of node test for prefix '"+prefix+
                                 "' of node '"+node.getLocalName()+"'",0);
      String nodeNs = node.lookupNamespaceUri(nodePrefix);
      if (null==nodeNs)
        throw new ParseException("No name space URI defined in "+
                                 "node test for "+nodePrefix+" of node '"+
                                 node.getLocalName()+"'",0);
      // Namespaces match by URI, so differing prefixes with the same URI match.
      return ns.equals(nodeNs);
    } else {
      return true;
    }
  }
}

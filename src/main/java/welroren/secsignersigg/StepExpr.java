package welroren.secsignersigg;

import java.text.ParseException;

/** A step expression. */
public class StepExpr extends CompositeExpr
{
  private NodeTest nodeTest;
  private NodeTypeTest nodeTypeTest;
  private LiteralExpr predicates;

  /** Construct a step expression from a node test. 
   * @param nodeTest The node test used for the step expression. */
  public StepExpr(NodeTest nodeTest) {
    this.nodeTest = nodeTest;
  }

  /** Construct a step expression from a node type test. 
   * @param nodeTypeTest The node type test.
   * @param predicates A list of predicates to apply. */
  public StepExpr(NodeTypeTest nodeTypeTest,LiteralExpr predicates) {
    this.nodeTypeTest = nodeTypeTest;
    this.predicates = predicates;
  }

  /** Determine the priority of the step expression.
   * @return If a node test is used: the node tests specificity.
   * Otherwise: the principal node type plus 2 if there are no
   * predicates or 3 if there are predicates. */
  public int priority() {
    // A type-test step gives the principal type plus 2, or plus 3 when it has predicates.
    if (null!=nodeTest)
      return nodeTest.specificity();
    else return NodeTypeTest.getPrincipalNodeType()+
           (null==predicates ? 2 : 3);
  }

  /** Filter a node set with the step expression.
   * @param context The XPath expression context.
   * @param axis The XPath axis.
   * @param nodes The input node set.
   * @return The filtered node set.
   * @exception java.text.ParseException thrown if an error occurs. */
  public NodeSet filter(XPathContext context,
                        int axis,NodeSet nodes) throws ParseException {
    NodeSet result = new NodeSet();

    for (XmlNode node: nodes) {
      // A type test ignores the axis. A name test first requires the axis's principal node type.
      if (null!=nodeTypeTest) {
        if (nodeTypeTest.matches(node)) 
          result.add(node);

      } else if (NodeTypeTest.matchesPrincipal(node,axis)) {
        // The cast requires every node of the principal type to implement NamespaceResolver.
        if (nodeTest.matches(context,(NamespaceResolver) node)) 
          result.add(node);
      }
    }
    return result;
  }
}

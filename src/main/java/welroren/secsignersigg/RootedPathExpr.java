package welroren.secsignersigg;

import java.text.ParseException;

/** A rooted path expression. */
public class RootedPathExpr extends NodeSetExpr
{
  private StepChain path;
  private boolean descendantOrSelf;

  /** Construct a rooted path. 
   * @param path The remaining path. 
   * @param descendantOrSelf True, if the rooted path starts 
   *        with a descendant-or-self axis specified by
   *        the grammar rule <code>'//'</code>. */
  public RootedPathExpr(StepChain path,boolean descendantOrSelf) {
    this.path = path;
    this.descendantOrSelf = descendantOrSelf;
  }

  /** Get the arity of the path. 
   * @return The arity of the remaining path plus one. */
  @Override
  public int getArity() {
    // A lone root counts as 1; for example, a two-step chain of arity 2 gives 3.
    return (path==null ? 1 : path.getArity()+1);
  }

  /** This method applies the set of location steps to the 
   * root node and returns the resulting node set.
   * @param context The XPath expression context.
   * @param variables list of document variables.
   * @return The resulting node set.
   * @exception java.text.ParseException thrown if an error occurs. */
  @Override
  public NodeSet evaluateWithVars(XPathContext context, 
                                  VariableContext variables) throws ParseException {
    // A bare "/" selects only the document. A bare "//" adds every descendant too.
    if (null==path) {
      XmlDocument root = context.getNode().getDocument();
      NodeSet nodeSet = new NodeSet();
      nodeSet.add(root);
      if (descendantOrSelf)
        nodeSet.addAll(root.getDescendants());
      return nodeSet;
    }
    // This changes the caller's context in place: it becomes the document with position and size
    // 1.
    context.setNode(context.getNode().getDocument());
    context.setSize(1);
    context.setPosition(1);
    return path.evaluateWithVars(context,variables);
  }
}

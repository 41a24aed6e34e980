/*
 * Wraps an axis object whose axis type serves as the kind. The kind selects which axis of the
 * context node evaluate reads, and it also sets the priority and whether a node type is allowed.
 */
package welroren.secsignersigg;

public class NodeTestExpr extends CompositeExpr {
  private XPathAxis nodeTest;

  public NodeTestExpr(XPathAxis nodeTest) {
    this.nodeTest = nodeTest;
  }

  public int getArity() {
    return 2;
  }

  public int getKind() {
    return nodeTest.getAxisType();
  }

  public int getPriority() {
    // Kind 3 gives priority 1, kind 9 gives 2 and every other kind gives 3.
    switch (getKind()) {
      case 3:
        return 1;

      case 9:
        return 2;

      default:
        return 3;
    }
  }

  /**
   * Reads the axis from the context node, which must be non-null here.
   */
  public NodeSet evaluate(XPathContext ctx) {
    return ctx.getNode().getAxis(getKind());
  }

  public boolean isNodeTypeAllowed() {

    switch (getKind()) {
      case 1:
      case 2:
      case 11:
      case 12:
        return false;
    }
    return true;
  }
}

package welroren.secsignersigg;

/** A node type expression. */
public class NodeTypeExpr extends NodeTestExpr
{
  /** The node type ID. */
  private int type;

  /** Construct a node type expression.
   * @param type The node type ID. */
  public NodeTypeExpr(int type) {
    super(null);
    this.type = type;
  }

  /** Get the arity of the expression.
   * @return 0 for the node types 4 and 6, 1 otherwise. */
  @Override
  public int getArity() {
    // Types 4 and 6 have arity 0; every other type counts as 1.
    return (type!=4 && 
            type!=6 ? 1 : 0);
  }

  /** Get the node type id.
   * @return The node type id. */
  @Override
  public int getKind() {
    return type;
  }
}

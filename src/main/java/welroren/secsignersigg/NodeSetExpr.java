/*
 * Abstract expression that yields a node set. evaluate delegates to evaluateWithVars with a null
 * variable context, so subclasses receive null there when called this way.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public abstract class NodeSetExpr
    extends CompositeExpr {

  public abstract int getArity();

  public NodeSet evaluate(XPathContext ctx)
      throws ParseException {
    return evaluateWithVars(ctx, null);
  }

  public abstract NodeSet evaluateWithVars(XPathContext ctx,
                                           VariableContext varCtx)
      throws ParseException;

}

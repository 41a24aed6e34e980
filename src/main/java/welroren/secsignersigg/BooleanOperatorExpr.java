/*
 * Evaluates a left-nested chain of addition and subtraction over multiplicative operands,
 * converting each side to a number before applying the operator.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class BooleanOperatorExpr extends CompositeExpr
{
  private BooleanOperatorExpr left;
  private MultiplicativeExpr right;
  /**
   * True selects add, false selects subtract; not used when there is no left chain.
   */
  private boolean additive;

  public BooleanOperatorExpr
    (BooleanOperatorExpr left,
     MultiplicativeExpr right,
     boolean additive) {
    this.left = left;
    this.right = right;
    this.additive = additive;
    addChild(left);
    addChild(right);
  }

  public BooleanOperatorExpr(MultiplicativeExpr right) {
    this.right = right;
    addChild(this.right);
  }

  public int size() {
    int sz = right.size();
    if (null!=left)
      sz += left.size()+1;
    return sz;
  }

  public XPathValue evaluate(XPathContext context) throws ParseException {
    if (null==left)
      return right.evaluate(context);
    NumberValue leftval = left.evaluate(context).toNumber();
    NumberValue rightval = right.evaluate(context).toNumber();
    // For a - b - c the left chain yields a - b first, so subtraction groups left to right.
    return (additive ? leftval.add(rightval) : 
            leftval.subtract(rightval));
  }
}

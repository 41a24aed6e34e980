/*
 * Evaluates a left-nested chain of and operands, where each node holds an optional earlier chain
 * and one path operand.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/** The XPath <code>and</code> expression. */
public class AndExpr extends CompositeExpr
{
  private AndExpr left;
  private PathExpr right;

  public AndExpr(AndExpr left,PathExpr right) {
    this.left = left;
    this.right = right;
    addChild(left);
    addChild(right);
  }

  public AndExpr(PathExpr right) {
    this.right = right;
    addChild(this.right);
  }

  /**
   * Counts the operands plus one per operator; with paths of size 1, a and b and c gives 5.
   */
  public int size() {
    int sz = right.size();
    if (null!=left)
      sz += left.size()+1;
    return sz;
  }

  public XPathValue evaluate(XPathContext context) throws ParseException {
    if (null==left)
      return right.evaluate(context);
    // Both sides are evaluated before combining, so the right side runs even when the left is
    // false.
    boolean leftval = left.evaluate(context).toBoolean().getValue();
    boolean rightval = right.evaluate(context).toBoolean().getValue();
    boolean result = (leftval && rightval);
    return new BooleanValue(result);
  }
}

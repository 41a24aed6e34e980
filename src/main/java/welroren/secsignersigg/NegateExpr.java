/*
 * Unary minus node that either wraps a union expression directly or wraps another negation; each
 * negation level turns its operand into a number and subtracts it from zero.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class NegateExpr extends CompositeExpr {
	private NegateExpr operand;
	private UnionExpr union;
	
	public NegateExpr( NegateExpr operand) {
		this.operand = operand;
		addChild( operand);
	}
	
	public NegateExpr( UnionExpr unionExpr) {
		union = unionExpr;
		addChild( union);
	}
	
	public int getTokenCount() {
		// Each nested negation counts one token for its minus sign.
		return null == union ? 1 + operand.getTokenCount() : union.getTokenCount();
	}

	public XPathValue evaluate( XPathContext context) throws ParseException {
		if( null != union) return union.evaluate( context);
		else {
			NumberValue val = operand.evaluate( context).toNumber();
			return new NumberValue( 0L).subtract( val);
		}
	}
}

/*
 * Left-nested chain of or operands over AndExpr nodes; evaluation turns each side into a boolean
 * and combines them.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class OrExpr extends CompositeExpr {
	private OrExpr left;
	private AndExpr right;
	
	public OrExpr( OrExpr pLeft, AndExpr pRight) {
		left = pLeft;
		right = pRight;
		addChild( left);
		addChild( right);
	}

	public OrExpr( AndExpr pRight) {
		right = pRight;
		addChild( right);
	}

	public int getTokenCount() {
		int result = right.size();
		if( null != left) result += left.getTokenCount() + 1;
		return result;
	}

	public XPathValue evaluate( XPathContext context) throws ParseException {
		if( null == left) return right.evaluate( context);
		// Both sides are evaluated, left first, before they are combined; there is no
		// short-circuit, so an error raised by the right side surfaces even when the left is true.
		BooleanValue leftVal = left.evaluate( context).toBoolean();
		BooleanValue rightVal = right.evaluate( context).toBoolean();
		boolean result = leftVal.getValue() || rightVal.getValue();
		return new BooleanValue( result);
	}
}

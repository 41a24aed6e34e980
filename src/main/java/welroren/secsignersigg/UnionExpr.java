/*
 * Left-nested union chain over path expressions: when there is a left part, both sides are
 * evaluated in order, must be node sets, and are merged by NodeSet.union.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class UnionExpr extends CompositeExpr {
	private UnionExpr left;
	private PathExpr2 right;
	
	public UnionExpr( UnionExpr pLeft, PathExpr2 pRight) {
		left = pLeft;
		right = pRight;
		addChild( left);
		addChild( right);
	}
	
	public UnionExpr( PathExpr2 pRight) {
		right = pRight;
		addChild( right);
	}

	public int getTokenCount() {
		// Each union operator adds 1, so a chain of three paths counts their own tokens plus 2.
		int leftVal = null == left ? 0 : left.getTokenCount() + 1;
		return right.getTokenCount() + leftVal;
	}

	public XPathValue evaluate( XPathContext context) throws ParseException {
		if( null == left) return right.evaluate( context);
		NodeSet leftValue;
		XPathValue leftVal = left.evaluate( context);
		// A result that is not a node set on either side raises ParseException naming its Java
		// class; the right side is evaluated only after the left side passes this check.
		if( leftVal instanceof NodeSet) leftValue = ( NodeSet)leftVal;
		else throw new ParseException( "Union operator cannot work, because the type of the left operand is no node set, but " + leftVal.getClass().getName(), 0);
		XPathValue rightVal = right.evaluate( context);
		NodeSet rightValue;
		if( rightVal instanceof NodeSet) rightValue = ( NodeSet)rightVal;
		else throw new ParseException( "Union operator cannot work, because the type of the right operand is no node set, but " + rightVal.getClass().getName(), 0);
		return NodeSet.union( leftValue, rightValue);
	}
}

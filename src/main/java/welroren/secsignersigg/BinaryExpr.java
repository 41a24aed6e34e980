/*
 * Represents a left-nested chain of comparisons: each node holds an optional left chain, a right
 * operand and an operator code, and evaluation folds left to right by comparing the left chain's
 * result with the right operand's value.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class BinaryExpr extends CompositeExpr {
	private BinaryExpr left;
	private BooleanOperatorExpr right; 
	int operator;
	
	public BinaryExpr( BinaryExpr pLeft, BooleanOperatorExpr pRight, int operator) { 
		left = pLeft; 
		right = pRight; 
		this.operator = operator;
		addChild( left);
		addChild( right);
	}
	
	/**
	 * Constructor for case that the binary expression has only the right node. 
	 */
	public BinaryExpr( BooleanOperatorExpr pRight) {
		right = pRight;
		addChild( right);
	}
	
	public int getTokenCount() {
		int result = right.size();
		// The extra 1 counts the operator token that sits between the left chain and the right
		// operand.
		if( left != null) result += left.getTokenCount() + 1;
		return result;
	}

	public XPathValue evaluate( XPathContext context) throws ParseException {
		if( null == left) return right.evaluate( context);
		XPathValue leftValue = left.evaluate( context);
		XPathValue rightValue = right.evaluate( context);
		return leftValue.compare( rightValue, operator);
	}
}

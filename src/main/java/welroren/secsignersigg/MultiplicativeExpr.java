/*
 * Evaluates a left-nested chain of multiplicative operations. Each node holds either one
 * NegateExpr operand or a left chain, a right operand and an operator code. Both sides are
 * converted to numbers, left first, and the code picks multiply, divide or mod on NumberValue.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class MultiplicativeExpr extends CompositeExpr {

	private MultiplicativeExpr left;

	private NegateExpr right;

	private int operator;

	public MultiplicativeExpr(MultiplicativeExpr child, NegateExpr unaryExpr,
			int operator) {
		this.left = child;
		this.right = unaryExpr;
		this.operator = operator;
		addChild(left);
		addChild(right);
	}

	public MultiplicativeExpr(NegateExpr unaryExpr) {
		this.right = unaryExpr;
		addChild(this.right);
	}

	/**
	 * Counts one token per operator; a*b*c with single-token operands gives 1 + (1 + (1 + 1)) = 4
	 * for the left part plus the right part, here 5.
	 */
	public int size() {
		int size = right.getTokenCount();
		if (null != left)
			size += (1 + left.size());
		return size;
	}

	public XPathValue evaluate(XPathContext ctx) throws ParseException {
		// In the single-operand form the operand's own value is returned unconverted, so a string
		// stays a string.
		if (null == left)
			return right.evaluate(ctx);

		// calculate operands
		XPathValue left_ = left.evaluate(ctx);
		final NumberValue left__ = left_.toNumber();

		XPathValue right_ = right.evaluate(ctx);
		final NumberValue right__ = right_.toNumber();

		// do arithmetic with operands
		switch (operator) {
		case 11:
			return left__.multiply(right__);
		case 14:
			return left__.divide(right__);
		case 15:
			return left__.mod(right__);
		// Any other operator code is rejected with ParseException, after both operands have
		// already been evaluated.
		default:
			throw new ParseException("Illegal operator in MultiplicativeExpr "
					+ operator, 0);
		}
	}
}

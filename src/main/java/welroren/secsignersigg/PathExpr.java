/*
 * Combines a left path with a right binary expression. Without a left part it just returns the
 * right result. Otherwise both sides are evaluated against the same context, left first. The left
 * result's compare then receives the right result and axis code 9 when descending, or 10
 * otherwise.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class PathExpr extends CompositeExpr {

	private PathExpr left;

	private BinaryExpr right;

	boolean descending;

	public PathExpr(PathExpr left, BinaryExpr right, boolean descending) {
		this.left = left;
		this.right = right;
		this.descending = descending;
		addChild(left);
		addChild(right);
	}

	public PathExpr(BinaryExpr right) {
		this.right = right;
		addChild(this.right);
	}

	/**
	 * Adds one token for the separator between the left and the right part at each level.
	 */
	public int size() {
		int total = right.getTokenCount();
		if (null != left)
			total += (1 + left.size());
		return total;
	}

	public XPathValue evaluate(XPathContext ctx) throws ParseException {

		if (null == left)
			return right.evaluate(ctx);

		XPathValue left_result = left.evaluate(ctx);

		XPathValue right_result = right.evaluate(ctx);

		int axis = 10;
		if (descending)
			axis = 9;

		return left_result.compare(right_result, axis);
	}
}

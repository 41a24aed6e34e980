/*
 * Evaluates one filter step. A filter built from a primary expression just delegates to it. A
 * filter built from a left filter and a predicate first evaluates the left side, requires it to be
 * a NodeSet, and keeps each node whose predicate test passes. The constructor picks the mode, so
 * either expr is set or the left and predicate pair is, never both.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class FilterExpr extends CompositeExpr {

	private FilterExpr left;

	private PredicateExpr predicate;

	private PrimaryExpr expr;

	public FilterExpr(FilterExpr left, PredicateExpr predicate) {
		this.left = left;
		this.predicate = predicate;
		addChild(left);
		addChild(predicate);
	}

	public FilterExpr(PrimaryExpr expr) {
		this.expr = expr;
		addChild(expr);
	}

	/**
	 * Recurses down the left chain, adding each predicate's token count, and ends at the primary
	 * expression's count.
	 */
	public int size() {
		if (null == expr)
			return left.size() + predicate.getTokenCount();
		else
			return expr.getTokenCount();
	}

	public XPathValue evaluate(XPathContext ctx) throws ParseException {

		if (null != expr)
			return expr.evaluate(ctx);

		// evaluate left operand
		XPathValue val = left.evaluate(ctx);

		// check value type
		if (!(val instanceof NodeSet))
			throw new ParseException(
				"FilterExpr operator cannot work, because " + "the type of the left operand is no node set, but "
					+ val.getClass().getName(),
				0);

		// select matching nodes
		NodeSet s = (NodeSet) val;
		// Each node is tested with its position and the size of the original set.
		NodeSet result = new NodeSet();
		// Positions are 1-based, because pos is incremented before the first test; for a set of
		// three nodes the predicate sees positions 1, 2 and 3, each with size 3.
		int pos = 0;
		for (XmlNode n : s) {
			pos++;
			XPathContext ctx2 = new XPathContext(n, s.size(), pos, ctx.getRoot(), ctx.getNamespaceContext());
			if (predicate.test(ctx2))
				result.add(n);
		}
		return result;
	}
}

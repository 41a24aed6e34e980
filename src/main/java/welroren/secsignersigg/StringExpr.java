package welroren.secsignersigg;

public class StringExpr
		extends CompositeExpr {

	/**
	 * The text is that of the first child, which must be a TextExpr.
	 */
	public String getText() {
		return ((TextExpr) getChild(0)).getText();
	}
}

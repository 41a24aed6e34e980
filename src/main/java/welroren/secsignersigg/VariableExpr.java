/*
 * Variable reference node with no state; it always counts as one token.
 */
package welroren.secsignersigg;

public class VariableExpr extends CompositeExpr {
	public static int getTokenCount() {
		return 1;
	}
}

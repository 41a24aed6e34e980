/*
 * Reads the function name as the text of the first child, which must be a TextExpr or the cast
 * throws.
 */
package welroren.secsignersigg;

public class FunctionName extends CompositeExpr {
	public String getFunctionName() {
		return ((TextExpr)getChild(0)).getText();
	}
}

/*
 * Builds a numeric literal node from its digit parts: with a fraction part the value is a double,
 * otherwise a long parsed from the integer digits. Each part also becomes a TextExpr child for
 * rendering.
 */
package welroren.secsignersigg;

public class NumberExpr extends CompositeExpr {
	private NumberValue value;
	
	public NumberExpr( String pre, String post) {
		addChild( new TextExpr( pre));
		addChild( new TextExpr( "."));
		addChild( new TextExpr( post));
		String numStr = pre + "." + post;
		double d = Double.parseDouble( numStr);
		value = new NumberValue( d);
	}
	
	public NumberExpr( String pre) {
		addChild( new TextExpr( pre));
		long l = Long.parseLong( pre);
		value = new NumberValue( l);
	}
	
	public NumberValue getNumber() {
		return value;
	}

	public static int getTokenCount() {
		return 1;
	}
}

/*
 * Wraps a predicate expression and decides for one context node whether that node passes.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class PredicateExpr extends CompositeExpr {
	private OrExpr predicate; 
	public PredicateExpr( OrExpr pred) {
		predicate = pred;
	}
		
	public int getTokenCount() {
		return predicate.getTokenCount() + 2;
	}

	public boolean test( XPathContext context) throws ParseException {
		// A numeric result is compared through compareTo, so 2.0 selects position 2, while 2.5
		// selects no node.
		XPathValue val = predicate.evaluate( context);
		// a numeric predicate selects the node at that position
		if( val instanceof NumberValue) 
			return 0 == (( NumberValue)val).compareTo( new NumberValue( context.getPosition()));
		else return val.toBoolean().getValue();
	}
}

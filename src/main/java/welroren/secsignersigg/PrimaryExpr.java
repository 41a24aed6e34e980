/*
 * Primary expression node holding exactly one of a variable, literal, number literal,
 * parenthesized expression or function call, chosen by which constructor ran. Token counting and
 * evaluation check the fields in the same fixed order and dispatch to the one that is non-null.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class PrimaryExpr extends CompositeExpr {
	private VariableExpr variable;
	private LiteralExpr literal;
	private NumberExpr numberLiteral;
	private OrExpr parenthesized;
	private FunctionCall functionCall;
	
	public PrimaryExpr( VariableExpr variable) { 
		this.variable = variable; 
		addChild( variable);
	}

	public PrimaryExpr( LiteralExpr literal) { 
		this.literal = literal; 
		addChild( literal);
	}

	public PrimaryExpr( NumberExpr numberLiteral) { 
		this.numberLiteral = numberLiteral; 
		addChild( numberLiteral);
	}

	public PrimaryExpr( OrExpr parenthesizedExpr) { 
		parenthesized = parenthesizedExpr; 
		addChild( parenthesized);
	}

	public PrimaryExpr( FunctionCall functionCall) { 
		this.functionCall = functionCall; 
		addChild( functionCall);
	}

	public int getTokenCount() {
		if( null != variable) return VariableExpr.getTokenCount();
		if( null != literal) return LiteralExpr.getArity();
		if( null != numberLiteral) return NumberExpr.getTokenCount();
		// The parentheses add two tokens, so a parenthesized expression with three inner tokens
		// counts 5.
		if( null != parenthesized) return parenthesized.getTokenCount() + 2;
		return functionCall.size();
	}

	public XPathValue evaluate( XPathContext context) throws ParseException {
		// Variables can be parsed but not evaluated; evaluation throws for them.
		if( null != variable) throw new ParseException( "No support for variables.", 0);
		if( null != literal) return literal.getValue();
		if( null != numberLiteral) return numberLiteral.getNumber();
		if( null != parenthesized) return parenthesized.evaluate( context);
		return functionCall.evaluate( context);
	}
}

/*
 * Recognizes an operator at the start of a string and wraps it as a token with an integer code and
 * its text as a TextExpr child. parseOperator tries the candidates in a fixed order and returns
 * null when none matches.
 */
package welroren.secsignersigg;

public class OperatorToken extends CompositeExpr {
	private int operatorType;

	public OperatorToken( int opType, String text) {
		operatorType = opType;
		addChild( new TextExpr( text));
	}

	public static OperatorToken parseOperator( String rest, int index) {
		int opType;
		String text = null;
		// Two-character operators are tested before their one-character prefixes, so "//" is not
		// read as "/" and "<=" is not read as "<".
		if( rest.indexOf( "//", index) == 0) {
			text = "//";
			opType = 4;
		} else if( rest.indexOf( '/', index) == 0) {
			text = "/";
			opType = 5;
		} else if( rest.indexOf( '|', index) == 0) {
			text = "|";
			opType = 6;
		} else if( rest.indexOf( '+', index) == 0) {
			text = "+";
			opType = 7;
		} else if( rest.indexOf( '-', index) == 0) {
			text = "-";
			opType = 8;
		} else if( rest.indexOf( '=', index) == 0) {
			text = "=";
			opType = 9;
		} else if( rest.indexOf( "!=", index) == 0) {
			text = "!=";
			opType = 10;
		} else if( rest.indexOf( "<=", index) == 0) {
			text = "<=";
			opType = 2;
		} else if( rest.indexOf( '<', index) == 0) {
			text = "<";
			opType = 0;
		} else if( rest.indexOf( ">=", index) == 0) {
			text = ">=";
			opType = 3;
		} else if( rest.indexOf( '>', index) == 0) {
			text = ">";
			opType = 1;
		} else if( rest.indexOf( '*', index) == 0) {
			text = "*";
			opType = 11;
		} else if( rest.indexOf( "and", index) == 0) {
			text = "and";
			opType = 12;
		} else if( rest.indexOf( "or", index) == 0) {
			text = "or";
			opType = 13;
		} else if( rest.indexOf( "mod", index) == 0) {
			text = "mod";
			opType = 14;
		} else if( rest.indexOf( "div", index) == 0) {
			text = "div";
			opType = 15;
		} else return null;
		return new OperatorToken( opType, text);
	}

	public int getOperatorType() {
		return operatorType;
	}
}

/*
 * Turns an XPath expression string into an array of MarkupFragment tokens in one left-to-right
 * pass. tokenize dispatches on the current character and hands every token that starts with a
 * letter or '_' to readName. The list of tokens built so far is the only state the steps share:
 * isOperatorContext looks at its last entry to decide whether '*' or a name such as div is an
 * operator. Names are measured by scanNCName and scanQName, and string parts are wrapped by
 * stringExpr. Scanning errors in tokenize raise a ParseException whose offset is the character
 * index where scanning stopped.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits an XPath 1.0 expression into the tokens that {@link XPathParser} works on, following the
 * lexical rules of XPath 1.0 section 3.7: '*' and the names and, or, mod and div are operators
 * only after a token that is not '@', '::', '(', '[', ',' or an operator; a name before '(' is a
 * node type or function name, a name before '::' an axis name, any other name a name test.
 */
public final class XPathTokenizer {

	private XPathTokenizer() {
	}

	/**
	 * Returns the tokens in input order; an empty or all-whitespace string gives an empty array,
	 * and a null string fails at expr.length() with a NullPointerException.
	 */
	public static MarkupFragment[] tokenize(final String expr) throws ParseException {
		final List<MarkupFragment> tokens = new ArrayList<MarkupFragment>();
		final int n = expr.length();
		int i = 0;
		while (i < n) {
			final char c = expr.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (expr.startsWith("::", i)) {
				// Tested ahead of the single-character cases so the axis separator becomes one
				// token instead of two.
				tokens.add(new TextExpr("::"));
				i += 2;
			} else if (c == '(' || c == ')' || c == '[' || c == ']' || c == ',' || c == '@') {
				tokens.add(new TextExpr(String.valueOf(c)));
				i++;
			} else if (c == '"' || c == '\'') {
				// A literal runs to the next matching quote with no escape sequences, so "a'b" is
				// one literal; the token keeps both quote characters because the substring ends at
				// close + 1.
				final int close = expr.indexOf(c, i + 1);
				if (close < 0) {
					throw new ParseException("Unterminated literal in XPath expression " + expr, i);
				}
				tokens.add(new LiteralExpr(expr.substring(i, close + 1)));
				i = close + 1;
			} else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(expr.charAt(i + 1)))) {
				int j = i;
				while (j < n && Character.isDigit(expr.charAt(j))) {
					j++;
				}
				final String pre = expr.substring(i, j);
				if (j < n && expr.charAt(j) == '.') {
					int k = j + 1;
					while (k < n && Character.isDigit(expr.charAt(k))) {
						k++;
					}
					// A missing side becomes "0": '.5' gives pre "" and digits "5", so
					// NumberExpr("0", "5"); '3.' has no digits after the dot (k == j + 1), so
					// NumberExpr("3", "0").
					tokens.add(new NumberExpr(pre.isEmpty() ? "0" : pre, k > j + 1 ? expr.substring(j + 1, k) : "0"));
					i = k;
				} else {
					tokens.add(new NumberExpr(pre));
					i = j;
				}
			} else if (c == '.') {
				// '..' is tried first so the parent step is one token, not two '.' tokens.
				final String dots = expr.startsWith("..", i) ? ".." : ".";
				tokens.add(new TextExpr(dots));
				i += dots.length();
			} else if (c == '$') {
				// A variable name may carry one prefix, e.g. $p:x scans to the end of x; when
				// nothing name-like follows '$', end equals i + 1 and the error points at the '$'.
				final int end = scanQName(expr, i + 1);
				if (end == i + 1) {
					throw new ParseException("Missing variable name in XPath expression " + expr, i);
				}
				final VariableExpr variable = new VariableExpr();
				variable.addChild(new TextExpr(expr.substring(i + 1, end)));
				tokens.add(variable);
				i = end;
			} else if (c == '*') {
				// After a token that ends an operand, as in 2 * 3, '*' is multiplication; at the
				// start or after '@', '(' or an operator, as in @*, it is a wildcard NodeTest.
				if (isOperatorContext(tokens)) {
					tokens.add(new OperatorToken(11, "*"));
				} else {
					tokens.add(new NodeTest());
				}
				i++;
			} else if (isNameStart(c)) {
				i = readName(expr, i, tokens);
			} else {
				// Any other character must begin an operator; i then advances by getDepth(), the
				// same value readName compares with a name's length to accept a whole-word
				// operator.
				final OperatorToken operator = OperatorToken.parseOperator(expr.substring(i), 0);
				if (null == operator) {
					throw new ParseException("Unexpected character '" + c + "' in XPath expression " + expr, i);
				}
				tokens.add(operator);
				i += operator.getDepth();
			}
		}
		return tokens.toArray(new MarkupFragment[0]);
	}

	/** reads a name at i: operator name, node type, function name, axis name or name test */
	private static int readName(final String expr, final int i, final List<MarkupFragment> tokens)
			throws ParseException {
		// Returns the index just past the consumed name so tokenize resumes there; for 'p:*' that
		// is two characters past the prefix.
		final int n = expr.length();
		int end = scanNCName(expr, i);
		final String name = expr.substring(i, end);
		// A name becomes an operator only in operator context and only when the match covers the
		// whole name, so a longer name that merely begins with an operator word stays a name.
		if (isOperatorContext(tokens)) {
			final OperatorToken operator = OperatorToken.parseOperator(name, 0);
			if (null != operator && operator.getDepth() == name.length()) {
				tokens.add(operator);
				return end;
			}
		}
		// prefix:* and prefix:local
		String prefix = null;
		String local = name;
		// One ':' (not '::') after the name starts a prefix: 'p:*' becomes a prefixed wildcard
		// NodeTest, 'p:x' sets prefix p and local x, and a ':' followed by anything else is left
		// unconsumed.
		if (end + 1 < n && expr.charAt(end) == ':' && expr.charAt(end + 1) != ':') {
			if (expr.charAt(end + 1) == '*') {
				tokens.add(new NodeTest(stringExpr(name)));
				return end + 2;
			}
			if (isNameStart(expr.charAt(end + 1))) {
				final int localEnd = scanNCName(expr, end + 1);
				prefix = name;
				local = expr.substring(end + 1, localEnd);
				end = localEnd;
			}
		}
		// Whitespace is skipped only to look ahead; end is returned unchanged, so tokenize reads
		// and drops the same whitespace again.
		int next = end;
		while (next < n && Character.isWhitespace(expr.charAt(next))) {
			next++;
		}
		// Node types are checked before functions, so text() becomes a NodeTypeTest while p:text()
		// is treated as a function name.
		if (next < n && expr.charAt(next) == '(' && null == prefix
				&& (name.equals("comment") || name.equals("text") || name.equals("processing-instruction") || name.equals("node"))) {
			tokens.add(new NodeTypeTest(name));
		} else if (next < n && expr.charAt(next) == '(') {
			final FunctionName function = new FunctionName();
			function.addChild(new TextExpr(null == prefix ? local : prefix + ":" + local));
			tokens.add(function);
		} else if (null == prefix && expr.startsWith("::", next)) {
			// The '::' itself is not consumed here; tokenize emits it as the next token.
			tokens.add(new XPathAxis(name));
		} else if (null == prefix) {
			// Unprefixed and prefixed names both become a NodeTest around a QualifiedName built
			// from one or two string expressions.
			tokens.add(new NodeTest(new QualifiedName(stringExpr(local))));
		} else {
			tokens.add(new NodeTest(new QualifiedName(stringExpr(prefix), stringExpr(local))));
		}
		return end;
	}

	/** whether a '*' or operator name here is an operator (XPath 1.0, 3.7) */
	private static boolean isOperatorContext(final List<MarkupFragment> tokens) {
		// Nothing precedes the first token, so '*' there is a wildcard and div a name.
		if (tokens.isEmpty()) {
			return false;
		}
		final MarkupFragment last = tokens.get(tokens.size() - 1);
		// After an operator, as in 2 + *, the next '*' is an operand again.
		if (last instanceof OperatorToken) {
			return false;
		}
		// ')', ']', '.' and '..' end an operand, so an operator may follow them; '@', '::', '(',
		// '[' and ',' do not.
		if (last instanceof TextExpr) {
			final String text = ((TextExpr) last).getText();
			return !(text.equals("@") || text.equals("::") || text.equals("(") || text.equals("[") || text.equals(","));
		}
		// Any other token, such as a number, literal, variable or name test, counts as an ended
		// operand.
		return true;
	}

	private static StringExpr stringExpr(final String text) {
		final StringExpr expr = new StringExpr();
		expr.addChild(new TextExpr(text));
		return expr;
	}

	private static boolean isNameStart(final char c) {
		// Digits, '-' and '.' may continue a name but not start one.
		return Character.isLetter(c) || c == '_';
	}

	private static int scanNCName(final String expr, int i) {
		final int n = expr.length();
		while (i < n) {
			final char c = expr.charAt(i);
			// Stops at the first character outside letters, digits, '_', '-' and '.', so for
			// 'a-b:c' it returns the index of ':'; if the first character fails, i is returned
			// unchanged.
			if (!(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.')) {
				break;
			}
			i++;
		}
		return i;
	}

	private static int scanQName(final String expr, final int i) {
		int end = scanNCName(expr, i);
		// Takes a second part only when ':' is followed by a name start, so '$a:' ends before the
		// colon.
		if (end + 1 < expr.length() && expr.charAt(end) == ':' && isNameStart(expr.charAt(end + 1))) {
			end = scanNCName(expr, end + 1);
		}
		return end;
	}
}

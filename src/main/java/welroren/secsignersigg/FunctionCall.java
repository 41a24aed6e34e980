/*
 * Evaluates a named function call. evaluate switches on the function name, checks the argument
 * count and evaluates only the arguments that function needs, against the same context. It then
 * hands the results to a static helper or converts them directly. Helpers with an optional
 * node-set argument receive null when no argument was given and fall back to the context node.
 * Wrong counts, wrong argument types where they are checked, unimplemented names and unknown names
 * raise ParseException with offset 0.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.StringTokenizer;

public class FunctionCall extends CompositeExpr {

	private FunctionName name;

	private OrExpr args[];

	public FunctionCall(FunctionName name, OrExpr args[]) {
		this.name = name;
		this.args = args;
		addChild(name);
		for (OrExpr arg : args)
			addChild(arg);
	}

	public int size() {
		// Adds one token per comma between arguments on top of each argument's own tokens; two
		// arguments of one token each give 3 + 1 + 1 + 1 = 6.
		int total = 3;
		for (int i=0; i<args.length; i++) {
			total += args[i].getTokenCount();
			// one for each comma
			if (i>0) total++;
		}
		return total;
	}

	public XPathValue evaluate(XPathContext ctx) throws ParseException {
		String functionName = name.getFunctionName();
		int argCount = args.length;

		// Matching is exact and case-sensitive on the name string, so "Count" falls through to the
		// default branch.
		switch (functionName) {
		case "last":
			if (argCount != 0)
				throw new ParseException(
					"The last() function takes 0 arguments, not " + argCount, 0);
			return last(ctx);
		case "position":
			if (argCount != 0)
				throw new ParseException(
					"The position() function takes 0 arguments, not " + argCount, 0);
			return position(ctx);
		case "count":
			if (argCount != 1)
				throw new ParseException(
					"The count() function takes 1 argument, not " + argCount, 0);
			// count accepts a NodeSet result only; no conversion is tried for other value types.
			XPathValue xpathNodeSet = args[0].evaluate(ctx);
			if (!(xpathNodeSet instanceof NodeSet))
				throw new ParseException(
					"Cannot convert first argument of the count() function from "
						+ xpathNodeSet.getClass().getName() + " to a node set.",
					0);
			return count((NodeSet) xpathNodeSet);
		case "local-name":
			if (argCount > 1)
				throw new ParseException(
					"The local-name() function takes 0 or 1 argument, not " + argCount, 0);
			if (argCount > 0) {
				XPathValue nodeSet = args[0].evaluate(ctx);
				if (!(nodeSet instanceof NodeSet))
					throw new ParseException(
						"Cannot convert first argument of the local-name() function from "
							+ nodeSet.getClass().getName() + " to a node set.",
						0);
				return localName(ctx, (NodeSet) nodeSet);
			} else {
				return localName(ctx, null);
			}
		case "namespace-uri":
			if (argCount > 1)
				throw new ParseException(
					"The namespace-uri function() takes 0 or 1 argument, not " + argCount, 0);
			if (argCount > 0) {
				XPathValue nodeSet = args[0].evaluate(ctx);
				if (!(nodeSet instanceof NodeSet))
					throw new ParseException(
						"Cannot convert first argument of the namespace-uri() function from "
							+ nodeSet.getClass().getName() + " to a node set.",
						0);
				return namespaceUri(ctx, (NodeSet) nodeSet);
			} else {
				return namespaceUri(ctx, null);
			}
		case "name":
			if (argCount > 1)
				throw new ParseException(
					"The name() function takes 0 or 1 argument, not " + argCount, 0);
			if (argCount > 0) {
				XPathValue nodeSet = args[0].evaluate(ctx);
				if (!(nodeSet instanceof NodeSet))
					throw new ParseException(
						"Cannot convert first argument of the name() function from "
							+ nodeSet.getClass().getName() + " to a node set.",
						0);
				return name(ctx, (NodeSet) nodeSet);
			} else {
				return name(ctx, null);
			}
		case "string":
			if (argCount > 1)
				throw new ParseException(
					"The string() function takes 0 or 1 argument, not " + argCount, 0);
			// With an argument, any value type is converted through toStringValue. Without one,
			// the context node is wrapped in a one-node set so that the node-set conversion rules
			// apply.
			XPathValue stringObject;
			if (argCount > 0) {
				stringObject = args[0].evaluate(ctx);
				return stringObject.toStringValue();
			} else {
				NodeSet nodeSet = new NodeSet();
				nodeSet.add(ctx.getNode());
				return nodeSet.toStringValue();
			}
		case "boolean":
			if (argCount != 1)
				throw new ParseException(
					"The boolean() function takes 1 argument, not " + argCount, 0);
			XPathValue booleanObject = args[0].evaluate(ctx);
			return booleanObject.toBoolean();
		case "not":
			if (argCount != 1)
				throw new ParseException(
					"The not() function takes 1 argument, not " + argCount, 0);
			// The argument's boolean conversion is inverted, so an empty node set or an empty
			// string gives true.
			XPathValue val = args[0].evaluate(ctx);
			return new BooleanValue(!val.toBoolean().getValue());
		case "true":
			if (argCount != 0)
				throw new ParseException(
					"The true() function takes 0 arguments, not " + argCount, 0);
			return new BooleanValue(true);
		case "false":
			if (argCount != 0)
				throw new ParseException(
					"The false() function takes 0 arguments, not " + argCount, 0);
			return new BooleanValue(false);
		case "number":
			if (argCount > 1)
				throw new ParseException(
					"The number() function takes 0 or 1 argument, not " + argCount, 0);
			XPathValue numberObject;
			if (argCount > 0) {
				numberObject = args[0].evaluate(ctx);
				return numberObject.toNumber();
			} else {
				// Like string(), the zero-argument form converts a one-node set holding the
				// context node.
				NodeSet nodeSet = new NodeSet();
				nodeSet.add(ctx.getNode());
				return nodeSet.toNumber();
			}
		case "here":
			if (argCount != 0)
				throw new ParseException(
					"The here() function takes 0 arguments, not " + argCount, 0);
			return here(ctx);
		case "substring":
			if (args.length != 3)
				throw new ParseException(
					"The substring() function takes 3 arguments, not " + argCount, 0);
			return substring(ctx);
		case "starts-with":
			if (argCount != 2)
				throw new ParseException(
					"The starts-with() function takes 2 arguments, not " + argCount, 0);
			// Both arguments are evaluated left to right before the helper runs, so an error in
			// the second still follows any side effects of the first.
			return startsWith(args[0].evaluate(ctx), args[1].evaluate(ctx));
		case "contains":
			if (argCount != 2)
				throw new ParseException(
					"The contains() function takes 2 arguments, not " + argCount, 0);
			return contains(args[0].evaluate(ctx), args[1].evaluate(ctx));
		case "string-length":
			if (argCount != 1)
				throw new ParseException(
					"The string-length() function takes 1 arguments, not " + argCount, 0);
			// Length is the Java string length of the converted value, counted in UTF-16 units.
			return new NumberValue(args[0].evaluate(ctx).toStringValue().length());
		case "normalize-space":
			// With zero arguments value stays null, and normalizeSpace then throws ParseException,
			// so only the one-argument form returns a string.
			XPathValue value = null;
			if (argCount == 0)
				;
			else if (argCount == 1)
				value = args[0].evaluate(ctx);
			else
				throw new ParseException(
					"The normalize-space() function takes 0 or 1 argument, not " + argCount, 0);
			return normalizeSpace(value);
		// These names are known but raise a "not implemented" ParseException, which keeps their
		// message apart from the "Unresolved function" one in the default branch.
		case "id":
			throw new ParseException("id function not implemented", 0);
		case "concat":
			throw new ParseException("concat function not implemented", 0);
		case "substring-before":
			throw new ParseException("substring-before function not implemented", 0);
		case "substring-after":
			throw new ParseException("substring-after function not implemented", 0);
		case "translate":
			throw new ParseException("translate function not implemented", 0);
		case "lang":
			throw new ParseException("lang function not implemented", 0);
		case "sum":
			throw new ParseException("sum function not implemented", 0);
		case "floor":
			throw new ParseException("floor function not implemented", 0);
		case "ceiling":
			throw new ParseException("ceiling function not implemented", 0);
		case "round":
			throw new ParseException("round function not implemented", 0);
		default:
			throw new ParseException("Unresolved function " + functionName, 0);
		}
	}

	/**
	 * Returns the set size that the caller put into the context, such as the size FilterExpr
	 * passes for each tested node.
	 */
	private static NumberValue last(XPathContext ctx) {
		return new NumberValue(ctx.getSize());
	}

	private static NumberValue position(XPathContext ctx) {
		return new NumberValue(ctx.getPosition());
	}

	/**
	 * Null arguments or null converted strings give false instead of throwing. Otherwise
	 * String.contains is used, so an empty second argument gives true.
	 */
	private static BooleanValue contains(XPathValue arg1, XPathValue arg2) {
		if (arg1 == null || arg2 == null)
			return new BooleanValue(false);
		String s1 = arg1.toStringValue().toString();
		String s2 = arg2.toStringValue().toString();
		if (s1 == null || s2 == null)
			return new BooleanValue(false);
		return new BooleanValue(s1.contains(s2));
	}

	/**
	 * Same null handling as contains; "abc" starts-with "ab" is true, and an empty prefix is
	 * always true.
	 */
	private static BooleanValue startsWith(XPathValue arg1, XPathValue arg2) {
		if (arg1 == null || arg2 == null)
			return new BooleanValue(false);
		String s1 = arg1.toStringValue().toString();
		String s2 = arg2.toStringValue().toString();
		if (s1 == null || s2 == null)
			return new BooleanValue(false);
		return new BooleanValue(s1.startsWith(s2));
	}

	/**
	 * All three arguments are evaluated first. The start and end must already be NumberValue,
	 * since no conversion is attempted, and the first must be a NodeSet or null. The text comes
	 * from the first node's toString. The start is 1-based and the third value is used as an
	 * inclusive end position: for "hello" with 2 and 4, base.substring(1, 4) gives "ell".
	 */
	private final StringValue substring(XPathContext ctx) throws ParseException {
		XPathValue[] args1 = new XPathValue[args.length];
		for (int i =0; i<args.length; i++)
			args1[i] = args[i].evaluate(ctx);
		if (!(args1[1] instanceof NumberValue && args1[2] instanceof NumberValue)) {
			throw new ParseException(
				"Cannot convert arguments of the substring() function from " +
				args1[1].getClass().getName() + " or " + args1[2].getClass().getName() + " to an xpath-number.", 0);
		}
		if (args1[0] != null && !(args1[0] instanceof NodeSet))
			throw new ParseException(
				"Cannot convert first argument of the substring() function from "
					+ args1[0].getClass().getName() + " to a node set.", 0);
		NodeSet nodes = (NodeSet) args1[0];
		if (nodes == null || nodes.isEmpty())
			return new StringValue("");
		// Only the first node of the set supplies the text; later nodes are ignored.
		XmlNode firstNode = nodes.get(0);
		if (firstNode == null || !(firstNode instanceof XmlNode))
		 	return new StringValue("");
		String base = firstNode.toString();
		// The long values are cast to int, which drops any bits above 32.
		int idx1 = (int)((NumberValue)args1[1]).getLongValue();
		int idx2 = (int)((NumberValue)args1[2]).getLongValue();
		// A start of 0 or less, an end past the length, or a start after the end gives "". No clamping is done.
		if (idx1 <=0 || idx2 > base.length() || idx1 - 1 > idx2)
			return new StringValue("");
		return new StringValue(base.substring(idx1-1, idx2));
	}

	/**
	 * Unescapes XML entities, turns each run of space, tab, CR and LF into one space, trims both
	 * ends, then escapes <, > and & again. For " a  &lt;b " the result is "a &lt;b".
	 */
	private static StringValue normalizeSpace(XPathValue nn0)
			throws ParseException {
		// A null value, which is what a zero-argument call produces, is rejected here.
		if (null == nn0)
			throw new ParseException(
					"normalized-space() was called without parameter",
					0);
				String s1 = StringUtil.unescapeXmlEntities(nn0.toStringValue()
						.toString());
				StringBuilder s2 = new StringBuilder();
				// StringTokenizer yields no empty tokens, so leading, trailing and repeated
				// whitespace disappear, and a blank input yields "".
				StringTokenizer st = new StringTokenizer(s1, " \t\r\n");
				while (st.hasMoreTokens()) {
					String tok = st.nextToken();
					s2.append(tok);
					if (st.hasMoreTokens())
						s2.append(' ');
				}
				int l = s2.length();
				StringBuilder s3 = new StringBuilder(l);
				// Re-escapes the characters after whitespace is collapsed, so escapes produced
				// here are never split or merged with neighbouring spaces.
				for (int i = 0; i < l; i++) {
					char x = s2.charAt(i);
					switch (x) {
					case '<':
						s3.append("&lt;");
						break;
					case '>':
						s3.append("&gt;");
						break;
					case '&':
						s3.append("&amp;");
						break;
					case '\r':
						s3.append("&#xD;");
						break;
					default:
						s3.append(x);
					}
				}
		return new StringValue(s3.toString());
	}

	private static NumberValue count(NodeSet nn0) {
		return new NumberValue(nn0.size());
	}

	/**
	 * A null set means no argument was given and the context node is used; an empty set leaves
	 * node null. Any node that does not implement NamespaceResolver gives "".
	 */
	private static StringValue localName(XPathContext ctx, NodeSet nn0) {
		XmlNode node = null;
		if (null == nn0) {
			node = ctx.getNode();
		} else {
			if(!nn0.isEmpty()) {
				node = nn0.get(0);
			}
		}
		if (node != null && node instanceof NamespaceResolver) {
			return new StringValue(((NamespaceResolver)node).getLocalName());
		} else {
			return new StringValue("");
		}
	}

	/**
	 * Resolves the node's own prefix through lookupNamespaceUri on that node, and wraps whatever
	 * it returns.
	 */
	private static StringValue namespaceUri(XPathContext ctx, NodeSet nn0) {
		XmlNode node = null;
		if (null == nn0) {
			node = ctx.getNode();
		} else {
			if(!nn0.isEmpty()) {
				node = nn0.get(0);
			}
		}
		if (node != null && node instanceof NamespaceResolver) {
			String prefix = ((NamespaceResolver)node).getPrefix();
			return new StringValue(((NamespaceResolver)node).lookupNamespaceUri(prefix));
		} else {
			return new StringValue("");
		}
	}

	/**
	 * Joins prefix and local name with a colon when a prefix exists; prefix "ds" and local name
	 * "Signature" give "ds:Signature", and a null prefix gives just "Signature".
	 */
	private static StringValue name(XPathContext ctx, NodeSet nn0) {
		XmlNode node = null;
		if (null == nn0) {
			node = ctx.getNode();
		} else {
			if(!nn0.isEmpty()) {
				node = nn0.get(0);
			}
		}
		if (node != null && node instanceof NamespaceResolver) {
			String prefix = ((NamespaceResolver)node).getPrefix();
			String name = ((NamespaceResolver)node).getLocalName();
			if (null != prefix)
				name = prefix + ":" + name;
			return new StringValue(name);
		} else {
			return new StringValue("");
		}
	}


	/**
	 * Wraps the context's root node in a one-node set and fails with ParseException when the
	 * context has no root.
	 */
	private static NodeSet here(XPathContext ctx) throws ParseException {
		XmlNode node = ctx.getRoot();
		if (null == node)
			throw new ParseException("No node for here() function was set.", 0);
		NodeSet s = new NodeSet();
		s.add(node);
		return s;
	}
}

package welroren.secsignersigg;

import java.text.ParseException;
import java.util.LinkedList;

/**
 * <p>The {@code XPathParser} parses an XPath expression into Java objects. The main entry points
 * are the {@link #parseExpression(String) top level expression} and the framework of the {@link
 * #selectNode(XmlElement, String) node selection} {@link #parseAbsoluteLocationPath(String) by
 * absolute} or {@link #parseRelativeLocationPath(String) relative path}.
 * </p>
 * <p>The given XPath needs to be tokenized before it can be parsed by this recursive descent
 * parser. This is done by the {@link XPathTokenizer}.</p>
 */
@SuppressWarnings( { "squid:" } )
public class XPathParser {

  /*
  +----------------------------------------------------------------------------------------------+
  | Constructor                                                                                  |
  +----------------------------------------------------------------------------------------------+
  */

  /**
   * Constructs a new instance of {@code XPathParser}.
   */
  public XPathParser () {

    // Does nothing. All variables of a parse run are passed by method parameters and the
    // tokens aren't changed while parsing.
  }

  /*
  +----------------------------------------------------------------------------------------------+
  | Top-Level Methods                                                                            |
  +----------------------------------------------------------------------------------------------+
  */

  /**
   * <p>Parses the given expression. This is the main entry point for parsing an XPath expression
   * and trying to evaluate the {@link XPathValue} of the parsed expression. It delegates to the
   * next higher production rule, which is the {@link #parseOrExpr(MarkupFragment[],int,int)
   * OrExpr}.
   * </p>
   *
   * @param expr The expression to parse.
   * @return The returned OrExpr is the top-level element of the expression tree.
   * @throws ParseException if the expression isn't correct.
   */
  public static OrExpr parseExpression ( final String expr ) throws ParseException {

    // The cast holds because parse returns the result of parseOrExpr when path is false; a null
    // result from an empty or unmatched expression passes through the cast and reaches the caller
    // as null.
    return (OrExpr)parse( expr, false, false );
  }

  /**
   * Parses an XPath fragment and returns a respective expression object of class
   * {@link PathExpr2}.
   *
   * @param expr The XPath fragment as String.
   * @return A {@link PathExpr2} for the given XPath fragment.
   * @throws ParseException if the fragment cannot be parsed correctly.
   */
  public static PathExpr2 parsePath ( final String expr ) throws ParseException {

    // Unlike parse, this path does not unescape HTML entities before tokenizing, so entity
    // references reach the tokenizer as written.
    final MarkupFragment[] tokens = XPathTokenizer.tokenize( expr );
    final XPathParser parser = new XPathParser();
    // The whole token range is offered, but a match may cover only a prefix; trailing tokens that
    // don't continue the path are ignored without an error.
    return parser.parsePathExpr( tokens, 0, tokens.length );
  }

  /**
   * Parses the given absolute location path accordingly.
   *
   * @param expr The expression to parse.
   * @return The returned {@link RootedPathExpr} is the top-level element of the expression's
   * respective expression tree.
   * @throws ParseException If the expression cannot be parsed properly.
   */
  public static RootedPathExpr parseAbsoluteLocationPath ( final String expr )
   throws ParseException {

    // Passing both flags makes parse reject a relative location path with a ParseException instead
    // of returning a StepChain, so this cast only ever sees a RootedPathExpr or null.
    return (RootedPathExpr)parse( expr, true, true );
  }

  /**
   * Parses the given relative location path and returns a respective object of class {@link
   * StepChain}.
   *
   * @param expr The XPath location path to parse.
   * @return A {@link StepChain} for the parsed location path.
   * @throws ParseException If expression cannot be parsed properly.
   */
  public static StepChain parseRelativeLocationPath ( final String expr ) throws ParseException {

    // Only path is set, so an absolute path comes back as a RootedPathExpr too; this cast then
    // fails with a ClassCastException rather than a ParseException.
    return (StepChain)parse( expr, true, false );
  }

  /**
   * <p>Selects a node from an XML document. The document is represented by its root element or
   * any element from which the XPath is evaluated. Only the first element of the node set the
   * XPath selects is returned. If no element was selected, {@code null} is returned. The prefix
   * {@code dsig} is always mapped to the namespace {@code http://www.w3.org/2000/09/xmldsig#}.
   * </p>
   *
   * @param rootElement The document node of the document or any element as root node from which
   *                    the XPath is evaluated.
   * @param path        The XPath to select the node.
   * @return The found node or {@code null}.
   * @throws ParseException If the XPath cannot be parsed correctly or doesn't evaluate to a node
   *                        set.
   */
  public static XmlElement selectNode ( final XmlElement rootElement, final String path )
   throws ParseException {

    // Get, parse and evaluate the expression...

    final OrExpr expr = parseExpression( path );
    // A fresh namespace context per call, so the dsig mapping below is the only prefix known while
    // evaluating; any other prefix in the path has no binding here.
    final NamespaceContext nspStack = new NamespaceContext();

    // The prefix for the XML signature namespace is always mapped...

    nspStack.put( "dsig", "http://www.w3.org/2000/09/xmldsig#" );
    // The evaluation starts at rootElement, with position 1 and size 1 as for a single-node
    // context.
    final XPathContext cntxt =
     new XPathContext( rootElement, 1, 1, null, nspStack );
    final XPathValue val = expr.evaluate( cntxt );

    // ...and return the first element in the result node-set or null.

    if( !(val instanceof NodeSet) ) {
      // The offset 0 is a placeholder, since the evaluated value carries no position within the
      // path.
      throw new ParseException(
       "The XPath \"" + path + "\" did not evaluate to a node set but to type "
        + val.getClass().getName(), 0 );
    }

    // Node-set order decides which element wins; non-element nodes such as attributes or text are
    // skipped, so a path that selects only attributes yields null.
    for( final XmlNode n : (NodeSet)val ) {
      if( n instanceof XmlElement ) {
        return (XmlElement)n;
      }
    }
    return null;
  }

  /**
   * Parses the given expression. This is the main entry point for parsing an XPath expression and
   * trying to evaluate the XPathValue of the parsed expression. It delegates to the next higher
   * production rule OrExpr.
   *
   * @param expr           The expression to parse.
   * @param path           If it should be only a location path.
   * @param mustBeAbsolute If a location path which is not absolute is rejected.
   * @return The returned CompositeExpr is the top-level element of the expression tree. Only if the
   * parameter path was set to true, a RootedPathExpr or a StepChain object can be returned if the
   * parsed expression is an absolute or relative location path, else an OrExpr is returned.
   * @throws ParseException if the expression isn't correct.
   */
  @SuppressWarnings( { "squid:MethodCyclomaticComplexity" } )
  private static CompositeExpr parse (
   final String expr, final boolean path, final boolean mustBeAbsolute ) throws ParseException {

    // Handle XML entities and get the characters tokenized...

    final String unescaped = StringUtil.unescapeHtmlEntities( expr );
    // Tokenizing happens after unescaping, so an entity such as &lt; in the input is tokenized as
    // the operator it stands for.
    final MarkupFragment[] tokens = XPathTokenizer.tokenize( unescaped );
    final XPathParser parser = new XPathParser();

    // Now process the tokenized expression from the highest expression level down to the
    // terminals...

    if( path ) {
      // Both absolute and relative paths are tried here; mustBeAbsolute is checked only after a
      // match, so a relative path is fully parsed before it is rejected.
      final NodeSetExpr locPath = parser.parseLocationPath( tokens, 0, tokens.length );
      if( locPath instanceof RootedPathExpr ) {
        return locPath;
      }
      else if( mustBeAbsolute ) {
        // A null locPath is not a RootedPathExpr either, so with mustBeAbsolute an unparsable path
        // also ends up here as a ParseException.
        throw new ParseException(
         "The path \"" + unescaped + "\" is no absolute location path.",
         0 );
      }
      // Reached for relative paths with mustBeAbsolute false, and for null when nothing matched,
      // so callers must expect null.
      return locPath;
    }
    else {
      return parser.parseOrExpr( tokens, 0, tokens.length );
    }
  }

  /*
  +----------------------------------------------------------------------------------------------+
  | OrExpr or AndExpr                                                                            |
  +----------------------------------------------------------------------------------------------+
  */

  /**
   * Parses among other productions of the XPath grammar the following one:
   * <pre>
   * or-expr  ::= AndExpr ( 'or' AndExpr ) *
   * </pre>
   *
   * @param tokens all tokens of the XPath expression to parse
   * @param offset the offset within the tokens where to start parsing
   * @param end the offset within the tokens where to stop parsing
   * @return the expression object or {@code null} if there wasn't a match
   * @throws ParseException if the tokens could be matched but no valid expression was constructed
   */
  private final OrExpr parseOrExpr (
   final MarkupFragment[] tokens, final int offset, final int end ) throws ParseException {

    // Every level of this descent returns null on no match and throws only after its operator has
    // been consumed; the callers rely on that split to try alternatives.
    final AndExpr firstExpr = parseAndExpr( tokens, offset, end );
    if( null == firstExpr ) {
      return null;
    }
    OrExpr orExpr = new OrExpr( firstExpr );
    // Tokens are skipped by the count the subexpression reports, so size() and getTokenCount()
    // must equal exactly the tokens each node consumed, or the next operator is read at the wrong
    // index.
    for( int i = offset + firstExpr.size(); i < end; ) {
      boolean gotSomething = false;
      if( tokens[i] instanceof OperatorToken ) {
        final OperatorToken operator = (OperatorToken)tokens[i];
        // operator type 13: 'or'
        if( operator.getOperatorType() == 13 ) {
          gotSomething = true;
          final AndExpr nextExpr = parseAndExpr( tokens, i + 1, end );
          if( null == nextExpr ) {
            throw new ParseException(
             "Unexpected end of tokens after \"or\": " + tokensToString( tokens, i, end ), 0 );
          }
          // Chaining left to right builds a left-deep tree, e.g. a or b or c becomes (a or b) or
          // c.
          orExpr = new OrExpr( orExpr, nextExpr );
          // The extra 1 skips the 'or' token itself; e.g. with i at 3 and a 2-token operand, i
          // moves to 6.
          i += nextExpr.size() + 1;
        }
      }
      if( !gotSomething ) {
        // The first token that is not 'or' ends this level and is left to the caller, so unparsed
        // trailing tokens cause no error here.
        break;
      }
    }
    return orExpr;
  }

  /**
   * Parses among other productions of the XPath grammar the following one:
   * <pre>
   * AndExpr ::= EqualityExpr ( 'and' EqualityExpr ) *
   * </pre>
   *
   * @param tokens all tokens of the XPath expression to parse
   * @param offset the offset within the tokens where to start parsing
   * @param end the offset within the tokens where to stop parsing
   * @return the expression object or {@code null} if there wasn't a match
   * @throws ParseException if the tokens could be matched but no valid expression was constructed
   */
  private final AndExpr parseAndExpr(
   final MarkupFragment[] tokens, final int offset, final int end ) throws ParseException {

    // The expression is built from left to right. If no expression was found in the
    // token array, null is returned.

    final PathExpr firstExpr = parseEqualityExpr( tokens, offset, end );
    if( null == firstExpr ) {
      return null;
    }
    AndExpr andExpr = new AndExpr( firstExpr );
    // Unlike the other levels, this start index uses the new AndExpr's size rather than the
    // operand's, so AndExpr(firstExpr).size() must match the tokens of firstExpr.
    for( int i = offset + andExpr.size(); i < end; ) {
      boolean gotSomething = false;
      if( tokens[i] instanceof OperatorToken ) {
        final OperatorToken operator = (OperatorToken)tokens[i];
        // operator type 12: 'and'
        if( operator.getOperatorType() == 12 ) {
          gotSomething = true;
          final PathExpr nextExpr = parseEqualityExpr( tokens, i + 1, end );
          if( null == nextExpr ) {
            throw new ParseException(
             "Unexpected end of tokens after \"and\": " + tokensToString( tokens, i, end ), 0 );
          }
          andExpr = new AndExpr( andExpr, nextExpr );
          // The extra 1 skips the 'and' token.
          i += nextExpr.size() + 1;
        }
      }
      if( !gotSomething ) {
        break;
      }
    }
    return andExpr;
  }

  /*
  +----------------------------------------------------------------------------------------------+
  | EqualityExpr, BinaryExpr or BooleanOperatorExpr                                              |
  +----------------------------------------------------------------------------------------------+
  */

  /**
   * Parses among other productions of the XPath grammar the following one:
   * <pre>
   * EqualityExpr ::= RelationalExpr ( ('=' / '!=') RelationalExpr ) *
   * </pre>
   *
   * @param tokens all tokens of the XPath expression to parse
   * @param offset the offset within the tokens where to start parsing
   * @param end the offset within the tokens where to stop parsing
   * @return the expression object or {@code null} if there wasn't a match
   * @throws ParseException if the tokens could be matched but no valid expression was constructed
   */
  private final PathExpr parseEqualityExpr (
   final MarkupFragment[] tokens, final int offset, final int end ) throws ParseException {

    final BinaryExpr firstExpr = parseRelationalExpr( tokens, offset, end );
    if( null == firstExpr ) {
      return null;
    }
    PathExpr eqExpr = new PathExpr( firstExpr );
    // Only the operator types 9 and 10 are handled; the equals flag passed on keeps which of the
    // two was found.
    for( int i = offset + firstExpr.getTokenCount(); i < end; ) {
      boolean gotSomething = false;
      if( tokens[i] instanceof OperatorToken ) {
        final OperatorToken operator = (OperatorToken)tokens[i];
        final int opType = operator.getOperatorType();
        final boolean equals = opType == 9;
        final boolean notEqual = opType == 10;
        if( equals || notEqual ) {
          gotSomething = true;
          final BinaryExpr nextExpr = parseRelationalExpr( tokens, i + 1, end );
          if( null == nextExpr ) {
            throw new ParseException( "Unexpected end of tokens after operator type " + opType + ": "
             + tokensToString( tokens, i, end ), 0 );
          }
          // The flag is true for type 9 and false for type 10, so PathExpr tells the two apart by
          // this boolean alone.
          eqExpr = new PathExpr( eqExpr, nextExpr, equals );
          i += nextExpr.getTokenCount() + 1;
        }
      }
      if( !gotSomething ) {
        break;
      }
    }
    return eqExpr;
  }

  /**
   * Parses among other productions of the XPath grammar the following one:
   * <pre>
   * RelationalExpr ::= AdditiveExpr ( ('&lt;' / '&lt;=' / '&gt;' / '&gt;=') AdditiveExpr ) *
   * </pre>
   *
   * @param tokens all tokens of the XPath expression to parse
   * @param offset the offset within the tokens where to start parsing
   * @param end the offset within the tokens where to stop parsing
   * @return the expression object or {@code null} if there wasn't a match
   * @throws ParseException if the tokens could be matched but no valid expression was constructed
   */
  private final BinaryExpr parseRelationalExpr(
   final MarkupFragment[] tokens, final int offset, final int end ) throws ParseException {

    final BooleanOperatorExpr firstExpr = parseAdditiveExpr( tokens, offset, end );
    if( null == firstExpr ) {
      return null;
    }
    BinaryExpr relExpr = new BinaryExpr( firstExpr );
    for( int i = offset + firstExpr.size(); i < end; ) {
      boolean gotSomething = false;
      if( tokens[i] instanceof OperatorToken ) {
        final OperatorToken operator = (OperatorToken)tokens[i];
        final int opType = operator.getOperatorType();
        // operator types 0 to 3 are the relational operators
        if( opType == 0 || opType == 1 || opType == 2 || opType == 3 ) {
          gotSomething = true;
          final BooleanOperatorExpr nextExpr = parseAdditiveExpr( tokens, i + 1, end );
          if( null == nextExpr ) {
            throw new ParseException( "Unexpected end of tokens after operator type " + opType + ": "
             + tokensToString( tokens, i, end ), 0 );
          }
          relExpr = new BinaryExpr( relExpr, nextExpr, opType );
          i += nextExpr.size() + 1;
        }
      }
      if( !gotSomething ) {
        break;
      }
    }
    return relExpr;
  }

  /**
   * Parses among other productions of the XPath grammar the following one:
   * <pre>
   * AdditiveExpr ::= MultiplicativeExpr ( ('+' / '-') MultiplicativeExpr ) *
   * </pre>
   *
   * @param tokens all tokens of the XPath expression to parse
   * @param offset the offset within the tokens where to start parsing
   * @param end the offset within the tokens where to stop parsing
   * @return the expression object or {@code null} if there wasn't a match
   * @throws ParseException if the tokens could be matched but no valid expression was constructed
   */
  private final BooleanOperatorExpr parseAdditiveExpr(
   final MarkupFragment[] tokens, final int offset, final int end ) throws ParseException {

    final MultiplicativeExpr firstExpr = parseMultiplicativeExpr( tokens, offset, end );
    if( null == firstExpr ) {
      return null;
    }
    BooleanOperatorExpr addExpr = new BooleanOperatorExpr( firstExpr );
    for( int i = offset + firstExpr.size(); i < end; ) {
      boolean gotSomething = false;
      if( tokens[i] instanceof OperatorToken ) {
        final OperatorToken operator = (OperatorToken)tokens[i];
        final int opType = operator.getOperatorType();
        // Types 7 and 8 are the additive operators; the boolean keeps only whether it was type 7.
        final boolean plus = opType == 7;
        // Type 8 is also the unary minus checked in parseUnaryExpr, so a minus between two
        // operands is taken here as binary before the unary rule sees it.
        final boolean minus = opType == 8;
        if( plus || minus ) {
          gotSomething = true;
          final MultiplicativeExpr nextExpr = parseMultiplicativeExpr( tokens, i + 1, end );
          if( null == nextExpr ) {
            throw new ParseException( "Unexpected end of tokens after operator type " + opType + ": "
             + tokensToString( tokens, i, end ), 0 );
          }
          addExpr = new BooleanOperatorExpr( addExpr, nextExpr, plus );
          i += nextExpr.size() + 1;
        }
      }
      if( !gotSomething ) {
        break;
      }
    }
    return addExpr;
  }

  /*
  +----------------------------------------------------------------------------------------------+
  | MultiplicativeExpr or NegateExpr                                                             |
  +----------------------------------------------------------------------------------------------+
  */

  /**
   * Parses among other productions of the XPath grammar the following one:
   * <pre>
   * MultiplicativeExpr ::= UnaryExpr ( ('*' / 'div' / 'mod' ) UnaryExpr ) *
   * </pre>
   *
   * @param tokens all tokens of the XPath expression to parse
   * @param offset the offset within the tokens where to start parsing
   * @param end the offset within the tokens where to stop parsing
   * @return the expression object or {@code null} if there wasn't a match
   * @throws ParseException if the tokens could be matched but no valid expression was constructed
   */
  private final MultiplicativeExpr parseMultiplicativeExpr(
   final MarkupFragment[] tokens, final int offset, final int end ) throws ParseException {

    final NegateExpr firstExpr = parseUnaryExpr( tokens, offset, end );
    if( null == firstExpr ) {
      return null;
    }
    MultiplicativeExpr multExpr = new MultiplicativeExpr( firstExpr );
    for( int i = offset + firstExpr.getTokenCount(); i < end; ) {
      boolean gotSomething = false;
      if( tokens[i] instanceof OperatorToken ) {
        final OperatorToken operator = (OperatorToken)tokens[i];
        final int opType = operator.getOperatorType();
        // operator types 11, 15 and 14 are the multiplicative operators
        if( opType == 11 || opType == 15 || opType == 14 ) {
          gotSomething = true;
          final NegateExpr nextExpr = parseUnaryExpr( tokens, i + 1, end );
          if( null == nextExpr ) {
            throw new ParseException( "Unexpected end of tokens after operator type " + opType + ": "
             + tokensToString( tokens, i, end ), 0 );
          }
          multExpr = new MultiplicativeExpr( multExpr, nextExpr, opType );
          i += nextExpr.getTokenCount() + 1;
        }
      }
      if( !gotSomething ) {
        break;
      }
    }
    return multExpr;
  }

  /**
   * Parses among other productions of the XPath grammar the following one:
   * <pre>
   * UnaryExpr ::= UnionExpr | '-' UnaryExpr
   * </pre>
   *
   * @param tokens all tokens of the XPath expression to parse
   * @param offset the offset within the tokens where to start parsing
   * @param end the offset within the tokens where to stop parsing
   * @return the expression object or {@code null} if there wasn't a match
   * @throws ParseException if the tokens could be matched but no valid expression was constructed
   */
  private final NegateExpr parseUnaryExpr(
   final MarkupFragment[] tokens, final int offset, final int end ) throws ParseException {

    // operator type 8: '-'
    if( end - offset > 1 && tokens[offset] instanceof OperatorToken &&
     ((OperatorToken)tokens[offset]).getOperatorType() == 8 ) {
      // The guard end - offset > 1 makes sure at least one token follows the minus; if no operand
      // parses after it, the code falls back to parsing from the minus itself, which the union
      // parser then does not match.
      final NegateExpr subExpr = parseUnaryExpr( tokens, offset + 1, end );
      if( null != subExpr ) {
        return new NegateExpr( subExpr );
      }
    }
    // Every result is wrapped in NegateExpr, even without a minus, so callers always get the same
    // type.
    final UnionExpr union = parseUnionExpr( tokens, offset, end );
    if( null != union ) {
      return new NegateExpr( union );
    }
    return null;
  }


  /*
  +----------------------------------------------------------------------------------------------+
  | UnionExpr or PathExpr                                                                        |
  +----------------------------------------------------------------------------------------------+
  */

  /**
   * Parses among other productions of the XPath grammar the following one:
   * <pre>
   * UnionExpr ::= PathExpr ( '|' PathExpr ) *
   * </pre>
   *
   * @param tokens all tokens of the XPath expression to parse
   * @param offset the offset within the tokens where to start parsing
   * @param end the offset within the tokens where to stop parsing
   * @return the expression object or {@code null} if there wasn't a match
   * @throws ParseException if the tokens could be matched but no valid expression was constructed
   */
  private final UnionExpr parseUnionExpr(
   final MarkupFragment[] tokens, final int offset, final int end ) throws ParseException {

    final PathExpr2 firstExpr = parsePathExpr( tokens, offset, end );
    if( null == firstExpr ) {
      return null;
    }
    UnionExpr unionExpr = new UnionExpr( firstExpr );
    // Operand widths come from getTokenCount; a wrong count would misplace the next '|' check.
    for( int i = offset + firstExpr.getTokenCount(); i < end; ) {
      boolean gotSomething = false;
      if( tokens[i] instanceof OperatorToken ) {
        final OperatorToken operator = (OperatorToken)tokens[i];
        final int opType = operator.getOperatorType();
        // operator type 6: '|'
        if( opType == 6 ) {
          gotSomething = true;
          // A '|' with nothing parsable after it is a hard error rather than a partial match.
          final PathExpr2 nextExpr = parsePathExpr( tokens, i + 1, end );
          if( null == nextExpr ) {
            throw new ParseException( "Unexpected end of tokens after operator type " + opType + ": "
             + tokensToString( tokens, i, end ), 0 );
          }
          unionExpr = new UnionExpr( unionExpr, nextExpr );
          i += nextExpr.getTokenCount() + 1;
        }
      }
      if( !gotSomething ) {
        break;
      }
    }
    return unionExpr;
  }

  /**
   * Parses among other productions of the XPath grammar the following one:
   * <pre>
   * PathExpr ::= LocationPath | FilterExpr ( ( '/' | '//' ) RelativePath ) ?
   * </pre>
   *
   * @param tokens all tokens of the XPath expression to parse
   * @param offset the offset within the tokens where to start parsing
   * @param end the offset within the tokens where to stop parsing
   * @return the expression object or {@code null} if there wasn't a match
   * @throws ParseException if the tokens could be matched but no valid expression was constructed
   */
  @SuppressWarnings( { "squid:MethodCyclomaticComplexity" } )
  private final PathExpr2 parsePathExpr(
   final MarkupFragment[] tokens, final int offset, final int end ) throws ParseException {

    // A filter expression may be followed by a relative path. If there is no filter
    // expression, a location path is tried. If nothing matches, null is returned.

    final FilterExpr filter = parseFilterExpr( tokens, offset, end );
    if( null != filter ) {
      // index is the first token after the filter and its predicates.
      final int index = offset + filter.size();
      if( index < end && tokens[index] instanceof OperatorToken ) {
        final int opType = ((OperatorToken)tokens[index]).getOperatorType();
        final boolean singleSlash = opType == 5;
        final boolean doubleSlash = opType == 4;
        if( singleSlash || doubleSlash ) {
          // If the slash is not followed by a parsable step, relPath is null and the filter alone
          // is returned, leaving the slash unconsumed for the caller.
          final StepChain relPath = parseRelativePath( tokens, index + 1, end, doubleSlash );
          if( null != relPath ) {
            // singleSlash is passed, so a double slash is stored as false here while the step
            // chain already carries the double-slash axis.
            return new PathExpr2( filter, relPath, singleSlash );
          }
        }
      }
      return new PathExpr2( filter );
    }
    // Trying the filter first matters: a function call or literal would not parse as a location
    // path, while a bare name would not parse as a filter.
    final NodeSetExpr locPath = parseLocationPath( tokens, offset, end );
    if( null != locPath ) {
      return new PathExpr2( locPath );
    }
    return null;
  }


  /*
  +----------------------------------------------------------------------------------------------+
  | FilterExpr or RootedPathExpr                                                                 |
  +----------------------------------------------------------------------------------------------+
  */

  /**
   * Parses among other productions of the XPath grammar the following one:
   * <pre>
   * FilterExpr ::= PrimaryExpr | FilterExpr Predicate
   * </pre>
   *
   * @param tokens all tokens of the XPath expression to parse
   * @param offset the offset within the tokens where to start parsing
   * @param end the offset within the tokens where to stop parsing
   * @return the expression object or {@code null} if there wasn't a match
   * @throws ParseException if the tokens could be matched but no valid expression was constructed
   */
  private final FilterExpr parseFilterExpr(
   final MarkupFragment[] tokens, final int offset, final int end ) throws ParseException {

    // Predicates may follow any primary expression, e.g. (a|b)[1].
    final PrimaryExpr primExpr = parsePrimaryExpr( tokens, offset, end );
    if( null == primExpr ) {
      return null;
    }
    FilterExpr filterExpr = new FilterExpr( primExpr );
    // No end check here because parsePredicate itself returns null when fewer than three tokens
    // remain.
    for( int i = offset + primExpr.getTokenCount(); ; ) {
      final PredicateExpr nextExpr = parsePredicate( tokens, i, end );
      if( null == nextExpr ) {
        break;
      }
      i += nextExpr.getTokenCount();
      filterExpr = new FilterExpr( filterExpr, nextExpr );
    }
    return filterExpr;
  }

  /**
   * Parses a location path, which stands for an expression of any level by the following
   * productions:
   * <blockquote><ul>
   * <li><pre>LocationPath ::= AbsoluteLocationPath | RelativeLocationPath</pre></li>
   * <li><pre>PathExpr ::= LocationPath</pre></li>
   * <li><pre>UnionExpr ::= PathExpr</pre></li>
   * <li><pre>UnaryExpr ::= UnionExpr</pre></li>
   * <li><pre>MultiplicativeExpr ::= UnaryExpr</pre></li>
   * <li><pre>AdditiveExpr ::= MultiplicativeExpr</pre></li>
   * <li><pre>RelationalExpr ::= AdditiveExpr</pre></li>
   * <li><pre>EqualityExpr ::= RelationalExpr</pre></li>
   * <li><pre>AndExpr ::= EqualityExpr</pre></li>
   * <li><pre>OrExpr ::= AndExpr</pre></li>
   * </ul></blockquote>
   *
   * @param tokens all tokens of the XPath expression to parse
   * @param offset the offset within the tokens where to start parsing
   * @param end the offset within the tokens where to stop parsing
   * @return the expression object or {@code null} if there wasn't a match
   * @throws ParseException if the tokens could be matched but no valid expression was constructed
   */
  private final NodeSetExpr parseLocationPath(
   final MarkupFragment[] tokens, final int offset, final int end ) throws ParseException {

    // Absolute is tried first because a leading slash token would never start a relative step.
    final RootedPathExpr absPath = parseAbsolutePath( tokens, offset, end );
    if( null != absPath ) {
      return absPath;
    }
    return parseRelativePath( tokens, offset, end, false );
  }

  /**
   * Parses an absolute location path. The grammar is
   * <pre>
   * AbsoluteLocationPath ::= ( '/' | '//' ) RelativeLocationPath ?
   * </pre>
   *
   * @param tokens all tokens of the XPath expression to parse
   * @param offset the offset within the tokens where to start parsing
   * @param end the offset within the tokens where to stop parsing
   * @return the expression object or {@code null} if there wasn't a match
   * @throws ParseException if the tokens could be matched but no valid expression was constructed
   */
  private final RootedPathExpr parseAbsolutePath(
   final MarkupFragment[] tokens, final int offset, final int end ) throws ParseException {

    // An empty token range is no absolute path and gives null.
    if( offset < end && tokens[offset] instanceof OperatorToken ) {
      final int opType = ((OperatorToken)tokens[offset]).getOperatorType();
      final boolean singleSlash = opType == 5;
      final boolean doubleSlash = opType == 4;
      if( singleSlash || doubleSlash ) {
        // The double slash flag makes the first step use the axis chosen for '//', so '//a' is
        // stored differently from '/a'.
        final StepChain relPath = parseRelativePath( tokens, offset + 1, end, doubleSlash );

        // If we end up here, there was either a single or a double slash token at the start.
        // A following path is optional if only a single slash was found, but required if
        // there was a double slash.

        if( doubleSlash && relPath == null ) {
          // A lone '//' is no path; returning null lets the caller try other rules instead of
          // failing.
          return null;
        }
        // For a lone '/', relPath is null and the RootedPathExpr stands for the root node alone.
        return new RootedPathExpr( relPath, doubleSlash );
      }
    }
    return null;
  }

  /**
   * Parses among other productions of the XPath grammar the following one:
   * <pre>
   * RelativeLocationPath ::= Step / RelativeLocationPath ( '/' / '//' ) Step
   * </pre>
   *
   * @param tokens all tokens of the XPath expression to parse
   * @param offset the offset within the tokens where to start parsing
   * @param end the offset within the tokens where to stop parsing
   * @param doubleSlash if the first step follows a double slash
   * @return the expression object or {@code null} if there wasn't a match
   * @throws ParseException if the tokens could be matched but no valid expression was constructed
   */
  private final StepChain parseRelativePath(
   final MarkupFragment[] tokens, final int offset, final int end, final boolean doubleSlash )
   throws ParseException {

    final Step firstStep = parseStep( tokens, offset, end, doubleSlash );
    if( null == firstStep ) {
      return null;
    }

    StepChain stepChain = new StepChain( firstStep );
    // Each following step carries its own slash flag, so 'a//b' gives b the '//' axis while a
    // keeps the one passed in.
    for( int i = offset + firstStep.getTokenCount(); i < end; ) {
      boolean gotSomething = false;
      if( tokens[i] instanceof OperatorToken ) {
        final OperatorToken operator = (OperatorToken)tokens[i];
        final int opType = operator.getOperatorType();
        final boolean singleSlash = opType == 5;
        final boolean doubleSlashFollow = opType == 4;
        if( singleSlash || doubleSlashFollow ) {
          gotSomething = true;
          // Once a slash is consumed, a missing step is an error, so a trailing slash as in 'a/'
          // is rejected.
          final Step nextStep = parseStep( tokens, i + 1, end, doubleSlashFollow );
          if( null == nextStep ) {
            throw new ParseException( "Unexpected end of tokens after operator type " + opType + ": "
             + tokensToString( tokens, i, end ), 0 );
          }
          stepChain = new StepChain( stepChain, nextStep );
          // The extra 1 skips the slash token.
          i += nextStep.getTokenCount() + 1;
        }
      }
      if( !gotSomething ) {
        break;
      }
    }

    return stepChain;
  }

  /**
   * Parses an step among other productions of the XPath grammar the following one:
   * <pre>
   * Step ::= AxisSpecifier NodeTest Predicate * / AbbreviatedStep
   * </pre>
   *
   * @param tokens all tokens of the XPath expression to parse
   * @param offset the offset within the tokens where to start parsing
   * @param end the offset within the tokens where to stop parsing
   * @param doubleSlash if the step follows a double slash
   * @return the expression object or {@code null} if there wasn't a match
   * @throws ParseException if the tokens could be matched but no valid expression was constructed
   */
  private final Step parseStep(
   final MarkupFragment[] tokens, final int offset, final int end, final boolean doubleSlash )
   throws ParseException {

    // The abbreviated steps '.' and '..' are recognised as the first remaining token, so '../a'
    // takes this branch too.
    if( end - offset >= 1 && tokens[offset] instanceof TextExpr ) {
      final TextExpr tagAndAtr = (TextExpr)tokens[offset];
      final String text = tagAndAtr.getText();
      if( text.equals( "." ) || text.equals( ".." ) ) {
        return new AbbreviatedStep( tagAndAtr );
      }
    }

    // The axis parser sees one token less, so that at least one token is left for the node test.
    final NodeTestExpr axisSpecifier = parseAxisSpecifier( tokens, offset, end - 1, doubleSlash );
    if( null == axisSpecifier ) {
      return null;
    }
    // getArity is taken as the number of tokens the axis specifier used; for an implicit axis it
    // must be 0, or the node test would be looked for too far on.
    final int nodeTestOffset = offset + axisSpecifier.getArity();
    final StepExpr nodeTest = parseNodeTest( tokens, nodeTestOffset, end );
    if( null == nodeTest ) {
      return null;
    }

    // Now analyze the predicates (which themselves are optional)...

    int priority = nodeTestOffset + nodeTest.priority();
    final LinkedList<PredicateExpr> predicates = new LinkedList<PredicateExpr>();
    for( ; ; ) {
      final PredicateExpr nextExpr = parsePredicate( tokens, priority, end );
      if( null == nextExpr ) {
        break;
      }
      priority += nextExpr.getTokenCount();
      predicates.add( nextExpr );
    }
    // Predicates keep their source order, which matters because positional predicates apply one
    // after the other.
    return new Step(
     axisSpecifier, nodeTest, predicates.toArray( new PredicateExpr[ 0 ] ) );
  }

  /**
   * Parses an axis specifier among other productions the following one:
   * <pre>
   * AxisSpecifier ::= AxisName '::' / '@' ?
   * </pre>
   *
   * @param tokens all tokens of the XPath expression to parse
   * @param offset the offset within the tokens where to start parsing
   * @param end the offset within the tokens where to stop parsing
   * @param doubleSlash if the step follows a double slash
   * @return the expression object or {@code null} if there wasn't a match
   */
  private static NodeTestExpr parseAxisSpecifier(
   final MarkupFragment[] tokens, final int offset, final int end, final boolean doubleSlash ) {

    final int len = end - offset;

    // Check if we have an '@' which leads to use the attribute axis (type 3)...

    if( len > 0 && tokens[offset] instanceof TextExpr ) {
      final String axis = ((TextExpr)tokens[offset]).getText();
      if( axis.equals( "@" ) ) {
        // The '@' counts as one token, so NodeTypeExpr must report arity 1 here but 0 for the
        // implicit types below.
        return new NodeTypeExpr( 3 );
      }
      else {
        return null;
      }
    }

    // Now try to get the axis by an axis specifier in the form <Axis>'::' with <Axis>
    // as the XPath token for the axis...

    if( len > 1 && tokens[offset] instanceof XPathAxis &&
     tokens[offset + 1] instanceof TextExpr && ((TextExpr)tokens[offset + 1]).getText().equals( "::" ) ) {
      // Axis plus '::' are two tokens, so the arity reported here must be 2.
      return new NodeTestExpr( (XPathAxis)tokens[offset] );
    }

    // Without an explicit axis, a double slash leads to type 6 and a single slash to
    // the default type 4...

    if( doubleSlash ) {
      // No token is consumed for these two implicit axes; only the slash flag decides between
      // them.
      return new NodeTypeExpr( 6 );
    }
    else {
      return new NodeTypeExpr( 4 );
    }
  }

  /**
   * Parses among other productions of the XPath grammar the following two productions:
   * <pre>
   * NodeTest ::= NodeType '(' ')' ?
   * NodeTest ::= '(' Literal ')' ?
   * </pre>
   *
   * @param tokens all tokens of the XPath expression to parse
   * @param offset the offset within the tokens where to start parsing
   * @param end the offset within the tokens where to stop parsing
   * @return the expression object or {@code null} if there wasn't a match
   * @throws ParseException if the tokens could be matched but no valid expression was constructed
   */
  private static StepExpr parseNodeTest(
   final MarkupFragment[] tokens, final int offset, final int end ) throws ParseException {

    final int len = end - offset;
    // Zero remaining tokens means no node test; the caller then returns null for the step.
    if( len < 1 ) {
      return null;
    }
    if( tokens[offset] instanceof NodeTest ) {
      return new StepExpr( (NodeTest)tokens[offset] );
    }
    // A node type test needs at least the type and '('; further indices are not checked against
    // end, so a short range can run past the tokens.
    if( len > 1 && (tokens[offset] instanceof NodeTypeTest) ) {
      final NodeTypeTest nodeType = (NodeTypeTest)tokens[offset];
      if( !(tokens[offset + 1] instanceof TextExpr) ) {
        return null;
      }
      final TextExpr nextToken = (TextExpr)tokens[offset + 1];
      if( !nextToken.getText().equals( "(" ) ) {
        return null;
      }
      int i = offset + 2;
      LiteralExpr onlyProperties = null;
      // node type 6: processing-instruction, which requires a literal
      if( nodeType.getNodeType() == 6 ) {
        if( !(tokens[i] instanceof LiteralExpr) ) {
          // A processing-instruction test without a literal is a hard error rather than a
          // non-match.
          throw new ParseException( "Missing Literal in NodeTest with processing-instruction "
           + tokensToString( tokens, i, end ), 0 );
        }
        onlyProperties = (LiteralExpr)tokens[i];
        i += 1;
      }
      if( !(tokens[i] instanceof TextExpr) ) {
        return null;
      }
      if( !((TextExpr)tokens[i]).getText().equals( ")" ) ) {
        return null;
      }
      // onlyProperties stays null for node types other than 6.
      return new StepExpr( nodeType, onlyProperties );
    }
    return null;
  }

  /**
   * Parses a predicate, i.e. an expression surrounded by square brackets, among other productions
   * of the XPath grammar the following one:
   * <pre>
   * Predicate ::= '[' PredicateExpr ']'
   * </pre>
   *
   * @param tokens all tokens of the XPath expression to parse
   * @param offset the offset within the tokens where to start parsing
   * @param end the offset within the tokens where to stop parsing
   * @return the expression object or {@code null} if there wasn't a match
   * @throws ParseException if the tokens could be matched but no valid expression was constructed
   */
  private final PredicateExpr parsePredicate(
   final MarkupFragment[] tokens, final int offset, final int end ) throws ParseException {

    // Three tokens is the smallest predicate, '[', one expression token and ']'.
    if( end - offset < 3 ) {
      return null;
    }
    if( (!(tokens[offset] instanceof TextExpr)) || (!((TextExpr)tokens[offset]).getText()
     .equals( "[" )) ) {
      return null;
    }

    // Now we have to find the end of the predicate expression within the tokens.
    // This is not done simply by searching for the first ending bracket, but to treat
    // brackets nested in the expression accordingly...

    int openCount = 1;
    for( int i = offset + 1; i < end; i += 1 ) {
      if( tokens[i] instanceof TextExpr ) {
        final String text = ((TextExpr)tokens[i]).getText();
        if( text.equals( "[" ) ) {
          openCount += 1;
        }
        else if( text.equals( "]" ) ) {

          // If we have found the closing square bracket, parse the enclosed expression
          // and wrap it in a PredicateExpr instance...

          openCount -= 1;
          if( openCount < 1 ) {
            // The enclosed range excludes both brackets, so the PredicateExpr's token count must
            // include them for the callers that add it.
            final OrExpr predExpr = parseOrExpr( tokens, offset + 1, i );
            if( null == predExpr ) {
              // An empty or unparsable predicate body such as '[]' is a hard error once the
              // brackets match.
              throw new ParseException( "Syntax error in predicate expression " +
               tokensToString( tokens, offset + 1, i ), 0 );
            }
            return new PredicateExpr( predExpr );
          }
        }
      }
    }
    // An unclosed '[' yields null, not an error, so the caller treats the bracket as not part of
    // this expression.
    return null;
  }

  /*
  +----------------------------------------------------------------------------------------------+
  | PrimaryExpr                                                                                  |
  +----------------------------------------------------------------------------------------------+
  */

  /**
   * Parses among other productions of the XPath grammar the following three productions:
   * <pre>
   * PrimaryExpr ::= VariableReference
   * PrimaryExpr ::= '(' Expr ')'
   * PrimaryExpr ::= Literal
   * </pre>
   *
   * @param tokens all tokens of the XPath expression to parse
   * @param offset the offset within the tokens where to start parsing
   * @param end the offset within the tokens where to stop parsing
   * @return the expression object or {@code null} if there wasn't a match
   * @throws ParseException if the tokens could be matched but no valid expression was constructed
   */
  private final PrimaryExpr parsePrimaryExpr(
   final MarkupFragment[] tokens, final int offset, final int end ) throws ParseException {

    // This is the shortest possibility to detect an expression of the primary class.
    // For the variable reference, literal or number, the method simply returns if one
    // of these explicit token types was found...

    if( end - offset > 0 ) {
      if( tokens[offset] instanceof VariableExpr ) {
        return new PrimaryExpr( (VariableExpr)tokens[offset] );
      }
      else if( tokens[offset] instanceof LiteralExpr ) {
        return new PrimaryExpr( (LiteralExpr)tokens[offset] );
      }
      else if( tokens[offset] instanceof NumberExpr ) {
        return new PrimaryExpr( (NumberExpr)tokens[offset] );
      }
    }

    // If the method didn't return yet, then check for an expression in round brackets
    // or a function call...

    final int len = end - offset;
    // Bracketed expressions and function calls need at least three tokens, e.g. '(' x ')' or f '('
    // ')'.
    if( len < 3 ) {
      return null;
    }
    if( (tokens[offset] instanceof TextExpr) &&
     (((TextExpr)tokens[offset]).getText().equals( "(" )) ) {

      // Nested round brackets are counted so that '((a))' closes at the last ')'.
      int openCount = 1;
      for( int i = offset + 1; i < end; i += 1 ) {
        if( tokens[i] instanceof TextExpr ) {
          final String text = ((TextExpr)tokens[i]).getText();
          if( text.equals( "(" ) ) {
            openCount += 1;
          }
          else if( text.equals( ")" ) ) {

            // If we have found the closing round bracket, parse the enclosed expression
            // and wrap it in a PrimaryExpr instance...

            openCount -= 1;
            if( openCount < 1 ) {
              // Only the first closing match is used; tokens after it are left for the enclosing
              // rules.
              final OrExpr inner = parseOrExpr( tokens, offset + 1, i );
              if( null == inner ) {
                throw new ParseException( "Syntax error in expression in brackets " +
                 tokensToString( tokens, offset + 1, i ), 0 );
              }
              return new PrimaryExpr( inner );
            }
          }
        }
      }
    }

    // A function call needs to start with a FunctionName token...

    final FunctionCall functionCall = parseFunctionCall( tokens, offset, end );
    if( null != functionCall ) {
      return new PrimaryExpr( functionCall );
    }
    return null;
  }

  // Parses a function name followed by a bracketed, comma-separated list of argument expressions;
  // null means no function call starts at offset, and an unclosed call throws.
  private final FunctionCall parseFunctionCall(
   final MarkupFragment[] tokens, final int offset, final int end ) throws ParseException {

    // Three tokens is the minimum, name, '(' and ')'.
    if( end - offset < 3 ) {
      return null;
    }
    if( !(tokens[offset] instanceof FunctionName) ) {
      return null;
    }
    final FunctionName functionName = (FunctionName)tokens[offset];

    // There is nesting possible for function calls by parameters being expressions.
    // To find the correct end of the function call, therefore, treat the nested
    // brackets...

    if( !(tokens[offset + 1] instanceof TextExpr) ) {
      return null;
    }
    if( !((TextExpr)tokens[offset + 1]).getText().equals( "(" ) ) {
      return null;
    }
    int openCount = 1;
    // Commas are not counted as brackets, so they split arguments only in the loop below.
    for( int i = offset + 2; i < end; i += 1 ) {
      if( tokens[i] instanceof TextExpr ) {
        final String text = ((TextExpr)tokens[i]).getText();
        if( text.equals( "(" ) ) {
          openCount += 1;
        }
        else if( text.equals( ")" ) ) {

          // If we have found the closing round bracket, parse the parameters of the
          // function as expressions and put them into a FunctionCall instance...

          openCount -= 1;
          if( openCount < 1 ) {
            final LinkedList<OrExpr> paramExpressions = new LinkedList<OrExpr>();
            boolean lastExprFound = false;
            // Arguments and commas must alternate; this loop starts expecting an argument, so an
            // empty list f() gives zero arguments.
            for( int j = offset + 2; j < i; ) {
              if( lastExprFound ) {
                boolean expected = false;
                if( (tokens[j] instanceof TextExpr) &&
                 ((TextExpr)tokens[j]).getText().equals( "," ) ) {
                  expected = true;
                }
                if( !expected ) {
                  // Raised when a parsed argument is followed by anything but a comma, e.g. f(a
                  // b).
                  throw new ParseException( "Missing comma in " + j +
                   ".th function parameter token in " +
                   tokensToString( tokens, offset + 2, i ), 0 );
                }
                lastExprFound = false;
                j += 1;
                continue;
              }
              // Each argument is parsed only up to the closing bracket i; a leading or doubled
              // comma, as in f(,a), gives null here and the error below.
              final OrExpr paramExpr = parseOrExpr( tokens, j, i );
              if( null == paramExpr ) {
                throw new ParseException( "Syntax error at or after " + j +
                 ".th function token parameter in " +
                 tokensToString( tokens, offset + 2, i ), 0 );
              }
              lastExprFound = true;
              // The argument's token count moves j to the expected comma; a trailing comma as in
              // f(a,) ends the loop and is accepted.
              j += paramExpr.getTokenCount();
              paramExpressions.add( paramExpr );
            }
            return new FunctionCall(
             functionName, paramExpressions.toArray( new OrExpr[ 0 ] ) );
          }
        }
      }
    }
    // Reached only when a name and '(' were found but no matching ')', so this is an error rather
    // than a non-match.
    throw new ParseException( "Missing closing ) in function call "
     + tokensToString( tokens, offset, end ), 0 );
  }

  // Lists the tokens from i up to end, one per line, for error messages; an empty range gives an
  // empty string.
  @SuppressWarnings( { "squid:S1643", "squid:S1659" } )
  private static String tokensToString( final MarkupFragment[] tokens, int i, int end ) {

    final StringBuilder str = new StringBuilder();
    for(; i < end; i += 1 ) {
      str.append( tokens[i].toString() ).append( "\n" );
    }
    return str.toString();
  }
}

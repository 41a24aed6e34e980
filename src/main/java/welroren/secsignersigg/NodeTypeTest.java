/*
 * Parses a node-type name into a numeric code at construction and later tests XML nodes against
 * that code; a static helper tests nodes against principal node type codes 1 to 3.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class NodeTypeTest extends CompositeExpr {
	// node type codes: 4 comment, 5 text, 6 processing-instruction, 7 node
	private int nodeType;

	public NodeTypeTest( String type) throws ParseException {
		switch( type) {
		case "comment" : nodeType = 4; break;
		case "text" : nodeType = 5; break;
		case "processing-instruction" : nodeType = 6; break;
		case "node" : nodeType = 7; break;
		// Any other name fails parsing here, so matches only ever sees codes 4 to 7 from this
		// constructor.
		default : throw new ParseException( "Unknown node type " + type, 0); 
		}
		addChild( new TextExpr( type));
	}

	public int getNodeType() {
		return nodeType;
	}

	public boolean matches( XmlNode context) throws ParseException {
		switch( nodeType) {
		case 4 : throw new ParseException( "Node type \"comment\" not supported.", 0);
		// Only text nodes match code 5; the comment and processing-instruction tests raise
		// ParseException at evaluation, not at parse time.
		case 5 : return context instanceof XmlText;
		case 6 : throw new ParseException( "Node type \"processing-instruction\" not supported.", 0);
		case 7 : return true;
		default : throw new ParseException( "Illegal node type: " + nodeType, 0);
		}
	}
	
	public static boolean matchesPrincipal( XmlNode context, int nodeType) throws ParseException {
		switch( nodeType) {
		case 1 : return context instanceof PrefixedName;
		case 2 : throw new ParseException( "Principal node type name-space not supported.", 0);
		case 3 : return context instanceof XmlElement;
		default : throw new ParseException( "Illegal principal node type: " + nodeType, 0);
		}
	}

	public static int getPrincipalNodeType() {
		return 1;
	}
}

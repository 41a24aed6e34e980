/*
 * Base node of a parse tree that keeps its child fragments in insertion order. Depth is summed
 * over the children. render prints the class name, then each child three spaces deeper, with every
 * line ended by CRLF.
 */
package welroren.secsignersigg;

import java.util.LinkedList;

public class CompositeExpr extends MarkupFragment {

	private LinkedList<MarkupFragment> children = new LinkedList<MarkupFragment>();

	public CompositeExpr() {
	}
	
	public void addChild( MarkupFragment child) {
		children.add( child);
	}
	
	@Override
	public int getDepth() {
		int result = 0;
		// A node with no children has depth 0; TextExpr children add their text length.
		for( MarkupFragment child: children) result += child.getDepth();
		return result;
	}
	
	protected MarkupFragment getChild( int idx) {
		if( idx == 0) return children.getFirst();
		else return children.get( idx);
	}
	
	@Override
	public String render( String pIndent, boolean line) {
		StringBuilder buff = new StringBuilder();
		if( line) buff.append( pIndent);
		String indent = pIndent + "   ";
		@SuppressWarnings("rawtypes")
		Class cls = getClass();
		String className = cls.getName();
		buff.append( className).append( "\r\n");
		for( MarkupFragment child: children) 
			buff.append( child.render( indent, true)).append( "\r\n");
		return buff.toString();
	}
}

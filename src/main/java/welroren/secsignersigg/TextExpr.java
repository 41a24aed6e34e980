/*
 * Leaf fragment holding raw source text; its depth is the text length, and rendering prints the
 * text, indented only when line is true.
 */
package welroren.secsignersigg;

public class TextExpr extends MarkupFragment {
	private String text;
	public TextExpr( String text) { 
		this.text = text; 
	}
	
	@Override
	public int getDepth() {
		return text.length();
	}

	public String getText() { return text; }
	
	@Override
	public String render( String indent, boolean line) {
		StringBuilder buff = new StringBuilder();
		if( line) buff.append( indent);
		buff.append( text);
		return buff.toString();
	}
}

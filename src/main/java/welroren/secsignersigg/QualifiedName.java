/*
 * Holds a name that may have a prefix, copying the prefix and local text while keeping the source
 * pieces, colon included, as children for rendering; without a prefix, getPrefix returns null.
 */
package welroren.secsignersigg;

public class QualifiedName extends CompositeExpr {
	private String prefix, localName;

	public QualifiedName( StringExpr prefix, StringExpr localName) {
		this.prefix = prefix.getText();
		this.localName = localName.getText();
		addChild( prefix);
		addChild( new TextExpr( ":"));
		addChild( localName);
	}

	public QualifiedName( StringExpr localName) {
		this.localName = localName.getText();
		addChild( localName);
	}

	public String getLocalName() { return localName; }
	
	public String getPrefix() { return prefix; };
}

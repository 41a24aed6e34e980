/*
 * Carries the state for evaluating an expression: the context node, its position and size in the
 * current node list, the document root and a namespace context. Only the node is checked for null
 * at construction.
 */
package welroren.secsignersigg;

import java.util.Objects;

public class XPathContext {
	private XmlNode node, root;
	private int position, size;
	private NamespaceContext namespaceContext;
	
	public XPathContext( XmlNode pNode, int pSize, int pPosition, XmlNode root, NamespaceContext pNamespaceContext) {
		Objects.requireNonNull( pNode, "context node is null");
		node = pNode;
		size = pSize;
		position = pPosition;
		this.root = root;
		namespaceContext = pNamespaceContext;
	}
	
	public XmlNode getNode() { return node; }
	
	public void setNode( XmlNode value) { node = value; }
	
	public int getPosition() { return position; }
	
	public void setPosition( int value) { position = value; }
	
	public int getSize() { return size; }
	
	public void setSize( int value) { size = value; }
	
	public XmlNode getRoot() { return root; }
	
	public NamespaceContext getNamespaceContext() { return namespaceContext; }
	
	public void setNamespaceContext( NamespaceContext value) { namespaceContext = value; }
	
	public String resolveNamespace( String prefix) {
		// Prefixes are looked up in the namespace context first and fall back to the context
		// node's lookupNamespaceUri when that gives null; a null namespace context fails at this
		// call.
		String result = namespaceContext.lookup( prefix);
		if( null != result) return result;
		else return node.lookupNamespaceUri( prefix);
	}
}

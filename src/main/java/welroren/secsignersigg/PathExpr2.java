/*
 * Path expression node in one of three shapes: a bare location path, a bare filter expression, or
 * a filter followed by a relative step chain. In the last shape the filter must yield a node set,
 * and the step chain is evaluated from each of those nodes, with the results merged into one set.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class PathExpr2 extends CompositeExpr {
	private FilterExpr filter;
	private StepChain relativePath;
	private boolean descendant;
	private NodeSetExpr locationPath;
	
	public PathExpr2( FilterExpr pFilter, StepChain pRelativePath, boolean pDescendant) {
		filter = pFilter;
		relativePath = pRelativePath;
		descendant = pDescendant;
		addChild( filter);
		addChild( relativePath);
	}
	
	public PathExpr2( FilterExpr pFilter) {
		filter = pFilter;
		addChild( filter);
	}
	
	public PathExpr2( NodeSetExpr locationPath) {
		this.locationPath = locationPath;
		addChild( locationPath);
	}
	
	public int getTokenCount() {
		if( null != locationPath) return locationPath.getArity();
		if( null != relativePath) return relativePath.getArity() + filter.size() + 1;
		return filter.size();
	}

	public XPathValue evaluate( XPathContext context) throws ParseException {
		if( null != locationPath) return locationPath.evaluate( context);
		if( null == relativePath) return filter.evaluate( context);
		NodeSet nodes;
		XPathValue leftValue = filter.evaluate( context);
		if( leftValue instanceof NodeSet) nodes = ( NodeSet)leftValue;
		else throw new ParseException( "PathExpr operator cannot work, because the type of the left operand is no node set, but " + leftValue.getClass().getName(), 0);
		// When the flag is false, each element's descendants are added after it, so the steps run
		// from the node and from everything below it.
		if( ! descendant) {
			NodeSet newNodes = new NodeSet();
			for( XmlNode node: nodes) {
				newNodes.add( node);
				if( node instanceof XmlElement) newNodes.addAll( node.getDescendants());
			}
			nodes = newNodes;
		}
		NodeSet result = new NodeSet();
		for( XmlNode node: nodes) {
			// Each starting node gets a new context of size 1 and position 1, keeping the root and
			// namespace context of the outer context.
			XPathContext ctx = new XPathContext( node, 1, 1, context.getRoot(), context.getNamespaceContext());
			NodeSet rightNodes = relativePath.evaluate( ctx);
			result.addAll( rightNodes);
		}
		return result;
	}
}

/*
 * One location step: the axis supplies candidate nodes, the node test filters them, and each
 * predicate then filters the survivors in turn, with positions recomputed after every predicate.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class Step extends CompositeExpr {

	private NodeTestExpr axis;
	private StepExpr nodeTest;
	private PredicateExpr[] predicates;
	
	public Step( NodeTestExpr axis, StepExpr nodeTest, PredicateExpr[] predicates) {
		this.axis = axis;
		this.nodeTest = nodeTest;
		this.predicates = predicates;
	}

	public int getTokenCount() {
		int result = axis.getArity();
		result += nodeTest.priority();
		for( PredicateExpr pred: predicates) result += pred.getTokenCount();
		return result;
	}

	public NodeSet evaluate( XPathContext context, VariableContext varContext) throws ParseException {
		NodeSet candidates = null;
		// reuse a precomputed node list when evaluating on the cached document
		if( null != varContext
				&& varContext.getFunctionResolver() == context.getNode()
				&& axis.getKind() == 6) {
			candidates = varContext.getVariable( "DepthFirstList");
		}
		// Candidates come from the axis whenever the cached branch was skipped or found no
		// "DepthFirstList" entry.
		if( null == candidates) {
			candidates = axis.evaluate( context);
		}
		NodeSet accepted = nodeTest.filter( context, axis.getPriority(), candidates);
		for( PredicateExpr filter: predicates) {
			int size = accepted.size();
			NodeSet nextAcceptedNodes = new NodeSet();
			for( int i = 0; i < size; i++) {
				XmlNode node = accepted.get( i);
				// When isNodeTypeAllowed is true, positions run 1, 2, 3; otherwise they run
				// backward, so with 3 nodes the first gets position 3.
				int pos = axis.isNodeTypeAllowed() ? i+1 : size - i;
				XPathContext ctx = new XPathContext( node, size, pos, context.getRoot(), context.getNamespaceContext());
				if( filter.test( ctx)) nextAcceptedNodes.add( node);
			}
			accepted = nextAcceptedNodes;
		}
		return accepted;
	}
}

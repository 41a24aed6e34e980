/*
 * Left-nested chain of steps: the previous chain is evaluated first, and the last step is applied
 * from each resulting node, with the results joined together.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class StepChain extends NodeSetExpr {
	private StepChain previous;
	private Step step;

	public StepChain( StepChain pPrevious, Step step) {
		previous = pPrevious;
		this.step = step;
	}
	
	public StepChain( Step step) {
		this.step = step;
	}

	@Override
	public int getArity() {
		if( null != previous) return previous.getArity() + step.getTokenCount() + 1;
		else return step.getTokenCount();
	}
	
	@Override
	public NodeSet evaluateWithVars( XPathContext context, VariableContext varContext) throws ParseException {
		if( null == previous) return step.evaluate( context, varContext);
		// The previous chain is evaluated here without varContext; only this chain's last step
		// receives varContext directly.
		NodeSet leftNodes = previous.evaluate( context);
		NodeSet result = new NodeSet();
		for( XmlNode node: leftNodes) {
			// Each node from the previous chain becomes a context of size 1 and position 1 for the
			// last step.
			XPathContext ctx = new XPathContext( node, 1, 1, context.getRoot(), context.getNamespaceContext());
			NodeSet rightNodes = step.evaluate( ctx, varContext);
			result.addAll( rightNodes);
		}
		return result;
	}
}

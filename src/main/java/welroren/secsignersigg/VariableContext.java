/*
 * Mutable store of named node sets plus one linked document; Step reads the "DepthFirstList" entry
 * when the context node is that same document.
 */
package welroren.secsignersigg;

import java.util.HashMap;

public class VariableContext {
	private HashMap<String, NodeSet> variables = new HashMap<String, NodeSet>();
	private XmlDocument functionResolver;
	
	public void setVariable( String name, NodeSet nodes) {
		variables.put( name, nodes);
	}
	
	public NodeSet getVariable( String name) 
	{ 
		return variables.get( name); 
	} 

	public void setFunctionResolver( XmlDocument doc) {
		functionResolver = doc;
	}
	
	public XmlDocument getFunctionResolver() { return functionResolver; }
}

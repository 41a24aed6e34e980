package welroren.secsignersigg;

/**
 * A namespace resolver similar to the interface
 * javax.xml.namespace.NamespaceContext.
 *
 */
public interface NamespaceResolver {
	/**
	 * Gets the namespace prefix for this node or null if none is specified.
	 * @return The prefix as a string (without the colon symbol) or null.
	 */
	public String getPrefix();

	/**
	 * Gets the local name of this resolver node.
	 * @return The local name.
	 */
	public String getLocalName();

	/**
	 * Returns the namespace URI of the given prefix.
	 * @param namespacePrefix This prefix uniquely defines the namespace. Note
	 *   that the prefix must not be confused with a default namespace URI.
	 * @return The namespace URI for the prefix or null if there is no
	 *   matching namespace URI. */
	public String lookupNamespaceUri(final String namespacePrefix);
}

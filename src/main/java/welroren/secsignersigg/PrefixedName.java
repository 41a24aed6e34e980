/*
 * Holds one XML name with its value, split into prefix and local name at the first colon.
 * Namespace URIs are resolved through the owning XmlTag. It acts as a leaf node with no children
 * or attributes, and orders names by namespace URI and then by local name.
 */
package welroren.secsignersigg;

public class PrefixedName extends XmlNode implements Comparable<PrefixedName>,
                                                    NamespaceResolver
{
    private XmlTag resolver;

    /** What comes left of the colon ( : ) */
    private String prefix;

    /** What comes right of the colon (:) or the entire string if no colon exists */
    private String localName;

    /** The content as given in XML (may contain HTML entities) */
    private String rawValue;

    public PrefixedName(final XmlTag xmlTag, final String qualifiedName, final String value)
    {
        this.resolver = xmlTag;
        this.rawValue = value;

        // Splits at the first colon only if it is neither the first nor the last character.
        // "xs:element" gives prefix "xs" and local name "element", and "a:b:c" gives "a" and
        // "b:c". ":a" or "a:" keep no prefix and use the whole string as the local name.
        int i = qualifiedName.indexOf(':');

        if(i > 0 && i + 1 < qualifiedName.length())
        {
            prefix = qualifiedName.substring(0, i);
            localName = qualifiedName.substring(i + 1);
        }
        else
        {
            prefix = null;
            localName = qualifiedName;
        }
    }

    @Override
    public String getPrefix()
    {
        return prefix;
    }

    public String getNamespaceUri()
    {
        // An unprefixed name yields the empty string without asking the resolver.
        return prefix == null ? "" : resolver.resolveNamespace(prefix);
    }

    @Override
    public String lookupNamespaceUri(String prefix2)
    {
        return resolver.resolveNamespace(prefix2);
    }

    @Override
    public String getLocalName()
    {
        return localName;
    }

    public String getQualifiedName()
    {
        if(null != prefix)
            return prefix + ":" + localName;
        return localName;
    }

    public String getValue(boolean resolveEntities)
    {
        String s = this.rawValue;
        // With resolution on, entities are unescaped first, and then tab characters and the other
        // listed characters are removed from the result.
        if(resolveEntities)
        {
            s = StringUtil.unescapeHtmlEntities(s);

            s = StringUtil.replaceAllOf(s, "", "");
            s = StringUtil.replaceAllOf(s, "", "");
            s = StringUtil.replaceAllOf(s, "", "");
            s = StringUtil.replaceAllOf(s, "\t", "");
            s = StringUtil.replaceAllOf(s, new String(new char[]{}), "");
            s = StringUtil.replaceAllOf(s, new String(new char[]{}), "");
        }

        return s;
    }

    @Override
    public NodeSet getChildNodes()
    {
        return new NodeSet();
    }

    @Override
    public NodeSet getAttributes()
    {
        return new NodeSet();
    }

    @Override
    public int compareTo(PrefixedName o)
    {
        // The prefix itself is ignored, so two names with different prefixes bound to the same URI
        // and with the same local name compare as 0.
        int i = this.getNamespaceUri().compareTo(o.getNamespaceUri());

        if(0 != i)
            return i;

        return this.getLocalName().compareTo(o.getLocalName());
    }

    @Override
    public String toString()
    {
        return getValue(false);
    }
}

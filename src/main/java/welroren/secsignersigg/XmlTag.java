package welroren.secsignersigg;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Start tag of an XML element: name, attributes and namespace declarations.
 */
public class XmlTag {

    /**
     * prefix is null when the name has no prefix. Then only localName is written.
     */
    private String prefix;
    private String localName;

    /**
     * Owner of this tag. Used by {@link #resolveNamespace(String)}.
     */
    private XmlElement owner;

    /** Namespace prefixes and values that were explicitly declared at this tag.
     * */
    private HashMap<String, String> namespaces = new HashMap<String, String>();

    /** Attributes in the order in which they appear in the tag.
     */
    private LinkedHashMap<String, PrefixedName> attributes = new LinkedHashMap<String, PrefixedName>();

    /**
     * If true, this tag is an empty-element tag (ends with "/"). If false, this will only be a start tag.
     * Caller can look for a respective end tag.
     */
    private boolean emptyElement;

    /**
     * If this tag is enclosed with question marks, i.e. it is a processing instruction.
     */
    private boolean processingInstruction;

    /**
     * Creates a new XmlTag and sets the parameters given.
     */
    public XmlTag(XmlElement owner, String prefix, String localName, boolean isEmptyElement) {
        this.prefix = prefix;
        this.localName = localName;
        this.owner = owner;
        emptyElement = isEmptyElement;
    }

    /**
     * Parses the content of a tag between '<' and '>'. A trailing '/' marks an empty element,
     * enclosing '?' a processing instruction.
     * The default namespace is stored under the empty string as prefix.
     */
    public XmlTag(String tagContent) throws ParseException {
        // For '<a/>' the content is 'a/', and the '/' is removed before tokenizing.
        emptyElement = tagContent.endsWith("/");
        if (emptyElement) {
            tagContent = tagContent.substring(0, tagContent.length()-1);
        }
        processingInstruction = tagContent.startsWith("?");
        if (processingInstruction) {
            // A PI must be enclosed in '?', as in '?xml version="1.0"?'. Both marks are removed.
            if (!tagContent.endsWith("?")) {
                throw new ParseException("processing instruction does not end with ? in tag '" + tagContent + "'.", 0);
            }
            tagContent = tagContent.substring(1, tagContent.length()-1);
        }

        XmlTokenizer xt = new XmlTokenizer(new StringReader(tagContent));
        xt.reset();
        xt.setSkipWhitespace(false);
        // '=' falls in the word range, so it may come attached to the attribute name ('a=') or as
        // its own token. Both cases are handled below.
        xt.addWordRange('!', Character.MAX_VALUE);
        xt.addQuote('"');
        xt.addQuote('\'');
        xt.addWhitespaceRange(0x00, 0x20);

        // State 0 reads the element name. Every later token starts an attribute.
        int state = 0;
        // NAME (S NAME S? '=' S? VALUE S+)*
        String tmp;
        while (true) {
            try {
                xt.nextToken();
            } catch (IOException e) {
                Logger.logException(e);
                throw new ParseException("XML tokenizer failed: " + e.getMessage(), 0);
            }

            // End of the tag content reached.
            if (xt.ttype == -1) {
                break;
            }
            tmp = xt.sval;
            if (state == 0) {
                // read in name
                int pos = tmp.indexOf(':');
                // 'ds:Signature' gives prefix 'ds' and localName 'Signature'. A leading ':' keeps
                // the whole token as localName, and prefix stays null.
                if (pos > 0) {
                    prefix = tmp.substring(0, pos);
                    localName = tmp.substring(pos+1);
                } else {
                    localName = tmp;
                }
                state = 1;
            } else {
                // attribute name, optionally with the '=' attached
                String attrName;
                if (!tmp.endsWith("=")) {
                    attrName = tmp;
                    try {
                        xt.nextToken();
                    } catch (IOException e) {
                        Logger.logException(e);
                        throw new ParseException("XML tokenizer failed to read attr = " + e.getMessage(), 0);
                    }

                    // Every attribute name must be followed by '='. A bare name is rejected.
                    if (!"=".equals(xt.sval)) {
                        throw new ParseException("No = found in attribute '" + tmp + "' in tag '" + tagContent + "'.", 0);
                    }
                } else {
                    attrName = tmp.substring(0, tmp.length()-1);
                }

                // value
                try {
                    xt.nextToken();
                } catch (IOException e) {
                    Logger.logException(e);
                    throw new ParseException("XML tokenizer failed to read attr value " + e.getMessage(), 0);
                }
                tmp = xt.sval;
                String attrValue = tmp;

                // Namespace declarations are kept apart from attributes. 'xmlns:ds' is stored
                // under 'ds' and a plain 'xmlns' under the empty prefix. Neither is returned by
                // getAttribute.
                if (attrName.startsWith("xmlns:")) {
                    namespaces.put(attrName.substring(6), attrValue);
                } else if (attrName.equals("xmlns")) {
                    namespaces.put("", attrValue);
                } else {
                    // A repeated name replaces the earlier value but keeps its first position in
                    // the order.
                    attributes.put(attrName, new PrefixedName(this, attrName, attrValue));
                }
            }
        }
    }

    /** Internal use. To clone.
     */
    private XmlTag() {
        // Intentionally empty.
    }


    /**
     * Has to be set, if this tag is referenced by an XmlElement after it was read.
     */
    public void setOwner(XmlElement owner) {
        this.owner = owner;
    }

    public boolean isEmptyElement() { return emptyElement; }

    public void setEmptyElement(boolean emptyElement) { this.emptyElement = emptyElement; }

    public boolean isProcessingInstruction() {
        return processingInstruction;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getLocalName() {
        return localName;
    }

    /**
     * The key is the name as written in the tag, with any prefix, for example 'xml:lang'.
     */
    public String getAttribute(String localName) {
        PrefixedName pn = attributes.get(localName);
        if (null == pn) return null;
        return pn.getValue(false);
    }

    public Iterator<String> getAttributeNames() {
        return attributes.keySet().iterator();
    }

    /**
     * Gets the attribute entries in the order of the tag.
     */
    public Iterator<Map.Entry<String, PrefixedName>> getAttributeEntries() {
        return attributes.entrySet().iterator();
    }


    /**
     * Gets the Attribute with this name.
     * Attention: This returns an Attribute item - NOT its VALUE!
     */
    public PrefixedName getAttributeNode(String attrName) {
        return attributes.get(attrName);
    }

    public void addAttribute(PrefixedName node) {
        // Keyed by qualified name, so an attribute with the same name is replaced in place.
        attributes.put(node.getQualifiedName(), node);
    }

    /**
     * Creates a new attribute node and adds it.
     */
    public void setAttribute(String qufullNameOfNode, String value) {
        addAttribute(new PrefixedName(this, qufullNameOfNode, value));
    }

    public Map<String, String> getNamespaces() {
        return namespaces;
    }

    public String resolveNamespace(String prefix) {
        // Requires an owner. The parsing constructor leaves it null until setOwner is called.
        return owner.lookupNamespaceUri(prefix);
    }

    /**
     * Put the prefix and namespace URI into this name space list.
     */
    public void putNamespace(String prefix, String uri) {
        namespaces.put(prefix, uri);
    }

    /**
     * Writes the start tag of this element, including namespace declarations and attributes.
     * With format 1 the attributes keep the order of the tag and an empty element is closed with "/>";
     * other formats sort the attributes.
     *
     * @param parentNamespaces
     * @param namespaceSelector
     * @param parentSerializationFormat
     */
    public String toStartTag(Map<String, String> parentNamespaces, Set<String> namespaceSelector,
            int parentSerializationFormat, Map<String, String> nsStorage) throws ParseException {
        StringBuilder sb = new StringBuilder("<");

        if (null != prefix) {
            sb.append(prefix).append(":");
        }
        sb.append(localName);

        String str = writeNamespaces(parentNamespaces, namespaceSelector, parentSerializationFormat, nsStorage);
        if (!str.isEmpty()) {
            sb.append(" ");
            sb.append(str);
        }

        // Append attributes
        boolean sort = (parentSerializationFormat != 1);
        // The TreeSet orders by PrefixedName's natural ordering and keeps only one of any entries
        // that compare equal. The list keeps tag order.
        Collection<PrefixedName> attr = sort ? new TreeSet<PrefixedName>() : new LinkedList<PrefixedName>();
        attr.addAll(attributes.values());
        for (PrefixedName at : attr) {
            sb.append(" ").append(at.getQualifiedName()).append("=\"")
                .append(at.getValue(sort)).append("\"");
        }

        // In sorted formats an empty element gets only '>', and no end tag is written here.
        sb.append(((emptyElement && !sort) ? "/>" : ">"));

        return sb.toString();
    }

    /**
     * Helper method to write name spaces. With format 1 the namespaces declared at this tag are written;
     * otherwise the namespaces of the owner that are new or changed compared to nss, and with format 3
     * only those whose prefix is in prefixes.
     */
    public String writeNamespaces(Map<String, String> nss, Collection<String> prefixes,
            int serializationFormat, Map<String, String> nsStorage) throws ParseException {
        // Requires an owner. Its namespaces in scope supply every URI written below.
        Map<String, String> availableUris = owner.getNamespaces();

        // nsStorage is cleared and refilled, so afterwards it holds exactly the prefixes written
        // by this call.
        nsStorage.clear();

        if (serializationFormat == 1) {
            nsStorage.putAll(namespaces);
        } else {
            // Format 3 keeps only the selected prefixes. Other formats write every namespace in
            // scope.
            if (serializationFormat != 3) {
                prefixes = null;
            }
            for (String prefix : availableUris.keySet()) {
                if (null == prefixes || prefixes.contains(prefix)) {
                    String nsUri = availableUris.get(prefix);
                    if (null == nsUri) {
                        throw new ParseException("Defined name space \"" + prefix + "\" does not have a value.", 0);
                    }

                    if (null == nss) {
                        // No parent namespaces given.
                        nsStorage.put(prefix, nsUri);
                    } else {

                        // Put if it was not yet declared by the parent.
                        String oldUri = nss.get(prefix);
                        // A prefix is written when the parent has none or binds it to a different
                        // URI, so a redeclared prefix appears again.
                        if (null == oldUri) {
                            nsStorage.put(prefix, nsUri);
                        } else {
                            // If the old uri differs from the new one, then use it;
                            // it is an overwritten name space.
                            if (!oldUri.equals(nsUri)) {
                                nsStorage.put(prefix, nsUri);
                            }
                        }
                    }
                }
            }
        }

        // Start writing name spaces
        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;

        String uri;
        for (String prefix : nsStorage.keySet()) {
            // URIs come from the owner's map, not from this tag's declarations. In format 1, a
            // prefix declared here but missing from the owner throws.
            uri = availableUris.get(prefix);
            if (null == uri) {
                throw new ParseException("Name space " + prefix + " was used, but not declared for element name " + localName, 0);
            }
            if (!isFirst) {
                sb.append(' ');
            }
            sb.append("xmlns");
            // The empty prefix is the default namespace and is written as plain xmlns.
            if (!prefix.isEmpty()) {
                sb.append(":").append(prefix);
            }
            sb.append("=\"");
            sb.append(uri);
            sb.append("\"");
            isFirst = false;
        }

        return sb.toString();
    }

    /**
     * Gets the end tag of this element.
     */
    public String getEndTag() {
        String endTag = "</";
        String endTagPrefix = getPrefix();
        if (null != endTagPrefix) {
            endTag += endTagPrefix + ":";
        }
        return endTag + getLocalName() + ">";
    }


    @Override
    public String toString() {
        try {
            return toStartTag(null, null, 1, new LinkedHashMap<String, String>());
        } catch(ParseException pe) {
            return "Could not encode XML tag: " + pe;
        }
    }


    /** Creates a copy of this tag. The attribute and namespace maps are copied shallowly.
     *
     * @return The clone.
     */
    @Override
    public XmlTag clone() {
        // The owner is not copied, so the clone needs setOwner before namespaces can be resolved
        // or written.
        XmlTag clone = new XmlTag();
        if (null != this.prefix) {
            clone.prefix = this.prefix;
        }
        if (null != this.localName) {
            clone.localName = this.localName;
        }
        clone.attributes = (LinkedHashMap<String, PrefixedName>) this.attributes.clone();
        clone.emptyElement = this.emptyElement;
        if (null != this.namespaces) {
            clone.namespaces = (HashMap<String, String>) this.namespaces.clone();
        }
        return  clone;
    }
}

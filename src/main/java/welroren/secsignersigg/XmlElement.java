package welroren.secsignersigg;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jetbrains.annotations.Nullable;

/**
 * An XML element node with content.
 *
 */
public class XmlElement extends XmlNodeBase implements NamespaceResolver {
    private XmlTag tag;
    
    /**
     * The contructor with an opening XML tag.
     * @param tag The XML tag.
     */
    public XmlElement(final XmlTag tag) {
    	this.tag = tag;
    	// The tag is told its owner so that it can reach back to this element.
    	tag.setOwner(this);
    }

    /**
     * Creates the element with a name and prefix. It can be atribute and
     * namespace prefixes can subsequently be added.
     * @param prefix The namespace prefix if present or null if not used.
     * @param name The tag name without prefix.
     */
    public XmlElement(final String prefix, final String name) {
    	// Prefix and name go into a new tag; passing false marks it as not an empty element.
    	this.tag = new XmlTag(this, prefix, name, false);
    }

    /**
     * Creates an element without a tag. The tag is set afterwards, e.g.
     * when cloning.
     */
    protected XmlElement() {
        // Nothing to do.
    }

    /**
     * Adds nodes taken from a collection to become children of this node.
     * @param nodes The child nodes.
     */
    public void addNodes(final NodeSet nodes) {
        if (this.children == null) this.children = new NodeSet();
        
        // The given set is appended as is, and the parent of each added node is not changed here.
        this.children.addAll(nodes);
    }
    
    /**
     * Sets a child XML element node.
     * @param node The node to set.
     */
    public void addChild(final XmlElement node) {
        this.insertChild(null, node, true);
    }

    /**
     * Inserts a child XML element node at a given position.
     * @param position The position to insert.
     * @param node The node to set.
     */
    public void addChild(final Integer position, final XmlElement node) {
        this.insertChild(position, node, true);
    }
    
    /**
     * Adds a child element node without checking its namespace prefix and uri
     * against the namespace URIs of the tag. Use only in child elements with
     * extended ("any") content which will transport namespace URIs each
     * element by itself.
     * @param node The child to add.
     */
    public void addChildNoCheck(final XmlElement node) {
        this.insertChild(null, node, false);
    }
    
    private final void insertChild(final Integer position, final XmlElement node, final boolean check) {
        // The child set is created lazily, so children stays null until the first child is added.
        if (this.children == null) this.children = new NodeSet();
        
        if (check) {
        	if (position != null) {
        		this.children.insert(position.intValue(), node);
        	} else {
        		this.children.add(node);
        	}
        } else {
            if (position != null) {
                // An index makes no sense with addLast, so the unchecked path accepts only
                // appends.
                throw new IllegalArgumentException(
                	"The combination of an insert index with the parameter no-check is not support" +
                	" in XmlElementNode.addChild().");
            }

            this.children.addLast(node);
        }
        
        // Parent and empty flag are updated after insertion, so a tag written as empty gets an end
        // tag once it has a child.
        node.setParent(this);
        this.tag.setEmptyElement(false);
    }

	/**
	 * Adds text content as a child of the node.
	 * @param child The text child to add.
	 */
    public void addText(final XmlText child) {
        this.addText(child, true);
    }

    /**
     * Adds text content as a child of the node.
     * @param child The text child to add.
     * @param check True if the namespace prefixes should be checked. Set only
     *          to false if it is certain that no namespace has been changed.
     */
    public void addText(final XmlText child, final boolean check) {
        if (this.children == null) this.children = new NodeSet();
        
        // With check false, addLast is used instead of add, as for unchecked element children; the
        // empty-element flag is cleared so that an end tag is written.
        if (check)
            this.children.add(child);
        else
            this.children.addLast(child);

        child.setParent(this);
        this.tag.setEmptyElement(false);
    }

    /**
     * Removes a child XML element node if children are present.
     * @param node The node to remove.
     */
    public void removeChild(final XmlElement node) {
        if (this.children != null) this.children.remove(node);
    }

    /**
     * Gets the number of child nodes.
     * @return The number of child nodes.
     */
    public int getChildCount() {
    	if (this.children == null) return 0;
    	return this.children.size();
    }
    
    /**
     * Gets the child tree nodes, creating an empty set if none have been added.
     * @return The child tree nodes.
     */
    @Override
    public NodeSet getChildNodes() {
        if (this.children == null) this.children = new NodeSet();
        return this.children;
    }

    /**
     * Gets an iterator to the child nodes.
     * @return The iterator.
     */
    public Iterator<XmlNode> getChildren() {
    	if (this.children == null) return Collections.emptyIterator();
    	return this.children.iterator();
    }

    /**
     * Returns true if there is a child with a non-qualified element name.
     * @param name The name without prefix.
     * @return True on success.
     */
    public boolean hasChild(final String name) {
        XmlElement[] children = this.findChildren(null, name);
        // findChildren returns null rather than an empty array when nothing matches, so both cases
        // are checked.
        return children != null && children.length > 0;
    }

    /**
     * Gets a child for a given element name without namespace URI. If more
     * than one such children exist an exception is thrown.
     * @param name The element name without namespace.
     * @return The found child or null if no such child exists.
     * @throws ParseException In case the element is non-unique.
     */
    public @Nullable XmlElement getChild(final String name) throws ParseException {
        return this.getChildNs(null, name);
    }
    
    /**
     * Gets a child for a given element name with namespace URI. If more
     * than one such children exist an exception is thrown.
     * @param ns The namespace URI.
     * @param name The element name without namespace.
     * @return The found child or null if no such child exists.
     * @throws ParseException In case the element is non-unique.
     */
    public @Nullable XmlElement getChildNs(final String ns, final String name) throws ParseException {
        XmlElement[] result = this.findChildren(ns, name);
    
        // Null means no match; when there is a match the array is never empty, so result[0] below
        // always exists.
        if (null == result) return null;

        if (result.length > 1) {
            // Finding two or more matches is treated as a parse error instead of picking the first
            // one.
            throw new ParseException("There is another child named " + name, 0);
        }

        return result[0];
    }
    
    /**
     * Gets all child nodes with a specified non-qualified name.
     * @param name The child name.
     * @return An array of children with this name.
     */
    public XmlElement[] getChildrenNamed(final String name) {
        return this.findChildren(null, name);
    }

    /**
     * Gets all children that fulfill the given criteria.
     * @param ns The namespace if qualified or null if not used.
     * @param name The child name or null if the name should be ignored
     * @return An list of children with the specified name or null if no
     *   such child exists.
     */
    public XmlElement[] findChildren(final String ns, final String name) {
        NodeSet result;
        
        if (this.children != null) {
            result = new NodeSet();
            Iterator<XmlNode> itr = this.children.iterator();

            // With neither a name nor a namespace given, every element child is returned and text
            // children are skipped.
            if (ns == null && name == null) {
                while (itr.hasNext()) {
                    XmlNode child = itr.next();
                    if (child instanceof XmlElement) {
                        result.addLast(child);
                    }
                }
            } else {
                while (itr.hasNext()) {
                    XmlNode child = itr.next();
                    if (child instanceof XmlElement) {
                        XmlElement element = (XmlElement)child;
                        // Local names are compared without regard to case.
                        boolean nameMatches = name == null ? true :
                            name.equalsIgnoreCase(element.getLocalName());
                        boolean namespaceMatches;
                        
                        if (ns == null) {
                            namespaceMatches = true;
                        } else {
                            String prefix = element.getPrefix();
                            
                            // An unprefixed child matches any requested namespace, even if its
                            // default namespace differs.
                            if (null == prefix) {
                                // When comparing an unqualified namespace name to
                                // to a qualified one, we do not throw an
                                // exception but we simply always succeed.
                                namespaceMatches = true;
                            } else {
                                String childNamespace = element.lookupNamespaceUri(prefix);
                                
                                // A prefix with no declared URI is logged and counts as a
                                // mismatch, so the search goes on without throwing.
                                if (null == childNamespace) {
                                	String error = 
                                		"The XML child node '" +
                                		element.getLocalName() +
                                		"' uses the name space prefix '" +
                                		prefix + "' but no URL is defined for it."; 
                                	Logger.logError(error);
                                    namespaceMatches = false;
                                } else {
                                    namespaceMatches = childNamespace.equals(ns);
                                }
                            }
                        }
        
                        if (nameMatches && namespaceMatches) {
                            result.addLast(element);
                        }
                    }
                }
            }
            
            // An empty result becomes null to match the contract that callers depend on.
            if (result.isEmpty()) {
            	return null;
            } else {
                return result.toArray();
            }
        } else {
        	return null;
        }
    }

    /**
     * Gets the first text child of this element.
     * @return The text node or null if no such node has been found.
     */
    public XmlText getTextNode() {
        if (this.children != null) {
            for (XmlNode child : this.children) {
                // Only the first text child is returned; later text nodes, such as those after an
                // element child, are ignored.
                if (child instanceof XmlText) return (XmlText)child;
            }
        }
        
        return null;
    }
    
	/**
	 * Gets the text content of the first text child of this element.
	 * @return The text content or null if no text has been found.
	 */
    public String getText() {
        XmlText child = this.getTextNode();
        if (child != null) {
            return child.getText();
        }
        
        return null;
    }

    /**
     * Returns a new node set with the attribute nodes of this element.
     * @return The attribute nodes.
     */
    @Override
    public NodeSet getAttributes() {
    	NodeSet result = new NodeSet();
    	
    	// The attribute values are stored as nodes, and they are collected in the tag's iteration
    	// order.
    	Iterator<?> itr = this.tag.getAttributeEntries();
    	while (itr.hasNext()) {
    		result.addLast((XmlNode) ((Map.Entry<?, ?>) itr.next()).getValue());
    	}
    	
    	return result;
    }

    /**
     * Gets the sibling nodes that occur before or after this node.
     * @param following True if the sibling nodes following should be returned.
     * @param descendants True if the descendants of the siblings should be returned.
     * @return The result tree nodes.
     */
    @Override
    protected NodeSet getSiblings(final boolean following, final boolean descendants) {
        // Fails with a null parent, so this method may be called only on an element that is
        // attached to a parent.
        NodeSet siblingNode = this.getParent().getChildNodes();
        
        int index = siblingNode.indexOf(this);
        if (0 > index) {
            throw new IllegalArgumentException("Did not find myself in the list of siblings.");
        }

        NodeSet result = new NodeSet();

        // Preceding siblings run from index 0 up to this node and following ones from index+1 to
        // the end, so this node itself is never included.
        int startIndex = following ? index + 1 : 0;
        int endIndex = following ? siblingNode.size() : index;

        for (int i = startIndex; i < endIndex; i++) {
            XmlNode node = siblingNode.get(i);
            result.addLast(node);
            // With descendants set, each sibling's descendants come right after that sibling, in
            // document order per sibling.
            if (descendants) result.addAllLast(node.getDescendants());
        }
        
        return result;
    }

    /**
     * Gets the XML text representation of this object including the opening
     * and closing tags.
     */
    @Override
    public String toXmlString() throws ParseException {
        // A fresh map is passed so that namespace entries added while encoding do not leak between
        // calls.
        return this.encode(null, new HashMap<String, String>(), 1);
    }

    /**
     * Writes the XML text representation of this object to an output stream.
     * including the opening and closing tags.
     */
    @Override
    public void writeTo(final Writer writer) throws ParseException, IOException {
        this.writeContent(writer, null, new HashMap<String, String>(), 1);
    }
    
    /**
     * Writes the contents of this element and all of its children to a writer
     * preserving any inherited namespaces as well as the nodes.
     * @param writer To write to.
     * @param nodes The subset of nodes or null if all nodes should be output.
     * @param namespaceUri The namespace URI to prepend to any prefixes. If
     * 	 this is empty, attribute namespace names will start with "xmlns:" as
     *   with the original XML document.
     * @param encodingType The encoding type.
     * 
     * @throws ParseException On parsing errors.
     * @throws IOException On other writing errors.
     */
    public void writeContent(
    	final Writer writer,
    	final NodeSet nodes,
    	final Map<String, String> namespaceUri,
    	final int encodingType) throws ParseException, IOException {
        boolean inNodeSet = true;
        
        if (null != nodes) {
        	// When a node set is given, an element outside it still writes its children, but its
        	// own start and end tags are left out.
        	inNodeSet = nodes.contains(this);
        }
        

        if (null != namespaceUri) {
	        // The empty prefix is mapped to the empty URI so that lookups of the default namespace
	        // find an entry; note that the caller's map is changed.
	        if (!namespaceUri.containsKey("")) {
	        	// Make sure the default namespace has an entry.
	        	namespaceUri.put("", "");
	        }
        }

        Map<String, String> ns = new HashMap<>();
	    if (inNodeSet) {
	    	Set<String> prefixSet = null;
	    	
	    	// Encoding mode 3 needs the prefixes used by this element.
	    	if (encodingType == 3) {
	    		prefixSet = new TreeSet<>();
	    		// The prefixes used here are collected so that the tag writes only the namespace
	    		// declarations it needs.
	    		this.collectPrefixes(prefixSet);
	    	}
	    	
	    	LinkedHashMap<String, String> prefixesWritten = new LinkedHashMap<>();
	    	String startTag = this.tag.toStartTag(namespaceUri, prefixSet, encodingType, prefixesWritten);
	    	
	        if (null != namespaceUri) {
	        	ns.putAll(namespaceUri);
	        	// The children receive the inherited namespaces plus those declared by this start
	        	// tag, so later entries override inherited ones with the same prefix.
	        	ns.putAll(prefixesWritten);
	        }
        	    			    	
	        writer.write(startTag);
	    }

	    // If the caller passed a null map, the children get an empty map, not null.
	    this.writeChildren(writer, nodes, ns, encodingType);

        String endTag = null;
        // The end tag is omitted only for an empty element in encoding mode 1.
	    if (!this.tag.isEmptyElement() || encodingType != 1) {
	        endTag = this.tag.getEndTag();
	    }

        if (inNodeSet && null != endTag) writer.write(endTag);
    }
    
    /**
     * Returns an encoded representation of this element.
     * @param nodeSet A set of nodes if the result shall be limited to this
     *   set or null if all nodes should be output.
     * @param namespaceUri The namespace URI to prepend to any prefixes. If
     * 	 this is empty, attribute namespace names will start with "xmlns:" as
     *   with the original XML document.
     * @param encodingMode The encoding mode.
     * @return The encoded string representation of this element.
     * @throws ParseException On unspecified errors.
     */
    public String encode(final NodeSet nodeSet, final Map<String, String> namespaceUri, final int encodingMode) throws ParseException {
    	byte[] in = this.encodeBytes(nodeSet, namespaceUri, encodingMode);
    	// The bytes are always UTF-8, matching the writer in encodeBytes.
    	return new String(in, StandardCharsets.UTF_8);
    }
    
    /**
     * Returns the byte array with the encoded XML element and all of its
     * descendants.
     * @return The byte sequence.
     * @throws ParseException On errors.
     */
    public byte[] toBytes() throws ParseException {
    	return this.encodeBytes(null, new HashMap<String, String>(), 1);
    }
    
    /**
     * Returns the byte array with the encoded XML element and all of its
     * descendent subordinated inner nodes.
     * @param nodes The descendants to omit unless they occur in this set
     *   or null if there is no restriction.
     * @param namespaceUri The namespace URI to prepend to any prefixes. If
     * 	 this is empty, attribute namespace names will start with "xmlns:" as
     *   with the original XML document.
     * @param encodingType The encoding type.
     * @return The byte sequence.
     * @throws ParseException On errors.
     */
    private final byte[] encodeBytes(final NodeSet nodes, final Map<String, String> namespaceUri, final int encodingType) throws ParseException {
    	ExposedByteStream out = new ExposedByteStream();
    	
        try {
            Writer writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
            this.writeContent(writer, nodes, namespaceUri, encodingType);
            writer.flush();
            // The exact copy is needed because the internal buffer is usually longer than the
            // written data.
            return out.toByteArray(true);
        } catch (Exception e) {
        	Logger.logException(e);
        	// The error offset is the number of bytes written before the failure.
        	throw new ParseException(e.getMessage(), out.size());
        }
    }
    
    /**
     * Much like {@link XmlElement#toXmlString()} we want to return the XML
     * string in this method as well. However, exceptions will be caught here
     * since the toString() method shall not throw exceptions. In case an
     * exception occurs, the returned string starts with a error description.
     */
    @Override
    public String toString() {
        try {
        	return this.toXmlString();
        } catch (ParseException e) {
        	Logger.logException(e);
        	// toString never throws; on failure it returns an error text instead of XML.
        	return "Could not encode this XML element: " + e;
        }
    }
    
    @Override
    public String getPrefix() {
    	return this.tag.getPrefix();
    }
    
    /**
     * Gets the local name of this tag which is the name without the namespace
     * prefix if present.
     * @return The XML tag name.
     */
    @Override
    public String getLocalName() {
        return tag.getLocalName();
    }
    
    /**
     * Gets the value of a specified attribute without namespace URI.
     * @param name The attribute name.
     * @return The value for this name or null if this name does not exist.
     */
    public String getAttribute(final String name) {
    	return this.tag.getAttribute(name);
    }

    /**
     * Gets the all known attribute names as an iterator.
     * @return The iterator to all attribute names.
     */
    public Iterator<String> getAttributeNames() {
    	return this.tag.getAttributeNames();
    }
    
    /**
     * Adds an attribute to the list of attributes of this node.
     * @param attribute A prefixed name in the attribute name space.
     */
    public void addAttribute(final PrefixedName attribute) {
    	this.tag.addAttribute(attribute);
    }
    
    /**
     * Sets a specified attribute to a specified value.
     * @param name The attribute name.
     * @param value The new attribute value.
     */
    public void setAttribute(final String name, final String value) {
    	this.tag.setAttribute(name, value);
    }
    
    /**
     * Gets a prefixed name for a specified attribute name.
     * @param name The attribute name.
     * @return The prefixed name. The name attribute is the prefix and the
     * 		value attribute is the attribute value.
     */
    public PrefixedName getAttributeNode(final String name) {
    	return this.tag.getAttributeNode(name);
    }
    
    /**
     * Gets a map of all known namespace prefixes and URIs.
     * This does also include namespaces from ancestor nodes. In XML, the
     * prefixes from the same element or and ancestor element are inherited,
     * thus an element can use a prefix that has only been defined at the
     * parent element.
     * @return The namespace map.
     */
    @Override
    public NavigableMap<String, String> getNamespaces() {
        NavigableMap<String, String> result = new TreeMap<>();
        XmlNodeBase parentNode = this.getParent();
    		
        if (null != parentNode) {
            NavigableMap<String, String> parentNs = parentNode.getNamespaces();
            // The parent's map is copied first, so a prefix declared on this tag overrides the
            // same prefix inherited from an ancestor.
            if (null != parentNs) result.putAll(parentNs);
        }
    	
    	result.putAll(this.tag.getNamespaces());

    	return result;
    }

    /**
     * Returns all namespaces with prefixes used in this node or its attributes
     * in the prefixes set. If the default namespace is used, the prefix set
     * includes the empty string.
     * @param prefixes The outgoing prefix set.
     */
    private final void collectPrefixes(final Set<String> prefixes) {
    	// Default attribute prefix if any.
    	String prefix = this.getPrefix();
    	if (prefix == null) {
    		// An unprefixed element records the empty string, so the default namespace counts as
    		// used.
    		prefixes.add("");
    	} else {
    		prefixes.add(prefix);
    	}
    	
    	// All prefixes from attribute prefixes.
    	Iterator<?> itr = this.tag.getAttributeEntries();
    	while (itr.hasNext()) {
    		prefix = ((PrefixedName) ((Map.Entry<?, ?>) itr.next()).getValue()).getPrefix();
    		
    		if (null != prefix) {
    			prefixes.add(prefix);
    		}
    	}
    }
    
    @Override
    public String lookupNamespaceUri(final String prefix) {
    	// The xml prefix is always bound to the fixed XML namespace and cannot be redeclared on a
    	// tag.
    	if ("xml".equals(prefix)) return "http://www.w3.org/XML/1998/namespace";
    	String result = this.tag.getNamespaces().get(prefix);
        if (result == null) {
        	XmlNodeBase parentNode = this.getParent();
        	// The search goes up through ancestor elements but stops below the document node,
        	// returning null if no element declares the prefix.
        	if (null != parentNode && !(parentNode instanceof XmlDocument)) {
        		return parentNode.lookupNamespaceUri(prefix);
        	}
        }
    	return result;
    }
    
    public void setNamespace(final String prefix, final String namespaceUri) {
    	this.tag.putNamespace(prefix, namespaceUri);
    }
    
    /**
     * Gets the XML text content. That is the encoded text between the opening
     * and the closing tag.
     * @return The XML text content.
     * @throws ParseException On unspecified errors.
     */
    public String getTextContent() throws ParseException {
    	// Only the children are encoded, not this element's own tags, with null namespaces and
    	// mode 1.
    	return this.toXmlString(null, null, 1);
    }
    
    /**
     * Returns an encoded representation of this element's children.
     * @param nodeSet A set of nodes or null if all nodes should be output.
     * @param namespaceUri The namespace URI or null if the original prefixes
     *   should be output.
     * @param encodingType The encoding type.
     * @return The string identifying the child elements.
     * @throws ParseException On internal errors.
     */
    public String toXmlString(
    	final NodeSet nodeSet,
    	final Map<String, String> namespaceUri,
    	final int encodingType) throws ParseException {
    	
    	ExposedByteStream out = new ExposedByteStream();
    
        try {
            Writer writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
            
            this.writeChildren(writer, nodeSet, namespaceUri, encodingType);
            
            writer.flush();
            
            // The internal buffer is read up to size() only, because the bytes after it are not
            // written data.
            return new String(out.toByteArray(), 0, out.size(), StandardCharsets.UTF_8);
        } catch (Exception e) {
        	Logger.logException(e);
        	throw new ParseException(e.getMessage(), out.size());
        }
    }
    
    /**
     * Returns an encoded string representation of this element's children.
     * @param writer To write the children to.
     * @param nodes The subset of nodes or null if all nodes should be output.
     * @param namespaceUri The namespace URI to prepend to any prefixes. If
     * 	 this is empty, attribute namespace names will start with "xmlns:" as
     *   with the original XML document.
     * @param encodingType The encoding type.
     */
    public void writeChildren(
    	final Writer writer,
    	final NodeSet nodes,
    	final Map<String, String> namespaceUri,
    	final int encodingType) throws ParseException, IOException {
    	
    	if (children == null) return;
    	
        for (XmlNode child : this.children) {
    		boolean inNodeSet = true;
        
		    if (null != nodes) {
        		inNodeSet = nodes.contains(child);
        	}

		    // Element children are always visited, even when outside the node set, because their
		    // descendants may be inside it.
		    if (child instanceof XmlElement) {
        		((XmlElement)child).writeContent(writer, nodes, namespaceUri, encodingType);
	        } else {
	        	if (inNodeSet) {
	        		String text = ((XmlText)child).getText(encodingType);

                    // Escape the text unless encoding mode 1 is used.
	        	    if (encodingType != 1) {
	        	        // Entities are first unescaped and then re-escaped, so text that was
	        	        // already escaped is not escaped twice; for example "&amp;lt;" becomes
	        	        // "&lt;" and is written as "&amp;lt;".
	        	        text = StringUtil.unescapeHtmlEntities(text);
	                    int length = text.length();
                        StringBuilder textBuilder = new StringBuilder(length);
	        	        for (int i = 0; i < length; i++) {
	        	            char c = text.charAt(i);
	        	            switch (c) {
	        	            case '<':
	        	                textBuilder.append("&lt;");
	        	                break;
	        	            case '>':
	        	                textBuilder.append("&gt;");
	        	                break;
	        	            case '&':
	        	                textBuilder.append("&amp;");
	        	                break;
	        	            case '\r':
	                            // A carriage return is written as a character reference so that
	                            // XML line-end normalisation does not turn it into a newline.
	                            textBuilder.append("&#xD;");
	                            break;
	        	            default:
	        	                textBuilder.append(c);
	        	            }
	        	        }
                        text = textBuilder.toString();
	        	    }
		            writer.write(text);
	        	}
	        }
        }
    }
    
    /**
     * Gets the trimmed text of the text child of an element. If more than
     * one child nodes of type XmlText are present, only the first is used.
	 * @return The text content or null if no text has been found.
	 */
    public String getTextValue() {
    	XmlText node = this.getTextNode();
    	return null == node ? null : node.getTrimmedText();
    }
    
    @Override
    public XmlElement clone() {
        return this.clone(true);
    }

    /**
     * Clones this element and its element descendants.
     * @param declareInherited True if the namespaces in scope are declared on the clone's tag;
     *   descendants inherit them from the clone instead.
     * @return The clone.
     */
    private XmlElement clone(final boolean declareInherited) {
        XmlElement clone = new XmlElement();
        clone.tag = this.tag.clone();
        clone.tag.setOwner(clone);
        if (this.children != null) {
        	clone.children = new NodeSet();
            for (XmlNode child : this.children) {
        		// Element children are cloned and attached to the clone; text children are shared
        		// and keep the original as their parent.
        		if (child instanceof XmlElement) {
        			XmlElement childClone = ((XmlElement) child).clone(false);
        			clone.children.add(childClone);
        			childClone.setParent(clone);
        		} else {
        			clone.children.add(child);
        		}
            }
        }

        // Every namespace in scope, including inherited ones, is declared on the clone's own tag,
        // so the clone resolves its prefixes when detached.
        if (declareInherited) this.getNamespaces().forEach(clone::setNamespace);
        
        return clone;
    }
    
    /**
     * A byte array output stream which exposes its internal buffer.
     */
    private class ExposedByteStream extends ByteArrayOutputStream {
        /**
         * Exposes the internal buffer.
         * @return The internal buffer.
         */
        @Override
        public synchronized byte[] toByteArray() {
            // This returns the live buffer with no copy and no trimming; only the first size()
            // bytes are valid.
            return this.buf;
        }
        
        /**
         * Builds a byte array with an exact length of the written bytes.
         * @param exact True if the buffer should be truncated to its number
         *   of bytes.
         * @return The buffer with the exact size.
         */
        public byte[] toByteArray(final boolean exact) {
        	if (!exact) return this.toByteArray();
        	// count is the number of bytes written, so the result holds exactly the output.
        	byte[] result = new byte[count];
	        System.arraycopy(this.buf, 0, result, 0, count);
	        return result;
        }
    }
}

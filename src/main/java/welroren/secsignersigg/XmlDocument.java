/*
 * Wraps one root element as a document node. Its child set holds just that element and its
 * attribute set is always empty. Namespace lookup, string serialization and writing are passed
 * straight to the element. XmlParser makes this node the root's parent.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.Writer;
import java.text.ParseException;
import java.util.NavigableMap;

public class XmlDocument extends XmlNodeBase {
    
    private XmlElement element;
    
    public XmlDocument(XmlElement element) {
        this.element = element;
    }

    @Override
    public NodeSet getAttributes() {
        return new NodeSet();
    }

    /**
     * Refer {@link XmlElement#getChildNodes()}
     */
    @Override
    public NodeSet getChildNodes() {
        NodeSet result = new NodeSet();
        // The root element is the document's only child, so child and descendant axes taken from
        // the document start at that element.
        result.add((XmlNode) element);
        return result;
    }

    @Override
    public String lookupNamespaceUri(String namespacePrefix) {
        return element.lookupNamespaceUri(namespacePrefix);
    }

    @Override
    public NavigableMap<String, String> getNamespaces() {
        return null;
    }

    @Override
    public String toXmlString() throws ParseException {
        return element.toXmlString();
    }

    @Override
    public void writeTo(Writer os) throws ParseException, IOException {
        element.writeTo(os);
    }

    /**
     * Gets the encapsulated XML element.
     */
    public XmlElement getElement() {
        return element;
    }
}

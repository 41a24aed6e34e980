package welroren.secsignersigg;

import java.io.IOException;
import java.io.Writer;
import java.text.ParseException;
import java.util.NavigableMap;

/**
 * The base class for the XML node classes.
 *
 */
public abstract class XmlNodeBase extends XmlNode {
    /**
     * Returns the node encoded by an XML string.
     * @return The encoded node.
     * @throws ParseException On transformation errors or if this node object
     *   is not supported.
     */
    public abstract String toXmlString() throws ParseException;

    /**
     * Writes a node encoded by an XML string to the output.
     * @param writer To write to.
     * @throws ParseException On transformation errors or if this node object
     *   is not supported.
     * @throws IOException On writing errors.
     */
    public abstract void writeTo(Writer writer) throws ParseException, IOException;
    
    /**
     * Gets a map with all namespace prefixes and their namespace URIs
     * that are associated with the tree starting with this node.
     * @return The namespace map.
     */
    public abstract NavigableMap<String, String> getNamespaces();
}

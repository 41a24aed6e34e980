package welroren.secsignersigg;

import java.util.Objects;

/**
 * XML text node. The text can be escaped once in the constructor.
 */
public class XmlText extends XmlNode {

    private String text;

    /**
     * Creates a new text node with the text as given, without escaping.
     *
     * @param text The text of the node.
     */
    public XmlText(String text) {
        this(text, false);
    }

    /**
     * Creates a new text node. If requested, XML markup characters and non-ASCII characters are escaped
     * by {@link StringUtil#escapeXmlNonAscii(String)}.
     *
     * @param text
     * @param escape If true, <code>text</code> is escaped; otherwise it is stored as given.
     */
    public XmlText(String text, boolean escape) {
        // Escaping happens only here. getText returns the stored text, escaped or not.
        this.text = escape ? StringUtil.escapeXmlNonAscii(text) : text;
        Objects.requireNonNull(text, "Text of XmlTextNode is null.");
    }

    public String getText() {
        return text;
    }

    /**
     * Trims, then unescapes HTML entities. getTrimmedEscapedText unescapes XML entities instead.
     * Both return null after dispose.
     */
    public String getTrimmedText() {
        return null == text
                ? null
                : StringUtil.unescapeHtmlEntities(text.trim());
    }

    public String getTrimmedEscapedText() {
        return null == text
                ? null
                : StringUtil.unescapeXmlEntities(text.trim());
    }

    /**
     * @see XmlElement#getChildNodes()
     */
    @Override
    public NodeSet getChildNodes() {
        return new NodeSet();
    }

    @Override
    public NodeSet getAttributes() {
        return new NodeSet();
    }

    /**
     * Get the text of this node.
     *
     * @param options conversionOption - ignored
     *
     * @return The text of this node as stored.
     */
    public String getText(int options) {
        return text;
    }

    /**
     * @return A new text node with the same text.
     */
    @Override
    public Object clone() {
        // The clone takes the stored text without escaping it again, so escaped text is not
        // escaped twice.
        return new XmlText(text);
    }

    @Override
    public String toString() {
        return getText();
    }

    /**
     * Releases the text when the node is disposed.
     */
    @Override
    public void dispose() {
        super.dispose();
        // After this, getText and toString return null.
        text = null;
    }

}

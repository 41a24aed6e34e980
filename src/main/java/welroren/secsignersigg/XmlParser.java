package welroren.secsignersigg;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.ParseException;

/**
 * This class takes care of parsing XML into a tree of elements.
 *
 * The constructor is protected, so the class is used through its static methods or subclasses.
 */
public class XmlParser {

    protected XmlParser() {
        // intentionally empty
    }

    /**
     * Decodes as UTF-8 and scans from index 0, so an XML declaration is skipped like any
     * processing instruction and its version and encoding are not checked. If no element closes
     * with an empty stack, the elements still open are returned under a virtual "xml" root instead
     * of failing.
     */
    public static XmlElement parse(byte[] source) throws ParseException {
        String content = StringUtil.decodeBytes(source, "UTF-8");
        Pair<XmlElement, ElementStack> result = buildTree(content, 0);
        XmlElement root = result.getKey();
        ElementStack stack = result.getValue();
        if (null == root) {
            // If no root element was found, the elements still open are wrapped in a virtual root element.
            root= new XmlElement(null, "xml");
            while (stack.size() > 0) {
                // The stack pops innermost first and each element is inserted at index 0, so the
                // children end up ordered from outermost to innermost.
                root.addChild(0, stack.pop());
            }
        }
        stack.clear();
        // Create an empty document node to be able to resolve inherited name spaces.
        root.setParent(new XmlDocument(root));
        return root;
    }

    /**
     * Parse XML. If the document root tag contains an "encoding" attribute, the document will be decoded with this
     * encoding. If this "encoding" differs in a document, that was decoded with another charset, the document will be
     * decoded once more with the encoding given by the XML attribute.
     *
     * @param source    The source bytes to decode. Will be used again, if the document cannot be decoded as intended
     *                  and has to be decoded a second time.
     * @param charsetName The character set to use to decode this document. If null, UTF-8 is used.
     * @param changeCharset If true, the document is decoded again with its declared encoding.
     *
     * @return The XML document as a tree structure. Caller must handle exceptions.
     */
    public static XmlElement parse(byte[] source, String charsetName, boolean changeCharset) throws ParseException {
        if (null == source) throw new ParseException("Cannot decode XML, because XML data is null.", 0);
        if (null == charsetName) {
            charsetName = "UTF-8";
        }
        String content = StringUtil.decodeBytes(source, charsetName);
        return parseDecoded(content, source, charsetName, changeCharset);
    }

    /**
     * Same as the three-argument form with changeCharset true, so a declared encoding that differs
     * from charsetName causes a second decoding.
     */
    public static XmlElement parse(byte[] source, String charsetName) throws ParseException {
        if (null == source) throw new ParseException("Cannot decode XML, because XML data is null.", 0);
        if (null == charsetName) {
            charsetName = "UTF-8";
        }
        String content = StringUtil.decodeBytes(source, charsetName);
        return parseDecoded(content, source, charsetName, true);
    }

    public static XmlElement parseUtf8(byte[] source) throws ParseException {
        return parse(source, "UTF-8");
    }

    /** Calls itself again with the declared encoding, if the document was decoded with another charset.
     *
     * @param content The source already decoded. Will be used again, if the document cannot be decoded as intended
     *                and has to be decoded a second time.
     * @param source
     * @param charsetName The character set that was used to decode this document.
     * @return The XML document as a tree structure. Caller must handle exceptions.
     */
    public static XmlElement parseDecoded(String content, byte[] source, String charsetName, boolean changeCharset)
            throws ParseException {
        // Unlike parse(byte[]), this checks the declaration and fails when no root element is
        // closed.
        int start = 0;
        int end = 0;
        String encoding = "UTF-8";
        // The declaration is searched anywhere in the content, not only at its start.
        start = content.indexOf("<?xml");
        if (0 <= start) {
            end = content.indexOf("?>", start);
            if (0 > end) {
                throw new ParseException("End of XML version tag not found", 0);
            } else {
                // start + 2 drops "<?", so for "<?xml version="1.0"?>" the tag text is "xml
                // version="1.0"".
                String top = content.substring(start + 2, end);
                // end now points just past "?>"; parsing of elements starts there.
                end += 2;
                XmlTag tag = new XmlTag(top);
                if (!tag.getLocalName().equals("xml")) {
                    throw new ParseException("Invalid XML start line: " + top, 0);
                } else if (!("1.0" .equals(tag.getAttribute("version")))) {
                    // We support only XML version 1(.0). So if not explicitly set to 1.0, parsing fails.
                    throw new ParseException("Unsupported XML version: " + top, 0);
                }
                // Null when the declaration has no encoding attribute, which skips the check
                // below.
                encoding = tag.getAttribute("encoding");
            }
        }

        // If there is an "encoding" attribute set to a different encoding, the document was not correctly decoded.
        // Then we decode it again with this encoding.
        // Returns recursively if the charset has to be changed.
        if (changeCharset && null != encoding) {
                // Only reachable when parseDecoded is called directly with a null charset name.
                if (null == charsetName) {
                    Logger.logWarning("Unknown which character set 'null' was used to decode the XML document. " +
                        "Will decode it again if its encoding '" + encoding + "' is specified within the document.");
                    // No encoding is named "<unknown>", so a declared encoding normally triggers a
                    // second decoding.
                    charsetName = "<unknown>";
                }
                // Names are compared case-insensitively, so "utf-8" matches "UTF-8".
                if (!charsetName.equalsIgnoreCase(encoding)) {
                    // The source bytes are decoded again instead of re-encoding the string content.
                    if (null == source) {
                        // The decoded string cannot be turned back into the original bytes, so a
                        // second decoding needs the raw source.
                        throw new ParseException("XML decoded with wrong character set (" + charsetName + " instead" +
                                " of " + encoding + "), but original byte array is missing.", 0);
                    }
                    try {
                        String newCharsetName = encoding;
                        // The result MUST be returned.
                        return parseDecoded(new String(source, encoding), source, newCharsetName, changeCharset);
                    } catch(UnsupportedEncodingException uee) {
                        throw new ParseException("Unknown XML encoding " + encoding + ": " + uee, 0);
                    }
                }
        }

        // Zero when there is no declaration, so the whole content is scanned.
        start = end;

        Pair<XmlElement, ElementStack> result = buildTree(content, start);
        XmlElement root = result.getKey();
        ElementStack stack = result.getValue();
        stack.clear();
        if (null == root) {
            // An unclosed root, or a document whose only element is empty like <a/>, ends here,
            // because empty elements are never pushed.
            throw new ParseException("Root element could not be found in xml document.", 0);
        }

        // Create an empty document node to be able to resolve inherited name spaces.
        root.setParent(new XmlDocument(root));
        return root;
    }


    /** Build the tree structure.
     *
     * @param content decoded document to parse
     * @param start   position to start parsing
     * @return        The first element found or <code>null</code> (and the remaining stack)
     */
    private static Pair<XmlElement, ElementStack> buildTree(String content, int start) throws ParseException {
        // Returns the element that was closed when the stack became empty, or null, together with
        // the elements still open.
        int length = content.length();

        XmlElement current = null;
        int tagRightBracket;
        char ch;
        int position = start;

        // Start position of text in parent's contents (text between child elements or between start and end tag).
        int textStart = 0;

        // As long as the current character is not a start tag ('<'), current characters will be text.
        boolean hasText = false;

        // Stack, to take care of wrong nesting.
        ElementStack stack = new ElementStack();

        // The element that is returned - if found
        XmlElement root = null;

        // If there is a comment in a text node, comment chars will be skipped.
        // Only the range of the last comment found is kept.
        int cstart = -1;
        int cend = -1;

        // For filling the text of nodes.
        StringBuilder sb;
        String newText;

        while (position < length) {
            ch = content.charAt(position++);
            if (ch == '<') {
                // position now points after the character following '<'; position - 2 is the index
                // of '<' itself.
                ch = content.charAt(position++);

                // </tag>: end of tag
                // Because we do not parse the DTD we do not support entity definitions of entities,
                // that contain unbalanced elements. Text nodes will be filled here.
                if (ch == '/') {
                    // End of current element reached
                    if (hasText) {
                        hasText = false;
                        // The text runs from textStart up to the '<' at position - 2; for
                        // "<a>hi</a>" that is indexes 3 and 4.
                        sb = new StringBuilder(position + 2 - textStart);
                        for (int charPos = textStart; charPos < position - 2; ++charPos) {
                            // On reaching the last recorded comment, jump to the first character
                            // after its "-->".
                            if (charPos == cstart) {
                                charPos = cend;
                                if (charPos >= position - 2) {
                                    break;
                                }
                            }
                            ch = content.charAt(charPos);
                            // A CR LF pair is stored as a single LF.
                            if (ch == '\r') {
                                sb.append('\n');
                                ch = content.charAt(charPos++);
                                if (ch != '\r' && ch != '\n') {
                                    sb.append('\r');
                                }
                            } else {
                                sb.append(ch);
                            }
                        }
                        newText = sb.toString();
                        // hasText is only set while the stack is not empty, so peek has an element
                        // here.
                        stack.peek().addText(new XmlText(newText), false);
                    }
                    // Skip end tag.
                    while (content.charAt(position++) != '>');
                    // The end tag name is not compared with the open element; whatever is on top
                    // is closed.
                    current = stack.pop();
                    // Only the first element to close with an empty stack becomes the root;
                    // anything after it is not parsed.
                    if (stack.size() == 0) {
                        // The root element is closed, there should not be anything more.
                        root = current;
                        break;
                    }
                    continue;
                }

                // <!-- comment
                if (ch == '!' && content.charAt(position+1) == '-') {
                    cstart = position-2; // Include <
                    // Search for -->
                    while (!(content.charAt(position  ) == '-' &&
                             content.charAt(position+1) == '-' &&
                             content.charAt(position+2) == '>' )) {
                        ++position;
                    }
                    // A comment does not end the current text run; its range is cut out when the
                    // text is collected.
                    cend = position + 3; // Behind >
                    position += 3; // Skip
                    continue;
                }

                // Text before a start tag or other markup is flushed first, so it precedes the new
                // child in the parent.
                if (hasText) {
                    hasText = false;
                    sb = new StringBuilder(position + 2 - textStart);
                    for (int charPos = textStart; charPos < position - 2; ++charPos) {
                        // If we are inside a comment, comment chars will be skipped.
                        if (charPos == cstart) {
                            charPos = cend;
                            if (charPos >= position - 2) {
                                break;
                            }
                        }
                        ch = content.charAt(charPos);
                        if (ch == '\r') {
                            sb.append('\n');
                            ch = content.charAt(charPos++);
                            if (ch != '\r' && ch != '\n') {
                                sb.append('\r');
                            }
                        } else {
                            sb.append(ch);
                        }
                    }
                    newText = sb.toString();
                    stack.peek().addText(new XmlText(newText), false);
                }

                // Skip tag, so we can fetch the right bracket and perhaps data
                tagRightBracket = position - 1;
                while (content.charAt(position++) != '>');

                // A PI starts with '<?' and ends with '?'
                // Skip it.
                if (ch == '?') {
                    continue;
                }

                if (ch == '!') {
                    // DTD, entity definition or CDATA block, which is also swallowed and if it is a CDATA block,
                    // it will be put into the parent element as element data.
                    String entityContent = content.substring(tagRightBracket-1, position);
                    if (entityContent.startsWith("<![CDATA[")) {
                        // A '>' inside the CDATA stops the tag scan early, e.g. "<![CDATA[a>b]]>"
                        // yields "<![CDATA[a>", so the real "]]>" is searched for.
                        if (!entityContent.endsWith("]]>")) {
                            // Read until the end of this data block and add it to the content.
                            int endCdata = content.indexOf("]]>", position);
                            entityContent = content.substring(tagRightBracket-1, endCdata + 3);
                            // Skip to the end of content.
                            position = endCdata + 3;
                        }
                        // 9 is the length of "<![CDATA[" and 3 that of "]]>", leaving only the
                        // character data.
                        stack.peek().addText(new CDataNode(entityContent.substring(9, entityContent.length()-3)), false);
                    }
                    // Skip !DOCTYPE or <!ENTITY...>
                    continue; // while (position < length)
                }

                // Found element start
                String tagStr = content.substring(tagRightBracket, position - 1);

                // Empty elements (<elem/>) and processing instructions are not pushed onto the stack.
                XmlTag tag = new XmlTag(tagStr);
                current = new XmlElement(tag);
                if (stack.size() > 0) {
                    // The first element has no parent here; each later one is attached to the open
                    // element on top of the stack.
                    stack.peek().addChildNoCheck(current);
                }
                if (!tag.isEmptyElement() && !tag.isProcessingInstruction()) {
                    stack.push(current);
                }
            } else {
                // Text starts at the first character that is not markup inside an open element.
                if (!hasText && stack.size() > 0) {
                    hasText = true;
                    // position already points past this character.
                    textStart = position-1;
                }
            }
        }
        return Pair.of(root, stack);
    }


    /**
     * Parses an XML document. Returns the root element.
     * @param source                The source bytes to decode.
     * @param sourceLength          The length of the XML document within the byte array.
     * @param defaultCharsetName    The character set to use to decode this document. If null, UTF-8 is used.
     * @return                      The XML document as a tree structure.
     */
    public static XmlElement parseBytes(byte[] source, long sourceLength, String defaultCharsetName) throws ParseException {
        if (null == source) throw new ParseException("Cannot decode XML, because XML data is null.", 0);
        if (defaultCharsetName == null) {
            defaultCharsetName = "UTF-8";
        }
        Charset charset;
        try {
            // Charset.forName throws for unknown or illegal names; the fallback decodes to a
            // string and parses without changing the charset.
            charset = Charset.forName(defaultCharsetName);
        } catch (Exception e) {
            // The charset is not known here, so the document is decoded to a string first.
            Logger.logException(e);
            return parseDecoded(StringUtil.decodeBytesRange(source, 0, (int) sourceLength, defaultCharsetName), source, defaultCharsetName, false);
        }
        int start = 0;
        int end = 0;

        // For correct matching.
        byte[] CDATA_END = "]]>".getBytes(charset);
        byte[] START_TAG = "<?xml".getBytes(charset);
        byte[] END_TAG = "?>".getBytes(charset);

        // Find the <?xml ... ?> header with encoding.
        String charsetName = defaultCharsetName;
        String encoding;
        start = ArrayUtils.indexOf(START_TAG, source);

        // If there is a start declaration of the XML, we read until the end.
        if (0 <= start) {
            end = ArrayUtils.indexOf(END_TAG, source, start);
            if (0 > end) {
                throw new ParseException("End of XML version tag not found", 0);
            }
            // start + 2 skips "<?", as in parseDecoded.
            String top = new String(source, start+2, end-(start+2), charset);
            end += 2;
            XmlTag xmlTag = new XmlTag(top);
            if (!xmlTag.getLocalName().equals("xml")) {
                throw new ParseException("Invalid XML start line: " + top, 0);
            } else if (!("1.0").equals(xmlTag.getAttribute("version"))) {
                // We support only XML version 1(.0). So if not explicitly set to 1.0, parsing fails.
                throw new ParseException("Unsupported XML version: " + top, 0);
            }
            // Without a declared encoding the default charset is used for all text and tags.
            encoding = xmlTag.getAttribute("encoding");
            if (null == encoding) {
                encoding = charsetName;
            }
        } else {
            // If not, the defaultCharsetName is used.
            encoding = charsetName;
        }

        int startPos = end;
        int position = startPos;
        // Bytes beyond sourceLength are not scanned.
        int length = (int) sourceLength;

        XmlElement current = null;
        int tagRightBracket;
        byte ch;

        // Start position of text in parent's contents (text between child elements or between start and end tag).
        int textStart = startPos;

        // As long as the current character is not a start tag ('<'), current characters will be text.
        boolean hasText = false;

        // Stack, to take care of wrong nesting.
        ElementStack stack = new ElementStack();

        // The element that is returned - if found
        XmlElement root = null;

        // If there is a comment in a text node, comment chars will be skipped.
        // Only the range of the last comment found is kept.
        int cstart = -1;
        int cend = -1;

        String nodeBytes;
        // An unknown declared encoding makes Charset.forName throw a runtime exception, not a
        // ParseException. The source is not decoded again; each tag and text slice is decoded with
        // this charset.
        Charset encodingCharset = Charset.forName(encoding);

        while (position < length) {
            ch = source[position++];
            if (ch == '<') {
                ch = source[position++];

                // </tag>: end of tag
                // Because we do not parse the DTD we do not support entity definitions of entities,
                // that contain unbalanced elements. Text nodes will be filled here.
                if (ch == '/') {
                    // End of current element reached
                    if (hasText) {
                        hasText = false;
                        // position - 2 is the index of '<' that ends the text.
                        XmlText xt = readText(source, textStart, position, cstart, cend, encodingCharset);
                        stack.peek().addText(xt, false);
                    }
                    // Skip end tag.
                    while (source[position++] != '>');
                    current = stack.pop();
                    if (stack.size() == 0) {
                        // The root element is closed, there should not be anything more.
                        root = current;
                        break;
                    }
                    continue;
                }

                // <!-- comment
                if (ch == '!' && source[position+1] == '-') {
                    cstart = position-2; // Include <
                    // Search for -->
                    while (!(source[position  ] == '-' &&
                             source[position+1] == '-' &&
                             source[position+2] == '>' )) {
                        ++position;
                    }
                    cend = position + 3; // Behind >
                    position += 3; // Skip
                    continue;
                }

                if (hasText) {
                    hasText = false;
                    XmlText xt = readText(source, textStart, position, cstart, cend, encodingCharset);
                    stack.peek().addText(xt, false);
                }

                // Skip tag, so we can fetch the right bracket and perhaps data
                tagRightBracket = position - 1;
                while (source[position++] != '>');

                // A PI starts with '<?' and ends with '?'
                // Skip it.
                if (ch == '?') {
                    continue;
                }

                if (ch == '!') {
                    // DTD, entity definition or CDATA block, which is also swallowed and if it is a CDATA block,
                    // it will be put into the parent element as element data.
                    nodeBytes = new String(source, tagRightBracket-1, position-(tagRightBracket-1), encodingCharset);
                    if (nodeBytes.startsWith("<![CDATA[")) {
                        if (!nodeBytes.endsWith("]]>")) {
                            // Read until the end of this data block and add it to the content.
                            int endCdata = ArrayUtils.indexOf(CDATA_END, source, position);
                            nodeBytes = new String(source, tagRightBracket-1, endCdata + 3 - (tagRightBracket-1), encodingCharset);
                            // Skip to the end of content.
                            position = endCdata + 3;
                        }
                        // Strips the 9 characters of "<![CDATA[" and the 3 of "]]>".
                        stack.peek().addText(new CDataNode(nodeBytes.substring(9, nodeBytes.length()-3)), false);
                    }
                    // Skip !DOCTYPE or <!ENTITY...>
                    continue; // while (position < length)
                }

                // Found element start
                nodeBytes = new String(source, tagRightBracket, position - 1 - tagRightBracket, encodingCharset);

                // Empty elements (<elem/>) and processing instructions are not pushed onto the stack.
                XmlTag tag = new XmlTag(nodeBytes);
                current = new XmlElement(tag);
                if (stack.size() > 0) {
                    stack.peek().addChildNoCheck(current);
                }
                if (!tag.isEmptyElement() && !tag.isProcessingInstruction()) {
                    stack.push(current);
                }
            } else {
                // Text starts at the first byte that is not markup inside an open element.
                if (!hasText && stack.size() > 0) {
                    hasText = true;
                    textStart = position-1;
                }
            }
        }
        // Without a closed root element the document is invalid.
        stack.clear();
        // Unlike parse(byte[]), open elements are not wrapped in a virtual root.
        if (null == root) {
            throw new ParseException("Root element could not be found in xml document.", 0);
        }

        // Create an empty document node to be able to resolve inherited name spaces.
        root.setParent(new XmlDocument(root));

        return root;
    }


    /**
     * Reads the text within text nodes from start to end, skipping the comment between cstart and cend.
     */
    private static XmlText readText(byte[] bytes, int start, int end, int cstart, int cend, Charset charset) {
        byte ch;

        // XmlText node that will be returned.
        XmlText xt;

        // Where the current run of copied bytes starts
        int blockStart = -1;
        // For collecting the text bytes.
        ByteArrayStringBuilder sb;

        int textStart = start;

        // Collect text between start and end and put it into xt
        sb = new ByteArrayStringBuilder(end + 2 - textStart);
        for (int charPos = textStart; charPos < end - 2; ++charPos) {
            // If we are inside a comment, comment chars will be skipped.
            if (charPos == cstart) {
                // Bytes collected before the comment are flushed, because the copy restarts after
                // it.
                if (blockStart > -1) {
                    // Store text until the comment starts
                    sb.appendBytes(bytes, blockStart, charPos-blockStart);
                    blockStart = -1;
                }
                charPos = cend;
            }
            ch = bytes[charPos];
            // A CR LF pair is stored as a single LF; the pending run is flushed first so the bytes
            // keep their order.
            if (ch == '\r') {
                if (blockStart > -1) {
                    // Store text until the CRLF (CR) starts
                    sb.appendBytes(bytes, blockStart, charPos-blockStart);
                    blockStart = -1;
                }

                sb.appendByte((byte) '\n');
                ch = bytes[charPos++];
                if (ch != '\r' && ch != '\n') {
                    sb.appendByte(ch);
                }

            } else if (blockStart < 0) {
                // Opens a new run of bytes that are copied unchanged.
                blockStart = charPos;
            }
        }
        if (blockStart > -1) {
            // Store text until the end
            sb.appendBytes(bytes, blockStart, (end-2) - blockStart);
        }
        // Decoding after all runs are joined keeps multi-byte sequences that span runs intact.
        xt = new XmlText(sb.decode(charset));

        return xt;
    }

}

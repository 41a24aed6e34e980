package welroren.secsignersigg;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;

/**
 * <p>
 * Represents a (possibly nested) MIME part object with its MIME header
 * values, its content and its children.
 * </p>
 *
 */
public class MimePart extends MailPart {
    private static final long serialVersionUID = 20210719001L;

    /**
     * A static factory shared by all parsing, used for parts with a filename.
     */
    private static RequestHandler partFactory = null;

    public static void setPartFactory(RequestHandler partFactory) {
        MimePart.partFactory = partFactory;
    }

    public static RequestHandler getPartFactory() {
        return MimePart.partFactory;
    }

    public MimePart(MailPart parent, int mimeType, byte[] content,
            int encType, String name) {
        super(parent);

        setMimeType(mimeType);
        setEncodingType(encType);
        if (null != name) {
            setName(name);
        }
        setDecodedContent(content);

        // UTF-8 based encoding types
        switch (encType) {
        case 0:
        case 1:
        case 14:
            setCharset("utf-8");
            break;
        }
    }

    /**
     * Creates an instance of the calling class with the given parent.
     *
     * @param parent
     *            The parent part of the new part.
     */
    protected MimePart(MailPart parent) {
        super(parent);
    }

    // ===========================================================

    /**
     * Method called by the static {@link #parseStream(MailPart,
     * BufferedInputStream, String, HttpRequest) parseStream} method which is
     * supposed to parse the MIME content for this specific part. The default
     * implementation merely stores the raw MIME content.
     *
     * @param in
     *            The input stream from which to load the content.
     * @param request The HTTP-request which led to the call to this method. Null
     *     if this is not called in the context of a HTTP-request.
     * @throws IOException
     */
    public void parseContent(BufferedInputStream in, HttpRequest request)
            throws IOException {
        // The default reads the stream to its end, so a part parsed this way consumes everything
        // after its header.
        byte[] bytes = StreamUtils.readBytes(in);

        setRawContent(bytes);
    }
    /**
     * Parses a part from the given byte array.
     *
     * @param parent
     *            Parent of the new part or <code>null</code> if there is none.
     * @param data
     *            The bytes of the MIME part (containing both header and
     *            content).
     * @return A new MIME part.
     * @throws IOException
     */
    public static MimePart parseBytes(MailPart parent, byte[] data)
            throws IOException {
        return parseStream(parent, new BufferedInputStream(new ByteArrayInputStream(
                data)), null, null);
    }

    /**
     * This method reads the MIME header fields from the input stream and
     * creates either a simple {@link MimePart}, a {@link MimeMultipart} or a
     * part from the part factory. It reads all the MIME header fields of the
     * message and then calls
     * {@link #parseContent(BufferedInputStream, HttpRequest)} to parse the
     * content.
     *
     * @param parent
     *            The parent entity of the newly created entity or
     *            <code>null</code> if there is none.
     * @param in
     *            The input stream, positioned at the beginning of the MIME
     *            message (the message header fields or MIME header fields).
     * @param topHeaderLine
     *            If the header of the new part is already known, this string
     *            contains that header line. If the method is called with
     *            <code>null</code>, the complete header of the new part is
     *            read from the stream.
     * @param request The HTTP-request which led to the call to this method. Null if
     *     this is not called in the context of a HTTP-request.
     * @return The parsed message part; if necessary there are children below
     *         it.
     * @throws IOException
     */
    public static MimePart parseStream(MailPart parent,
                                       BufferedInputStream in, String topHeaderLine, HttpRequest request)
                    throws IOException {
            ParsedHeaders ph = new ParsedHeaders();

            // With topHeaderLine null, nextLine starts null and the loop reads from the stream.
            if (topHeaderLine == null) {
                    boolean headerRead = false;
                    String nextLine = topHeaderLine;

                    while (true) {
                            String line;
                            if (nextLine != null) {
                                    line = nextLine;
                            } else {
                                    line = HttpMessage.readLine(in);
                                    if (null == line) {
                                            throw new IOException("EOF in MIME header");
                                    }
                            }

                            // Empty lines before the first header line are skipped; the first
                            // empty line after a header ends it.
                            if (!line.isEmpty()) {
                                    headerRead = true;

                                    // Read multi-line header
                                    while (true) {
                                            nextLine = HttpMessage.readLine(in);
                                            if (null == nextLine) {
                                                    throw new IOException("EOF in MIME header");
                                            }
                                            // Lines starting with a space or tab are continuations
                                            // and are joined without the line break.
                                            if ((!nextLine.startsWith(" "))
                                                            && (!nextLine.startsWith("\t"))) {
                                                    break;
                                            }
                                            line = line.concat(nextLine);
                                    }

                                    // A header is parsed only once the next line has been read, so
                                    // that line is carried over as the start of the next header.
                                    parseHeaderLine(line, ph);
                            } else if (headerRead) {
                                    // Empty line after the header fields ends the header
                                    break;
                            }
                    }
            } else {
                    // A known top line stands for the whole header; nothing more is read from the
                    // stream.
                    parseHeaderLine(topHeaderLine, ph);
            }

            // Create the apropriate type of part
            MimePart result;

            if (null == ph.contentType) {
                    result = new MimePart(parent);
            } else {
                    String method = (null == request ? null : request.getPath());

                    if (ph.contentType.startsWith("multipart/")
                                    && (ph.boundary != null)) {
                            // Drops the 10-character "multipart/" prefix: "multipart/mixed" gives
                            // "mixed".
                            String mpType = ph.contentType.substring(10);

                            result = new MimeMultipart(parent, mpType, ph.boundary,
                                            ph.boundaryQuoted);
                    } else if ((null != ph.filename) && (null != MimePart.partFactory)
                                    && ((MimePart.partFactory instanceof DefaultStoreContainerFactory)
                                                    || ((null != method) && method.startsWith(
                                                                    "/rest/signatureportal/"))
                                                    || ((null != method) && method.startsWith(
                                                                    "/rest/portal/")))) {
                            // The factory is used only when it is a DefaultStoreContainerFactory
                            // or the request path is under one of the portal REST paths.
                            result = MimePart.partFactory.process(parent, request);
                    } else {
                            result = new MimePart(parent);
                    }
                    result.setContentType(ph.contentType);
            }

            // Now set all the values that were read from the header fields
            if (null != ph.smimeType) {
                    result.setSmimeType(ph.smimeType);
            }
            if (null != ph.charset) {
                    result.setCharset(ph.charset);
            }
            result.setTransferEncoding(ph.transferEncoding);

            if (null != ph.name) {
                    result.setName(ph.name);
            }
            if (null != ph.filename) {
                    result.setFilename(ph.filename);
            }

            // Parse the content (children or plain content bytes)
            result.parseContent(in, request);

            // Save the content-XXX headers
            ph.contentHeaderBuffer.append("\r\n");
            result.setHeaderBytes(ph.contentHeaderBuffer.toString()
                            .getBytes(StandardCharsets.ISO_8859_1));
            result.setHeaderLines(ph.headerLines);

            result.setContentId(ph.contentId);
            // Save the visible subject
            result.setSubject(ph.subject, false);
            result.setTo(ph.to);

            return result;
    }

    private static void parseHeaderLine(String line, ParsedHeaders ph)
                    throws IOException {
            // ISO-8859-1 maps every byte to one char, so the line round-trips unchanged.
            StreamTokenizer st2 = new StreamTokenizer(new InputStreamReader(
                            new ByteArrayInputStream(line.getBytes(StandardCharsets.ISO_8859_1)),
                            StandardCharsets.ISO_8859_1));

            st2.resetSyntax();
            st2.lowerCaseMode(false);
            st2.wordChars(32, 255);
            st2.quoteChar('\"');
            // Colon, semicolon and equals become separators, so "Content-Type: a/b; charset=x"
            // yields tokens type, a/b, charset, x.
            st2.whitespaceChars(0, 32);
            st2.whitespaceChars(':', ';');
            st2.whitespaceChars('=', '=');

            // Get type
            st2.nextToken();
            if (st2.ttype == StreamTokenizer.TT_EOF) {
                    throw new IOException("No header type: " + line);
            }
            String type = st2.sval.toLowerCase();

            // content-* lines are kept as raw bytes for the part; all others go to headerLines.
            if (type.startsWith("content-")) {
                    ph.contentHeaderBuffer.append(line).append("\r\n");
            } else {
                    ph.headerLines.add(line);
            }

            if (type.startsWith("content-type")) {
                    // Get the MIME type; its parameters follow
                    st2.nextToken();
                    if (st2.ttype == StreamTokenizer.TT_EOF) {
                            throw new IOException("No MIME type: " + line);
                    }
                    // A second Content-Type in the same header is an error.
                    if (null != ph.contentType) {
                            throw new IOException("Two contentTypes");
                    }
                    ph.contentType = st2.sval.toLowerCase();

                    while (true) {
                            st2.nextToken();

                            if (st2.ttype == StreamTokenizer.TT_EOF) {
                                    break;
                            }
                            // A quoted token without a closing quote still has sval set. An
                            // unknown parameter's value is read as a parameter name next.
                            switch (st2.sval.toLowerCase()) {
                            case "boundary":
                                    st2.nextToken();
                                    ph.boundary = st2.sval;
                                    ph.boundaryQuoted = (st2.ttype == '\"');
                                    break;
                            case "charset":
                                    st2.nextToken();
                                    ph.charset = st2.sval;
                                    break;
                            case "name":
                                    st2.nextToken();
                                    ph.name = st2.sval;
                                    break;
                            case "filename":
                                    st2.nextToken();
                                    ph.filename = st2.sval;
                                    break;
                            case "smime-type":
                                    st2.nextToken();
                                    ph.smimeType = st2.sval;
                                    break;
                            }
                    }
            } else if (type.startsWith("content-disposition")) {
                    st2.nextToken();
                    // A disposition with no value is ignored, not rejected.
                    if (st2.ttype == StreamTokenizer.TT_EOF) {
                            return;
                    }
                    while (true) {
                            st2.nextToken();

                            if (st2.ttype == StreamTokenizer.TT_EOF) {
                                    break;
                            }

                            String sc = st2.sval.toLowerCase();

                            if ("filename".equals(sc)) {
                                    st2.nextToken();
                                    ph.filename = st2.sval;
                                    try {
                                            // Reinterprets the file name's ISO-8859-1 bytes as
                                            // UTF-8; invalid sequences become replacement
                                            // characters.
                                            ph.filename = new String(st2.sval
                                                            .getBytes(StandardCharsets.ISO_8859_1),
                                                            StandardCharsets.UTF_8);
                                    } catch (Exception ex) {
                                            Logger.logError("Could not change the decoding of the attached MIME file name"
                                                            + " from ISO-8859-1 to UTF-8. Special characters in the filename in \""
                                                            + ph.filename + "\" may be wrong.");
                                            Logger.logException(ex);
                                    }
                                    // NFC makes composed and decomposed forms of the same name
                                    // compare equal.
                                    ph.filename = Normalizer.normalize(ph.filename,
                                                    Normalizer.Form.NFC);
                            } else if ("name".equals(sc)) {
                                    st2.nextToken();
                                    ph.name = st2.sval;
                            }
                    }
            } else if (type.startsWith("content-transfer-encoding")) {
                    st2.nextToken();
                    if (st2.ttype == StreamTokenizer.TT_EOF) {
                            throw new IOException("No transfer enc: " + line);
                    }
                    ph.transferEncoding = st2.sval;
            } else if (type.startsWith("content-id")) {
                    st2.nextToken();
                    if (st2.ttype == StreamTokenizer.TT_EOF) {
                            throw new IOException("No Content-ID: " + line);
                    }
                    ph.contentId = st2.sval;
            } else if (type.startsWith("subject")) {
                    // Drops the 8-character "Subject:" prefix; this assumes no space before the
                    // colon.
                    ph.subject = MimeCodec
                                    .decodeHeader(line.substring(8).trim());
            } else if ("to".equals(type)) {
                    // Only a header named exactly "to" matches; the 3-character "To:" is cut off.
                    ph.to = line.substring(3).trim();
            }
            // ignore all other headers
    }
}

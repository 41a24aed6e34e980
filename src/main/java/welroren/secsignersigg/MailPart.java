package welroren.secsignersigg;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A (possibly nested) MIME part of a mail message. This class is used as a
 * Swing tree node and also in the MIME parser.
 */
public class MailPart extends DefaultMutableTreeNode {

    /**
     * internal MIME type code, derived from the content type
     */
    private int mimeType = 0;

    /**
     * Content-Type: MIME header of this part
     */
    private String          contentType;

    /**
     * Content-Disposition value such as "attachment" or "inline"; when set, encodeContent writes a
     * Content-Disposition header with a filename taken from filename or, failing that, name.
     */
    private String          disposition;

    /**
     * the optional name parameter of the Content-Type header
     */
    private String          name;

    /**
     * the optional filename parameter, written to the Content-Type and
     * Content-Disposition headers
     */
    private String          filename;

    /**
     * Charset parameter of the Content-Type header. getDecodedText prefers it over the caller's
     * default, and quoted-printable encoding uses it, falling back to us-ascii when it is null.
     */
    private String          charset;

    /**
     * the optional Content-Id header value
     */
    private String          contentId;

    /**
     * Content-Transfer-Encoding: MIME header of this part
     */
    private String          transferEncoding;

    /**
     * 0: binary, 1: quoted-printable, 2: base64, 3: no transfer encoding
     * header, 4: 8bit
     */
    private int             encodingType     = 0;

    /**
     * Length of the raw, transfer-encoded content as last set by setRawContent; toString shows it
     * as a size. encodeContent does not update it.
     */
    private int             contentSize;

    /**
     * Raw MIME content bytes, i.e. transfer-encoded
     */
    private byte[]          rawContent;

    /**
     * byte array containing the (8-bit) MIME header of this part
     */
    private byte[]          headerBytes;

    /**
     * Header lines of this part, each without its CRLF. getHeaderBytes rebuilds the header from
     * them, and getHeaderValue matches them by prefix.
     */
    private List<String>    headerLines;

    /**
     * Decoded MIME content bytes, i.e. without transfer encoding
     */
    private byte[]          decodedContent;

    /**
     * Own child list used instead of the one in DefaultMutableTreeNode, so every child accessor
     * below is overridden to use it.
     */
    private List<TreeNode>  children         = new ArrayList<TreeNode>();

    /**
     * Own parent reference, kept apart from the superclass field; getParent, setParent and
     * removeFromParent only touch this field.
     */
    private MailPart        parent;

    /**
     * > 0 if this part contains a different MIME type than specified by
     * contentType, e.g. it is an S/MIME part, but the content-type specifies
     * application/octet-stream. The actual MIME type is given as follows: 0 or
     * not set: MimeType is determined by contentType, 1: signed by S/MIME, 2:
     * encrypted by S/MIME
     */
    private int             smimeType        = 0;

    /**
     * Set to true if the signature(s) were validated.
     */
    private boolean         verified;

    /**
     * Subject written by getHeaderBytes in place of the original Subject line, but only while
     * subjectChanged is true.
     */
    private String          subject;

    /**
     * Set to true if any alias was applied to the subject.
     */
    private boolean         subjectChanged;

    /**
     * Comma-separated To header value. replaceToAddresses needs it to be non-null.
     */
    private String          to;

    /**
     * Set to true if any alias was applied to the to address.
     */
    private boolean         toChanged;

    /**
     * The parent is only recorded here; the caller still has to add this part to the parent with
     * addChild.
     */
    public MailPart(MailPart parent) {
        this.parent = parent;
    }

    public void addChild(MailPart child) {
        children.add(child);
    }

    @Override
    public Enumeration<TreeNode> children() {
        return Collections.enumeration(children);
    }

    @Override
    public boolean getAllowsChildren() {
        return true;
    }

    @Override
    public TreeNode getChildAt(int childIndex) {
        return children.get(childIndex);
    }

    @Override
    public int getChildCount() {
        return children.size();
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    @Override
    public int getIndex(TreeNode node) {
        for (int i = 0; i < children.size(); i++) {
            // Matching uses equals. The first equal child wins, and -1 means the node is not a
            // child.
            if (children.get(i).equals(node)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public TreeNode getParent() {
        return parent;
    }

    @Override
    public boolean isLeaf() {
        return children.isEmpty();
    }

    @Override
    public void insert(MutableTreeNode child, int index) {
        // Throws IndexOutOfBoundsException when index is outside 0..getChildCount(). The child's
        // parent is not updated.
        children.add(index, child);
    }

    @Override
    public void remove(int index) {
        children.remove(index);
    }

    @Override
    public void remove(MutableTreeNode node) {
        // Removes only the first equal entry. The child's own parent reference is left unchanged.
        children.remove(node);
    }

    /**
     * Does nothing on purpose, so the node label always comes from toString() and never from a
     * user object.
     */
    @Override
    public void setUserObject(Object object) {
        /* ignore */
    }

    @Override
    public void removeFromParent() {
        // Only clears this part's parent reference; the former parent still lists this part among
        // its children.
        parent = null;
    }

    @Override
    public void setParent(MutableTreeNode newParent) {
        // Throws ClassCastException unless newParent is a MailPart or null.
        parent = (MailPart) newParent;
    }

    public void setRawContent(byte[] content) {
        rawContent = content;
        // Throws NullPointerException on null content. The size shown by toString always follows
        // the last raw content set here.
        contentSize = content.length;
    }

    /**
     * Sets the decoded content, i.e. content that is to be encoded with the
     * configured transfer encoding.
     * 
     * @param content
     *            the decoded content
     */
    public void setDecodedContent(byte[] content) {
        decodedContent = content;
    }

    /**
     * Returns content.<br>
     * 
     * @return the byte array representing the MIME part content
     */
    public byte[] getDecodedContent() {
        // The decoded bytes are cached on first call. Later calls to setRawContent have no effect
        // until decodedContent is reset.
        if (decodedContent == null && rawContent != null) {
            if (transferEncoding != null) {
                try {
                    if ("base64"
                            .equalsIgnoreCase(transferEncoding)) {
                        decodedContent = Base64Codec.decode(rawContent);
                    } else if ("quoted-printable"
                            .equalsIgnoreCase(transferEncoding)) {
                        decodedContent = MimeCodec.decodeBytes(rawContent,
                                false);
                    } else {
                        // "7bit", "8bit" and "binary"
                        decodedContent = rawContent;
                    }
                } catch (Exception e) {
                    // When decoding fails, the undecoded bytes are returned so the caller still
                    // gets something to show.
                    Logger.logException(e);
                    Logger.logInfo("content decoding error: " + e.getMessage());
                    decodedContent = rawContent;
                }
            } else {
                decodedContent = rawContent;
            }
        }

        return decodedContent;
    }

    /**
     * Returns the content as text. If the charset is specified in the
     * content-type header, it is used for conversion to a string, otherwise
     * the given default encoding is used.<br>
     * <b>Note:</b> This does not update the content!
     * 
     * @return the String representing the MIME part content
     * @param defaultEncoding
     *            the default encoding given as string (e.g. "UTF-8"), or null
     *            to use "us-ascii"
     * @throws UnsupportedEncodingException
     */
    public String getDecodedText(String defaultEncoding)
            throws UnsupportedEncodingException {
        if (defaultEncoding == null) {
            defaultEncoding = "us-ascii";
        }
        // MIME bytes containing Unicode chars U0 to U255
        byte[] mimeBytes = getDecodedContent();

        // The charset from the part header overrides the caller's default.
        String enc = (null == charset) ? defaultEncoding : charset;
        try {
            // UTF-7 is decoded by hand. Reading the bytes as ISO-8859-1 maps every byte 1:1 to a
            // char, so the decoder sees the exact bytes.
            if ("UTF-7".equalsIgnoreCase(enc))
                return StringUtil.decodeUtf7(
                        new String(mimeBytes, StandardCharsets.ISO_8859_1));
            else
                return new String(getDecodedContent(), enc);
        } catch (Exception e) {
            /* display bytes as they come, assuming our default encoding */
            Logger.logWarning("Mail body part decoding failed: " + e.getMessage());
            // The fallback decodes with the default encoding. If that name is also unsupported,
            // the UnsupportedEncodingException goes to the caller.
            return new String(getDecodedContent(), defaultEncoding);
        }
    }

    /**
     * Applies the Content-Transfer-Encoding option to the decoded content and
     * builds the MIME header of this part.
     * <p>
     *
     * <b>Note:</b> encoding only takes place if the raw content or the header
     * bytes are not set yet.
     *
     * @return the currently encoded raw content
     *
     * @throws IOException
     */
    public byte[] encodeContent() throws IOException {
        // Encoding runs only once. To re-encode after changing options, rawContent or headerBytes
        // must be null. When decodedContent is null, the existing rawContent is returned
        // unchanged.
        if (rawContent == null || headerBytes == null) {
            if (null != decodedContent) {
                StringBuilder header = new StringBuilder("Content-Type: ");
                header.append(getContentType());

                // The smime-type parameter only allows 1 or 2, which matches what setSmimeType
                // produces.
                if (0 != smimeType) {
                    header.append("; smime-type=");
                    if (1 == smimeType)
                        header.append("signed-data");
                    else if (2 == smimeType)
                        header.append("enveloped-data");
                    else
                        throw new IOException("unknown smimeType");
                }
                if (null != charset) {
                    header.append("; charset=\"" + charset + "\"");
                }
                if (null != name) {
                    header.append("; name=\"" + MimeCodec.encodeHeader(name,
                            "utf-8") + "\"");
                }
                if (null != filename) {
                    // Additional headers contain more information about the
                    // attachment.
                    header.append("; filename=\"" + MimeCodec.encodeHeader(
                            filename, "utf-8") + "\"");
                }
                header.append("\r\n");

                // Encoding type 3 writes no Content-Transfer-Encoding header and keeps the content
                // as is.
                if (encodingType != 3) {
                    header.append("Content-Transfer-Encoding: ");

                    switch (encodingType) {
                    case 4:
                        header.append("8bit");
                        // 8bit and binary both pass the bytes through unchanged; only the header
                        // value differs.
                        rawContent = decodedContent;
                        break;

                    case 1:
                        header.append("quoted-printable");
                        String qpCharset = (null == charset)
                                ? "us-ascii"
                                : charset;
                        rawContent = MimeCodec.encodeText(decodedContent,
                                qpCharset);
                        break;

                    case 2:
                        header.append("base64");
                        // The boolean argument of Base64Codec.encode is passed as true here.
                        rawContent = Base64Codec.encode(decodedContent, true);
                        break;

                    case 0:
                        header.append("binary");
                        rawContent = decodedContent;
                        break;

                    default:
                        throw new IOException(
                                "unknown encoding " + encodingType);
                    }
                    header.append("\r\n");
                } // else: skip header, go straight to the signature rawContent
                else {
                    rawContent = decodedContent;
                }

                if (null != contentId) {
                    header.append("Content-Id: " + contentId + "\r\n");
                }
                if (disposition != null) {
                    header.append("Content-Disposition: " + disposition)
                            .append(";");
                    if (filename != null) {
                        header.append(" filename=\"" + MimeCodec.encodeHeader(
                                filename, "utf-8") + "\"");
                    } else {
                        if (null != name) {
                            header.append(" filename=\"" + MimeCodec
                                    .encodeHeader(name, "utf-8")
                                    + "\"");
                        }
                    }
                    header.append("\r\n");
                }
                // The blank line ends the header block, so the content bytes follow it directly in
                // getMimeBytes.
                header.append("\r\n");
                // The header is UTF-8 encoded. Name and filename were already MIME-encoded, but
                // charset, Content-Id and disposition are written as given.
                headerBytes = header
                        .toString().getBytes(StandardCharsets.UTF_8);
            }
        }

        return rawContent;
    }

    /**
     * Returns the MailPart as raw MIME bytes, i.e. the MIME header followed by
     * the encoded content.
     * 
     * @return the header and content bytes
     * @throws IOException
     */
    public byte[] getMimeBytes() throws IOException {

        // This call must come first, because it may also set headerBytes. If both headerBytes and
        // rawContent are still null after it, the next line throws NullPointerException.
        byte[] encoded = encodeContent();

        // Example: a 120-byte header plus 3000 content bytes gives a 3120-byte array.
        byte[] newContent = new byte[headerBytes.length + encoded.length];
        System.arraycopy(headerBytes, 0, newContent, 0, headerBytes.length);
        System.arraycopy(encoded, 0, newContent, headerBytes.length,
                encoded.length);

        return newContent;
    }

    /**
     * Sets the header bytes to set.
     * 
     * @param headerBytes
     */
    public void setHeaderBytes(byte[] headerBytes) {
        this.headerBytes = headerBytes;
    }

    /**
     * Sets the list of header lines.
     * 
     * @param headerLines
     */
    public void setHeaderLines(List<String> headerLines) {
        this.headerLines = headerLines;
    }

    /**
     * Returns the message headers of this mail part. The Subject and To
     * headers are replaced if they were changed.
     * 
     * @return the bytes containing all mail headers, or null if no header
     *         lines are set
     */
    public byte[] getHeaderBytes() {
        // The Subject and To lines are matched case-insensitively by prefix, and every line that
        // matches is replaced.
        if (null != headerLines) {

            StringBuilder result = new StringBuilder();

            // If the subject or to header values were modified,
            // reconstruct these headers here.
            for (String line : headerLines) {
                // A modified subject header overrides the original subject.
                if (subjectChanged && line.toLowerCase().startsWith("subject:")) {
                    line = "Subject: "
                            + MimeCodec.encodeHeader(subject, "utf-8");
                }
                // A modified to header overrides the original recipient.
                if (toChanged && line.toLowerCase().startsWith("to:")) {
                    line = "To: " + to;
                }
                result.append(line);
                result.append("\r\n");
            }

            // ISO-8859-1 turns each char into one byte. Characters above U+00FF become '?', but
            // the replaced Subject line is MIME-encoded first.
            return result.toString().getBytes(StandardCharsets.ISO_8859_1);
        }

        return null;
    }

    /**
     * Returns the header <code>name</code> if such a header exists.
     * 
     * @param name
     * @return the header value or null if no such header exists.
     */
    public String getHeaderValue(String name) {
        if (null != headerLines) {
            for (String line : headerLines) {
                // Matching is by prefix, so "To" also matches a "Thread-Topic:" line. Pass the
                // name with its colon for an exact match. The first match wins.
                if (line.toLowerCase().startsWith(name.toLowerCase())) {
                    return line.substring(line.indexOf(':') + 1).trim();
                }
            }
        }
        return null;
    }

    public void setName(String name) {
        // Stores the name MIME-decoded. encodeContent encodes it again when writing the header.
        this.name = MimeCodec.decodeHeader(name);
    }

    public String getName() {
        return name;
    }

    public void setFilename(String filename) {
        this.filename = MimeCodec.decodeHeader(filename);
    }

    public String getFilename() {
        return filename;
    }

    public String getCharset() {
        return charset;
    }

    /**
     * Sets the charset parameter of the content type header.
     * 
     * @param currentPartCharset
     *            the charset from the contentType header for this part
     */
    public void setCharset(String currentPartCharset) {
        this.charset = currentPartCharset;
    }

    public void setEncodingType(int enc) {
        encodingType = enc;
    }

    public int getEncodingType() {
        return encodingType;
    }

    /**
     * Sets the MIME encoding. In addition, the encodingType var is set to match
     * transferEnc.
     * 
     * @param transferEnc
     */
    public void setTransferEncoding(String transferEnc) {
        transferEncoding = transferEnc;
        // A null or empty value changes the stored string but keeps the previous encodingType.
        if (null != transferEnc && !transferEnc.isEmpty()) {
            switch (transferEnc.toLowerCase()) {
            case "8bit":
            case "7bit":
            case "binary":
                // 8bit is mapped to binary (0) here. encodeContent then writes "binary"; type 4 is
                // only set through setEncodingType.
                encodingType = 0;
                break;
            case "base64":
                encodingType = 2;
                break;
            case "quoted-printable":
                encodingType = 1;
                break;
            default:
                // Unknown encodings are treated as binary, so their content is passed through
                // undecoded.
                encodingType = 0;
                Logger.logError(
                        "Unknown transfer enc: " + transferEnc);
            }
        }
    }

    public void setDisposition(String disposition) {
        this.disposition = disposition;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
        // Throws NullPointerException on null. The comparison must be exact, so values that still
        // carry parameters such as ";charset=" fall through to octet-stream (4).
        String cmp = contentType.toLowerCase();
        if ("text/plain".equals(cmp)) {
            mimeType = 0;
        } else if ("text/html".equals(cmp)) {
            mimeType = 1;
        } else if ("text/xml".equals(cmp)) {
            mimeType = 14;
        } else if ("text/base64".equals(cmp)) {
            mimeType = 15;
        } else if ("image/jpeg".equals(cmp)) {
            mimeType = 2;
        } else if ("image/gif".equals(cmp)) {
            mimeType = 3;
        } else if ("image/png".equals(cmp)) {
            mimeType = 16;
        } else if ("application/x-webarchive".equals(cmp)) {
            mimeType = 19;
        } else if ("application/msword".equals(cmp)) {
            mimeType = 18;
        } else if ("video/quicktime".equals(cmp)) {
            mimeType = 17;
        } else if ("application/x-zip-compressed".equals(cmp)
                || "application/zip".equals(cmp)) {
            mimeType = 20;
        } else if ("multipart/signed".equals(cmp)) {
            /*
             * multipart/signed gets its own code instead of the general
             * multipart code.
             */
            mimeType = 9;
        } else if (cmp.startsWith("multipart/")) {
            mimeType = 8;
        } else if ("message/rfc822".equals(cmp)) {
            mimeType = 5;
        } else if ("application/octet-stream".equals(cmp)) {
            mimeType = 4;
        } else if ("application/x-x509-ca-cert".equals(cmp)) {
            mimeType = 6;
        } else if ("application/pkcs7-mime".equals(cmp)
                || "application/x-pkcs7-mime".equals(cmp)) {
            mimeType = 7;
        } else if ("application/x-sec-pkcs7-sig".equals(cmp)) {
            mimeType = 11;
        } else if ("application/x-sec-timestamp".equals(cmp)) {
            mimeType = 12;
        } else if ("application/pkcs7-signature".equals(cmp)
                || "application/x-pkcs7-signature".equals(cmp)) {
            mimeType = 10;
        } else if ("application/pdf".equals(cmp)) {
            mimeType = 13;
        } else {
            Logger.logVerbose("unknown MIME type: " + contentType);
            // Unknown types get the same code as application/octet-stream, while contentType keeps
            // the original string.
            mimeType = 4;
        }
    }

    public void setMimeType(int mimeType) {
        this.mimeType = mimeType;
    }

    public int getMimeType() {
        return mimeType;
    }

    public String getContentType() {
        // An explicit content type always wins over the code. Codes 8 and 9 have no mapping and
        // come out as application/octet-stream.
        if (null != contentType) {
            return contentType;
        }

        switch (mimeType) {
        case 0:
            return "text/plain";
        case 1:
            return "text/html";
        case 2:
            return "image/jpeg";
        case 3:
            return "image/gif";
        case 5:
            return "message/rfc822";
        case 6:
            return "application/x-x509-ca-cert";
        case 7:
            return "application/pkcs7-mime";
        case 10:
            return "application/x-pkcs7-signature";
        case 11:
            return "application/x-sec-pkcs7-sig";
        case 12:
            return "application/x-sec-timestamp";
        case 13:
            return "application/pdf";
        case 14:
            return "text/xml";
        case 15:
            return "text/base64";
        case 16:
            return "image/png";
        case 17:
            return "video/quicktime";
        case 18:
            return "application/msword";
        case 19:
            return "application/x-webarchive";
        case 20:
            return "application/x-zip-compressed";
        case 4:
        default:
            return "application/octet-stream";
        }

    }

    /**
     * @return the sub-type part of the contentType, e.g. for text/html, this
     *         method returns just "html"
     */
    public String getSubType() {
        String complete = getContentType();
        int slash = complete.indexOf('/');
        // Returns null when the type has no slash. With "text/html" the result is "html".
        if (0 > slash) {
            return null;
        }
        return complete.substring(slash + 1);
    }

    public void setSmimeType(String stype) throws IOException {
        // The comparison is case-sensitive. Any other value, including null, throws.
        if ("signed-data".equals(stype))
            smimeType = 1;
        else if ("enveloped-data".equals(stype))
            smimeType = 2;
        else
            throw new IOException("Unknown S/MIME type " + stype);
    }

    public boolean isVerified() {
        return verified;
    }

    /**
     * Sets the subject. If it is marked as changed, getHeaderBytes() replaces
     * the Subject header with it.
     * 
     * @param subject
     * @param subjectChanged
     */
    public void setSubject(String subject, boolean subjectChanged) {
        this.subject = subject;
        this.subjectChanged = subjectChanged;
    }

    public String getSubject() {
        return subject;
    }

    /**
     * Applies the subjectReplacements to the subject a mail message and updates
     * the subject header if it was modified.
     * 
     * @param subjecReplacements
     *            mapping 'pattern' to 'replacement'
     * 
     * @return the new subject of this part. If the subject does not contain any
     *         pattern, it is returned unmodified.
     */
    public String replaceSubject(Map<String, String> subjecReplacements) {
        String modifiedSubject = subject;
        /* if subject aliases exist, apply them here */
        for (Map.Entry<String, String> e : subjecReplacements.entrySet()) {
            // Keys are regular expressions, compiled on every call, and are applied one after
            // another, so a later rule sees the output of earlier ones. The iteration order is the
            // map's. A null subject throws NullPointerException.
            Pattern p = Pattern.compile(e.getKey());
            Matcher matcher = p.matcher(modifiedSubject);
            modifiedSubject = matcher.replaceAll(e.getValue());
        }

        // The changed flag is only set when the text actually differs, so getHeaderBytes leaves an
        // unchanged Subject line alone.
        if (!modifiedSubject.equals(subject)) {
            Logger.logVerbose("The subject of the " + "e-mail is changed from '"
                    + subject + "' to '" + modifiedSubject + "'.");
            setSubject(modifiedSubject, true);
        }
        return getSubject();
    }

    public void replaceToAddresses(Map<String, String> addressReplacements) {
        // Throws NullPointerException when setTo was never called. Splitting on commas breaks
        // display names that contain a comma.
        String[] splitToAddresses = to.split(",");
        StringBuilder buf = new StringBuilder();
        for (String toAddress : splitToAddresses) {
            toAddress = toAddress.trim().toLowerCase();
            int b = toAddress.indexOf('<');
            int e = toAddress.indexOf('>');
            if (0 <= b && b < e) {
                toAddress = toAddress.substring(b + 1, e);
            }
            String alias = addressReplacements.get(toAddress);
            if (null != alias) {
                Logger.logVerbose("The To address of the " + "e-mail is changed from '"
                        + toAddress + "' to '" + alias + "'.");
                toAddress = alias;
                toChanged = true;
            }
            if (buf.length() > 0) {
                buf.append(",");
            }
            buf.append(toAddress);
        }
        if (toChanged) {
            this.to = buf.toString();
        }
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    @Override
    public String toString() {

        String result;

        // mimeType 10 is the detached signature type, which is also labelled as signed.
        if (1 == smimeType // S/MIME signed
                || 10 == mimeType) {
            result = "S/MIME signed";
        } else if (2 == smimeType) {
            result = "S/MIME encrypted";
        } else if (filename != null) {
            result = filename;
        } else if (name != null) {
            result = name;
        } else {
            result = contentType; // default to MIME type
        }

        if (isVerified()) {
            result += " VERIFIED";
        }

        // add file size
        result += " ";

        // Sizes use integer division. Example: 1536 bytes shows "1 KB", and 3,500,000 shows "3
        // MB". The result ends up with two spaces before the size.
        if (contentSize > 0) {

            String sizeUnit = "";
            if (contentSize < 1024) {
                sizeUnit = contentSize + " Bytes";
            } else if (contentSize < 1024 * 1024) {
                sizeUnit = (contentSize / 1024) + " KB";
            } else {
                sizeUnit = (contentSize / (1024 * 1024)) + " MB";
            }

            result += " " + sizeUnit;
        }

        return result;
    }

}

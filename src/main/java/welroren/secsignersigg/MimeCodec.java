package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MIME encodings of mail: quoted-printable bodies (RFC 2045) and encoded words in header
 * values (RFC 2047).
 */
public final class MimeCodec
{
    /**
     * Groups are charset, encoding letter and encoded text. Neither the charset nor the text may
     * contain "?".
     */
    private static final Pattern ENCODED_WORD = Pattern.compile("=\\?([^?]+)\\?([bBqQ])\\?([^?]*)\\?=");

    /** Longest line of quoted-printable text, the soft line break "=" not counted. */
    private static final int QP_LINE_LENGTH = 75;

    private MimeCodec()
    {
    }

    /**
     * @return the text as it is if it is printable ASCII, else as one B encoded word such as
     *         "=?utf-8?B?w4RydGU=?="
     */
    public static String encodeHeader(String text, String charset)
    {
        if (text == null) {
            return null;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Tabs and line breaks count as non-printable too, and any one such char makes the
            // whole text a single encoded word.
            if (c < 0x20 || c > 0x7e) {
                // A null charset means UTF-8. An unknown name makes Charset.forName throw.
                String name = charset == null ? "utf-8" : charset;
                return "=?" + name + "?B?" + Base64Codec.encode(text.getBytes(Charset.forName(name))) + "?=";
            }
        }
        return text;
    }

    /** @return the header value with its encoded words decoded; white space between two encoded words is dropped */
    public static String decodeHeader(String text)
    {
        if (text == null || text.indexOf("=?") < 0) {
            return text;
        }
        Matcher m = ENCODED_WORD.matcher(text);
        StringBuilder sb = new StringBuilder();
        int last = 0;
        boolean lastWasWord = false;
        while (m.find()) {
            String between = text.substring(last, m.start());
            // Only white space that follows an encoded word is dropped, so "=?a?= =?b?=" joins
            // into one word while text before the first word keeps its spaces.
            if (!(lastWasWord && between.trim().isEmpty())) {
                sb.append(between);
            }
            try {
                // Strips an RFC 2231 language suffix such as "utf-8*en" before the charset lookup.
                Charset charset = Charset.forName(m.group(1).replaceAll("\\*.*$", ""));
                byte[] bytes = "B".equalsIgnoreCase(m.group(2))
                    ? Base64Codec.decode(m.group(3))
                    : decodeBytes(m.group(3).getBytes(StandardCharsets.US_ASCII), true);
                sb.append(new String(bytes, charset));
            }
            catch (IllegalArgumentException e) {
                // Unknown or illegal charset names throw subclasses of IllegalArgumentException,
                // and the encoded word is then kept undecoded.
                sb.append(m.group());
            }
            last = m.end();
            lastWasWord = true;
        }
        sb.append(text.substring(last));
        return sb.toString();
    }

    /**
     * Decodes quoted-printable bytes: "=XX" is a byte, "=" at a line end a soft line break.
     * @param header {@code true} for the Q encoding of header words, where "_" is a space
     */
    public static byte[] decodeBytes(byte[] data, boolean header)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        for (int i = 0; i < data.length; i++) {
            int b = data[i] & 0xff;
            if (b == '=') {
                if (i + 1 < data.length && (data[i + 1] == '\r' || data[i + 1] == '\n')) {
                    // "=\r\n" skips two bytes; "=\n" or a lone "=\r" skips one.
                    i += (data[i + 1] == '\r' && i + 2 < data.length && data[i + 2] == '\n') ? 2 : 1;
                    continue;
                }
                // A "=" with fewer than two bytes after it, or with non-hex digits, is written as
                // a literal "=".
                if (i + 2 < data.length) {
                    int hi = Character.digit(data[i + 1], 16);
                    int lo = Character.digit(data[i + 2], 16);
                    if (hi >= 0 && lo >= 0) {
                        // E.g. "=C3" gives 0xC3. Lowercase hex digits are accepted too.
                        out.write((hi << 4) | lo);
                        i += 2;
                        continue;
                    }
                }
                out.write(b);
            }
            else if (header && b == '_') {
                out.write(' ');
            }
            else {
                out.write(b);
            }
        }
        return out.toByteArray();
    }

    /**
     * Encodes the bytes quoted-printable with CRLF line ends and soft line breaks.
     * @param charset the charset of the text, named in the part header; the bytes are kept as they are
     */
    public static byte[] encodeText(byte[] data, String charset)
    {
        StringBuilder sb = new StringBuilder(data.length + data.length / 8);
        int lineLength = 0;
        for (int i = 0; i < data.length; i++) {
            int b = data[i] & 0xff;
            // Only CRLF passes as a line end; a lone CR or LF is encoded as =0D or =0A.
            if (b == '\r' && i + 1 < data.length && data[i + 1] == '\n') {
                sb.append("\r\n");
                lineLength = 0;
                i++;
                continue;
            }
            // Space or tab at the end of a line or of the data is encoded, because trailing white
            // space may be stripped in transit.
            boolean lastOnLine = i + 1 == data.length || data[i + 1] == '\r';
            String token = (b >= 33 && b <= 126 && b != '=') || ((b == ' ' || b == '\t') && !lastOnLine)
                ? String.valueOf((char) b)
                : String.format("=%02X", b);
            // Breaks before a token instead of splitting it, e.g. at 74 chars a 3-char "=3D"
            // starts a new line.
            if (lineLength + token.length() > QP_LINE_LENGTH) {
                sb.append("=\r\n");
                lineLength = 0;
            }
            sb.append(token);
            lineLength += token.length();
        }
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }
}

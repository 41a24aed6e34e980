package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Base64 encoding and decoding (RFC 4648). Decoding accepts both the standard and the URL-safe
 * alphabet, with or without padding, and skips white space.
 */
public final class Base64Codec
{
    private static final char[] STANDARD = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    private static final char[] URL_SAFE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

    /** MIME line length. */
    private static final int LINE_LENGTH = 76;

    private Base64Codec()
    {
    }

    /** @return the standard Base64 text of the bytes, with padding and without line breaks */
    public static String encode(byte[] data)
    {
        return new String(encode(data, false), StandardCharsets.US_ASCII);
    }

    /** @return the standard Base64 text of the UTF-8 bytes of the text */
    public static String encode(String text)
    {
        return encode(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @param lineBreaks {@code true} ends every 76 characters with CRLF, as in MIME
     * @return the ASCII bytes of the standard Base64 text, with padding
     */
    public static byte[] encode(byte[] data, boolean lineBreaks)
    {
        return encode(data, lineBreaks ? LINE_LENGTH : 0, STANDARD, true).getBytes(StandardCharsets.US_ASCII);
    }

    /** @return the URL-safe Base64 text of the bytes, without padding */
    public static String encodeUrlSafe(byte[] data)
    {
        return encode(data, 0, URL_SAFE, false);
    }

    private static String encode(byte[] data, int lineLength, char[] alphabet, boolean padding)
    {
        // Four characters per three bytes, rounded up; CRLF breaks are not counted and may grow
        // the builder.
        StringBuilder sb = new StringBuilder((data.length + 2) / 3 * 4 + 2);
        int lineStart = 0;
        for (int i = 0; i < data.length; i += 3) {
            // A break goes in before a group, and only once the line is full, so the text never
            // ends in CRLF; 76 characters hold 19 groups.
            if (lineLength > 0 && sb.length() - lineStart >= lineLength) {
                sb.append("\r\n");
                lineStart = sb.length();
            }
            int remaining = Math.min(3, data.length - i);
            int group = (data[i] & 0xff) << 16;
            if (remaining > 1) {
                group |= (data[i + 1] & 0xff) << 8;
            }
            if (remaining > 2) {
                group |= data[i + 2] & 0xff;
            }
            for (int k = 0; k < 4; k++) {
                // A group of r bytes yields r + 1 characters: one byte gives two characters, then
                // "==" if padding is on.
                if (k <= remaining) {
                    sb.append(alphabet[(group >> (18 - 6 * k)) & 0x3f]);
                }
                else if (padding) {
                    sb.append('=');
                }
            }
        }
        return sb.toString();
    }

    /**
     * @return the decoded bytes, or {@code null} for {@code null}
     * @throws IllegalArgumentException if the text holds a character outside both alphabets or
     *                                  ends in a single character
     */
    public static byte[] decode(String text)
    {
        if (text == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length() * 3 / 4);
        int group = 0;
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // The first '=' ends the text; anything after it is ignored.
            if (c == '=') {
                break;
            }
            if (Character.isWhitespace(c)) {
                continue;
            }
            int value = valueOf(c);
            if (value < 0) {
                throw new IllegalArgumentException("Invalid Base64 character '" + c + "' at position " + i + ".");
            }
            group = (group << 6) | value;
            if (++count == 4) {
                // write keeps only the low 8 bits of the int, so the higher group bits need no
                // mask.
                out.write(group >> 16);
                out.write(group >> 8);
                out.write(group);
                group = 0;
                count = 0;
            }
        }
        // A single leftover character holds only 6 bits, less than a byte.
        if (count == 1) {
            throw new IllegalArgumentException("Incomplete Base64 text.");
        }
        // Two characters hold 12 bits, one byte plus 4 pad bits; three hold 18 bits, two bytes
        // plus 2 pad bits.
        if (count == 2) {
            out.write(group >> 4);
        }
        else if (count == 3) {
            out.write(group >> 10);
            out.write(group >> 2);
        }
        return out.toByteArray();
    }

    /** @return the decoded bytes of Base64 text given as ASCII bytes */
    public static byte[] decode(byte[] text)
    {
        return text == null ? null : decode(new String(text, StandardCharsets.US_ASCII));
    }

    /** @return the URL-safe Base64 text in the standard alphabet, padded to a multiple of four */
    public static String fromUrlSafe(String text)
    {
        if (text == null) {
            return null;
        }
        // Input of length 4k + 1 gets three '=' and is then rejected by decode.
        StringBuilder sb = new StringBuilder(text.replace('-', '+').replace('_', '/'));
        while (sb.length() % 4 != 0) {
            sb.append('=');
        }
        return sb.toString();
    }

    private static int valueOf(char c)
    {
        if (c >= 'A' && c <= 'Z') {
            return c - 'A';
        }
        if (c >= 'a' && c <= 'z') {
            return c - 'a' + 26;
        }
        if (c >= '0' && c <= '9') {
            return c - '0' + 52;
        }
        // Both alphabets map to the same values, so text mixing them still decodes.
        if (c == '+' || c == '-') {
            return 62;
        }
        return (c == '/' || c == '_') ? 63 : -1;
    }
}

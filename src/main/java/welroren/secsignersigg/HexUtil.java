package welroren.secsignersigg;

/**
 * Converts between bytes and their hexadecimal text, two upper case digits a byte.
 */
public final class HexUtil
{
    /**
     * Upper case digits on output; fromHex still accepts lower case.
     */
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private HexUtil()
    {
    }

    /** @return the hex text of the bytes, for example "0A1B", or "null" for {@code null} */
    public static String toHex(byte[] data)
    {
        // A null array gives the text "null", not an exception.
        return data == null ? "null" : toHexRange(data, 0, data.length, true);
    }

    /** @return the hex text with the separator between the bytes, for example "0A 1B" */
    public static String toHex(byte[] data, char separator)
    {
        if (data == null) {
            return "null";
        }
        // Three characters a byte: two digits and a separator.
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            appendByte(sb, data[i]);
        }
        return sb.toString();
    }

    /** @return the values in hex separated by spaces, for example "C02F 1301" */
    public static String toHex(int[] values)
    {
        if (values == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // %04X pads to four digits and prints larger values in full; a negative int gives
            // eight digits, so -1 becomes FFFFFFFF.
            sb.append(i > 0 ? " " : "").append(String.format("%04X", values[i]));
        }
        return sb.toString();
    }

    /**
     * @param inOrder {@code false} writes the bytes of the range in reverse order, as in the
     *                little endian fields of a GUID
     * @return the hex text of {@code length} bytes from {@code offset}
     */
    public static String toHexRange(byte[] data, int offset, int length, boolean inOrder)
    {
        StringBuilder sb = new StringBuilder(length * 2);
        for (int i = 0; i < length; i++) {
            // Reversed, bytes 01 02 03 04 give "04030201". Offset and length are checked only by
            // the array access.
            appendByte(sb, data[inOrder ? offset + i : offset + length - 1 - i]);
        }
        return sb.toString();
    }

    private static void appendByte(StringBuilder sb, byte b)
    {
        // The mask drops the sign bits a shifted byte carries: byte -1 (0xFF) shifts to -1, masked
        // to 15, giving "FF".
        sb.append(DIGITS[(b >> 4) & 0x0f]).append(DIGITS[b & 0x0f]);
    }

    /**
     * @return the bytes of the hex text; white space and colons between the digits are skipped
     * @throws NumberFormatException if the text holds other characters or an odd number of digits
     */
    public static byte[] fromHex(String hex)
    {
        return fromHex(hex, true);
    }

    /**
     * @param inOrder {@code false} returns the bytes in reverse order
     */
    public static byte[] fromHex(String hex, boolean inOrder)
    {
        if (hex == null) {
            // Null in gives null out, unlike toHex, which gives the text "null".
            return null;
        }
        StringBuilder digits = new StringBuilder(hex.length());
        for (int i = 0; i < hex.length(); i++) {
            char c = hex.charAt(i);
            // Separators may stand anywhere, so "0A:1B", "0A 1B" and "0 A1B" all give the bytes 0A
            // 1B.
            if (Character.isWhitespace(c) || c == ':') {
                continue;
            }
            if (Character.digit(c, 16) < 0) {
                throw new NumberFormatException("Invalid hex digit '" + c + "' in '" + hex + "'.");
            }
            digits.append(c);
        }
        // Digits are counted after separators are removed; an empty or separator-only text gives
        // an empty array.
        if (digits.length() % 2 != 0) {
            throw new NumberFormatException("Odd number of hex digits in '" + hex + "'.");
        }
        byte[] result = new byte[digits.length() / 2];
        for (int i = 0; i < result.length; i++) {
            int value = (Character.digit(digits.charAt(2 * i), 16) << 4) | Character.digit(digits.charAt(2 * i + 1), 16);
            // Reversed, "0A1B" gives the bytes 1B 0A.
            result[inOrder ? i : result.length - 1 - i] = (byte) value;
        }
        return result;
    }
}

package welroren.secsignersigg;

/**
 * Base32 (RFC 4648) as the authenticator apps read TOTP secrets: upper case letters and the
 * digits 2 to 7, without padding.
 */
public class Base32Decoder
{
    private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".toCharArray();

    /** @return the Base32 text of the bytes, without "=" padding */
    public String encode(byte[] data)
    {
        // Room for one digit per 5 bits, rounded up: 1 byte gives (8 + 4) / 5 = 2 digits, 5 bytes
        // give 8.
        StringBuilder sb = new StringBuilder((data.length * 8 + 4) / 5);
        int buffer = 0;
        int bits = 0;
        for (byte b : data) {
            // Older bits fall off the top of the int; only the low bits still counted in bits are
            // read.
            buffer = (buffer << 8) | (b & 0xff);
            bits += 8;
            while (bits >= 5) {
                bits -= 5;
                sb.append(ALPHABET[(buffer >> bits) & 0x1f]);
            }
        }
        // Leftover bits are left-aligned and zero-filled into a last digit: the byte 0xFF gives
        // "74".
        if (bits > 0) {
            sb.append(ALPHABET[(buffer << (5 - bits)) & 0x1f]);
        }
        return sb.toString();
    }

    /**
     * @return the bytes of the Base32 text; lower case letters and "=" padding are accepted
     * @throws IllegalArgumentException for a character outside the Base32 alphabet
     */
    public byte[] decode(String text)
    {
        String digits = text.toUpperCase().replace("=", "");
        // Trailing bits short of a byte are dropped, so "74" (10 bits) gives the single byte 0xFF.
        byte[] out = new byte[digits.length() * 5 / 8];
        int buffer = 0;
        int bits = 0;
        int n = 0;
        for (char c : digits.toCharArray()) {
            int value = c >= 'A' && c <= 'Z' ? c - 'A' : c >= '2' && c <= '7' ? c - '2' + 26 : -1;
            if (value < 0) {
                throw new IllegalArgumentException("'" + c + "' is not a Base32 character.");
            }
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                out[n++] = (byte) (buffer >> bits);
            }
        }
        return out;
    }
}

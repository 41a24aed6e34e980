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
        StringBuilder sb = new StringBuilder((data.length * 8 + 4) / 5);
        int buffer = 0;
        int bits = 0;
        for (byte b : data) {
            buffer = (buffer << 8) | (b & 0xff);
            bits += 8;
            while (bits >= 5) {
                bits -= 5;
                sb.append(ALPHABET[(buffer >> bits) & 0x1f]);
            }
        }
        if (bits > 0) {
            sb.append(ALPHABET[(buffer << (5 - bits)) & 0x1f]);
        }
        return sb.toString();
    }
}

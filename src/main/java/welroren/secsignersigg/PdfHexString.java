package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * PdfHexString ::= "<" hex_digit {hex_digit} ">" hex_digit ::= one of 0123456789abcdefABCDEF
 *
 */
public class PdfHexString extends PdfObject implements PdfTextObject {

    private byte[] bytes;
    private String hexText;

    protected boolean hexForm;

    /**
     * Each character becomes a group of 2 hex digits, or 4 with ignoreNonCharacter, left-padded
     * with zeros; longer codes are not cut. Example: 'A' with no encoding gives <41> or <0041>.
     */
    static public String toHexString(String s, boolean ignoreNonCharacter, Encoding enc) {
        int hexpairs = 2;
        if (ignoreNonCharacter) {
            hexpairs = 4;
        }

        final StringBuilder r = new StringBuilder();
        r.append('<');
        for (int k = 0; k < s.length(); k++) {
            final char ch = s.charAt(k);

            int rawvalue = -1;
            if (enc == null)
                rawvalue = ch;
            else
                rawvalue = enc.getCode(ch);

            final String hx = Integer.toHexString(rawvalue);
            if (hx.length() < hexpairs) {
                for (int x = hx.length(); x < hexpairs; x++) {
                    r.append("0");
                }
            }
            r.append(hx);
        }
        r.append('>');
        return r.toString();
    }

    public PdfHexString(String hexText) {

        // odd digit count: pad with a trailing zero
        if (hexText.length() % 2 > 0) {
            hexText = hexText + "0";
        }
        // The padded text is kept. Example: "ABC" is stored as "ABC0" and decodes to two bytes.
        bytes = HexUtil.fromHex(hexText);
        this.hexText = hexText;
    }

    /**
     * Create a PdfHexString object.  The hex form will be unknown until written out.
     *
     * @param bytes the bytes of the hex text string
     */
    public PdfHexString(final byte[] bytes) {
        this(bytes, false);
    }

    /**
     * Create a PdfHexString object.
     *
     * @param bytes   the bytes of the hex text w/o delimiters
     * @param hexForm the string had a hex form
     */
    protected PdfHexString(final byte[] bytes, final boolean hexForm) {

        this.bytes = bytes;
        this.hexForm = hexForm;
    }

    /**
     * Gets the bytes of the basic object.
     *
     * @return the bytes, w/o delimiters
     */
    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Returns the text that the bytes represent using the PDF string encoding.
     * Note that the hex bytes could represent a PDF UTF-* key as well as an arbitrary binary key.
     *
     * @return the text
     */
    public String getText() {
        return decodeText(false, null);
    }

    /**
     * @param ignoreSurrogates whether text containing surrogates is decoded again with csname
     * @param csname           the characterset name to fall back on
     * @return return this string literal decoded as appropriate
     */
    public String decodeText(boolean ignoreSurrogates, String csname) {
        String hs = HexUtil.toHex(bytes);
        Charset cs = new PdfDocEncodingCharset();
        // The charset comes from a leading byte order mark, and PDFDocEncoding is used without
        // one. The UTF-32 checks come first because FFFE00 also starts with the UTF-16LE mark.
        if (hs.startsWith("0000FEFF") || hs.startsWith("FFFE00")) { //UTF-32
            try {
                if (hs.startsWith("0000FEFF")) {
                    cs = Charset.forName("UTF-32BE");
                } else {
                    cs = Charset.forName("UTF-32LE");
                }
            } catch (Exception e) {
                cs = Charset.forName("UTF-32");
            }
        } else if (hs.startsWith("FEFF")) { //UTF_16BE
            cs = StandardCharsets.UTF_16BE;
        } else if (hs.startsWith("FFFE")) { //UTF_16LE
            cs = StandardCharsets.UTF_16LE;
        } else if (hs.startsWith("EFBBBF")) { //UTF8
            cs = StandardCharsets.UTF_8;
        }

        String s = decode(cs);
        if (ignoreSurrogates) {
            //fall back to the given charset if the text contains any surrogate character
            boolean broken = false;
            for(int p=0;p<s.length();p++){
                // Every char from U+D800 upward counts, so private-use and higher BMP characters
                // also trigger the fallback.
                if(s.charAt(p)>=Character.MIN_SURROGATE){
                    broken=true;
                    break;
                }
            }
            if (broken && csname != null)
                return decode(Charset.forName(csname));
        }
        return s;
    }

    @Override
    public String decode(Charset cs) {
        if (cs == null) {
            cs = new PdfDocEncodingCharset();
        }
        return new String(bytes, cs);
    }

    public void writeTo(OutputStream dos, PdfEncryption crypt) throws IOException {

        dos.write(PdfTokens.hexStart);
        String hs = HexUtil.toHex(bytes);

        // A leading byte order mark is removed before the bytes are written as hex text.
        if (hs.startsWith("0000FEFF") || hs.startsWith("FFFE00")) {
            hs = hs.substring(8);
        } else if (hs.startsWith("FEFF") || hs.startsWith("FFFE")) {
            hs = hs.substring(4);
        } else if (hs.startsWith("EFBBBF")) {
            hs = hs.substring(6);
        }
        dos.write(hs.getBytes(StandardCharsets.UTF_8));

        dos.write(PdfTokens.hexEnd);
    }

    public boolean isType(String testStr) {
        return testStr.equals(getText());
    }

    public boolean startsWith(String str) {
        return getText().startsWith(str);
    }

    public boolean endsWith(String str) {
        return getText().endsWith(str);
    }

    public String toString() {
        return HexUtil.toHex(bytes);
    }

    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj instanceof PdfHexString) {
            final PdfHexString hx = (PdfHexString) obj;
            // Only the bytes are compared; object number and generation are ignored.
            return Arrays.equals(bytes, hx.bytes);
        }
        return false;
    }

    @Override
    public PdfHexString copy() {
        // The bytes are copied so the copy can change independently. hexText and hexForm are not
        // carried over.
        byte[] xb = new byte[bytes.length];
        System.arraycopy(bytes, 0, xb, 0, xb.length);
        PdfHexString r = new PdfHexString(xb);
        r.setObjectId(objectNumber, generation);
        return r;
    }
}

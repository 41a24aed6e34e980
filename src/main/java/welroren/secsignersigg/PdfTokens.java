/*
 * Gathers PDF keywords and delimiters as UTF-8 byte arrays, plus a decoded char, a byte pattern
 * and boxed integers, for byte-level matching elsewhere.
 */
package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;

/**
 * constant byte tokens of the pdf syntax and shared Integer-objects
 */
public interface PdfTokens {

    /**
     * Interface fields are implicitly public static final, so each array is one shared instance,
     * and writing into it changes it for every user.
     */
    byte[] byteRangeKey = "/ByteRange".getBytes(StandardCharsets.UTF_8);
    byte[] linearizedKey = "/Linearized".getBytes(StandardCharsets.UTF_8);
    byte[] sigKey = "/Sig".getBytes(StandardCharsets.UTF_8);

    // file structure
    byte[] trailerKeyword = "trailer".getBytes(StandardCharsets.UTF_8);
    byte[] xrefKeyword = "xref".getBytes(StandardCharsets.UTF_8);
    byte[] startxrefKeyword = "startxref".getBytes(StandardCharsets.UTF_8);
    /**
     * Both stream markers include line-feed bytes, so they match only where the file uses a single
     * line feed there.
     */
    byte[] streamStart = "\nstream\n".getBytes(StandardCharsets.UTF_8);
    byte[] streamEnd = "\nendstream".getBytes(StandardCharsets.UTF_8);

    // parse stuff
    byte[] hexStart = "<".getBytes(StandardCharsets.UTF_8);
    byte[] hexEnd = ">".getBytes(StandardCharsets.UTF_8);
    byte[] literalStart = "(".getBytes(StandardCharsets.UTF_8);
    byte[] literalEnd = ")".getBytes(StandardCharsets.UTF_8);
    byte[] arrayStart = "[".getBytes(StandardCharsets.UTF_8);
    byte[] arrayEnd = "]".getBytes(StandardCharsets.UTF_8);
    byte[] dictStart = "<<".getBytes(StandardCharsets.UTF_8);
    byte[] dictEnd = ">>".getBytes(StandardCharsets.UTF_8);
    byte[] nameSlash = "/".getBytes(StandardCharsets.UTF_8);
    byte[] space = " ".getBytes(StandardCharsets.UTF_8);

    /**
     * Decodes the three bytes as UTF-8 and keeps the first char of the result.
     */
    char euroSign = new String(new byte[] { (byte) 0xE2, (byte) 0x82, (byte) 0xAC }, StandardCharsets.UTF_8).charAt(0);
    byte[] placeholderBytes = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };

    Integer zeroValue = Integer.valueOf(0);
    Integer oneValue = Integer.valueOf(1);
}

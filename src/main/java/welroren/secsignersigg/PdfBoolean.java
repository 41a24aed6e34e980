/*
 * Represents a PDF boolean that serializes as the text true or false and compares by value, so a
 * fresh instance equals the shared TRUE or FALSE constant holding the same value.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class PdfBoolean extends PdfObject {
    public static final PdfBoolean TRUE = new PdfBoolean(true);
    public static final PdfBoolean FALSE = new PdfBoolean(false);

    boolean value;

    public PdfBoolean(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return this.value;
    }

    /**
     * Encryption is not applied; the UTF-8 bytes of toString are written unchanged.
     */
    public void writeTo(OutputStream stream, PdfEncryption encryption) throws IOException {
        stream.write(String.valueOf(this).getBytes(StandardCharsets.UTF_8));
    }

    public PdfBoolean copy() {
        PdfBoolean pdfBoolean = new PdfBoolean(value);
        pdfBoolean.setObjectId(objectNumber, generation);
        return pdfBoolean;
    }

    /**
     * Because this reports true, PdfArray puts a space after a boolean element.
     */
    public boolean isIndirect() {
        return true;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o instanceof PdfBoolean) {
            return ((PdfBoolean) o).value == value;
        }

        return false;
    }

    public String toString() {
        return String.valueOf(value);
    }

}

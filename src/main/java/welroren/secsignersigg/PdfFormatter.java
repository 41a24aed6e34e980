package welroren.secsignersigg;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes a PDF object in PDF syntax, for messages.
 */
public final class PdfFormatter {

  private PdfFormatter() {
  }

  /**
   * The object as it would be written to a PDF file; objects that cannot be written give their
   * string form.
   */
  public static String format(PdfObjectBase object) {
    if (object == null) {
      return "null";
    }
    if (object instanceof PdfObject) {
      try {
        // ISO-8859-1 maps every byte to exactly one char, so binary stream data becomes a string
        // without decoding errors.
        return new String(((PdfObject) object).toBytes(), StandardCharsets.ISO_8859_1);
      } catch (IOException | RuntimeException e) {
        // After logging, control falls through to the toString form below.
        Logger.logException(e);
      }
    }
    return object.toString();
  }
}

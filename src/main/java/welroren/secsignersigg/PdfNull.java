/*
 * The PDF null object. It writes the keyword null, any two instances compare equal, and a copy
 * keeps the object number and generation.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class PdfNull extends PdfObject {

  private static byte[] nullBytes = "null".getBytes(StandardCharsets.UTF_8);

  /**
   * Shared instance. Because equals ignores identity, fresh instances compare equal to it.
   */
  public static final PdfNull NULL = new PdfNull();

  /**
   * Default constructor.
   */
  public PdfNull() {
    super();
  }

  @Override
  public void writeTo(OutputStream outputStream, PdfEncryption encrypt) throws IOException {
    outputStream.write(nullBytes);
  }

  @Override
  public PdfNull copy() {
    PdfNull result = new PdfNull();
    result.setObjectId(this.objectNumber, this.generation);
    return result;
  }

  @Override
  public boolean isIndirect() {
    return true;
  }

  @Override
  public boolean equals(Object object) {
    return object instanceof PdfNull;
  }

}

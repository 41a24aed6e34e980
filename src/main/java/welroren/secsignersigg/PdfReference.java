/*
 * Indirect reference to another PDF object, written as number, generation and R, e.g. 12 0 R.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

public class PdfReference extends PdfObject {

  /**
   * The target's number and generation, kept apart from the inherited fields that hold this
   * reference's own id. The getters report the target.
   */
  private int objectNumber2;

  private int generation3;

  public PdfReference(ObjectEntry entry) {
    this(entry.getObjectNumber(), entry.getGeneration());
  }

  public PdfReference(int objectNumber) {
    this(objectNumber, 0);
  }

  public PdfReference(int objectNumber, int generation) {
    super();
    this.objectNumber2 = objectNumber;
    this.generation3 = generation;
  }

  /**
   * Looks up by number only; the generation is not used.
   */
  public PdfObjectBase resolve(PdfDocumentBase document) throws ParseException {
    return document.getObject(this.objectNumber2);
  }

  @Override
  public PdfReference toReference() {
    return this;
  }

  @Override
  public int getObjectNumber() {
    return this.objectNumber2;
  }

  public void setObjectNumber(int objectNumber) {
    this.objectNumber2 = objectNumber;
  }

  @Override
  public int getGeneration() {
    return this.generation3;
  }

  @Override
  public void writeTo(OutputStream stream, PdfEncryption encrypt) throws IOException {
    stream.write(toString().getBytes(StandardCharsets.UTF_8));
  }

  @Override
  public String toString() {
    return this.objectNumber2 + " " + this.generation3 + " R";
  }

  @Override
  public boolean equals(Object object) {
    // Equality compares only target numbers, so 5 0 R equals 5 1 R.
    return object instanceof PdfReference && ((PdfReference) object).objectNumber2 == this.objectNumber2;
  }

  @Override
  public PdfReference copy() {
    // The copy keeps both the target and this reference's own id.
    PdfReference ref = new PdfReference(this.objectNumber2, this.generation3);
    ref.setObjectId(this.objectNumber, this.generation);
    return ref;
  }

  @Override
  public boolean isIndirect() {
    return true;
  }

}

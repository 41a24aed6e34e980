/*
 * Base for PDF objects. It carries the object number and generation that identify an indirect
 * object, builds references from them, and can search for an object inside arrays and
 * dictionaries.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Map;

public abstract class PdfObjectBase {

  protected int objectNumber;

  protected int generation;

  /**
   * First matches by number and generation, then searches array elements and dictionary values
   * depth-first. A dictionary reference is resolved only when it leads to an array; otherwise the
   * reference itself is compared, and it matches because a reference reports its target's number.
   */
  public boolean containsObject(PdfDocumentBase document, PdfObjectBase object) {
    if (object.getObjectNumber() == this.getObjectNumber() && object.getGeneration() == this.getGeneration()) {
      return true;
    }
    if (object instanceof PdfArray) {
      for (int i = 0; i < ((PdfArray) object).size(); i++) {
        if (this.containsObject(document, ((PdfArray) object).get(i))) {
          return true;
        }
      }
    } else if (object instanceof PdfDictionary) {
      for (Map.Entry<?, ?> entry : ((PdfDictionary) object).getEntries().entrySet()) {
        PdfObjectBase value = (PdfObjectBase) entry.getValue();
        if (value instanceof PdfReference) {
          try {
            PdfObjectBase potentialArray = ((PdfReference) value).resolve(document);
            if (potentialArray instanceof PdfArray) {
              value = potentialArray;
            }
          } catch (ParseException e) {
            // A failed resolve is only traced, and the unresolved reference is still compared.
            Logger.logTrace("Cannot parse in searchForReferenceOrObject: " + e.getMessage());
          }
        }

        if (this.containsObject(document, value)) {
          return true;
        }
      }
    }
    return false;
  }

  public int getObjectNumber() {
    return this.objectNumber;
  }

  public int getGeneration() {
    return this.generation;
  }

  public abstract boolean isType(String type);

  public abstract PdfObjectBase copy();

  public PdfReference toReference() {
    return new PdfReference(getObjectNumber(), getGeneration());
  }

  @Override
  public abstract boolean equals(Object object);

  public static String toPdfString(PdfObjectBase object) {
    return PdfFormatter.format(object);
  }

}

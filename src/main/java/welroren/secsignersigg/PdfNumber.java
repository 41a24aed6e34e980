/*
 * Parses a numeric token into a PDF integer or real number object.
 */
package welroren.secsignersigg;

public abstract class PdfNumber extends PdfObject {

  /**
   * Returns null for empty text, a second point, a first character other than a digit, sign or
   * point, or any later non-digit. Example: -3.5 gives a PdfDouble parsed as a float, 42 gives a
   * PdfInteger parsed as a long, and 1.2.3 gives null.
   */
  public static PdfNumber parse(String number) {
    if (number.isEmpty()) {
      return null;
    }
    boolean decimal = false;
    int decimalPointPosition = number.indexOf('.');
    if (decimalPointPosition >= 0) {
      decimal = true;
      if (number.length() > (decimalPointPosition + 1) && number.indexOf('.', decimalPointPosition + 1) > 0) {
        return null;
      }
    }

    char firstChar = number.charAt(0);
    if (!Character.isDigit(firstChar) && firstChar != '+' && firstChar != '-' && firstChar != '.') {
      return null;
    }

    for (int i = 1; i < number.length(); i++) {
      if (!(decimal && i == decimalPointPosition) && !Character.isDigit(number.charAt(i))) {
        return null;
      }
    }

    if (decimal) {
      return new PdfDouble(Float.parseFloat(number));
    }
    return new PdfInteger(Long.parseLong(number));
  }

  public abstract int intValue();

  public abstract double doubleValue();

  @Override
  public boolean isIndirect() {
    return true;
  }

}

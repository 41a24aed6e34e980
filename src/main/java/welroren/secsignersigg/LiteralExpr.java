/*
 * Holds a quoted literal. The value drops the first and last characters, so 'abc' gives abc, while
 * the TextExpr child keeps the quoted form.
 */
package welroren.secsignersigg;

public class LiteralExpr
    extends CompositeExpr {

  private StringValue value;

  public LiteralExpr(String original) {
    value = new StringValue(original.substring(1, original.length()-1));
    addChild(new TextExpr(original));
  }

  public StringValue getValue() {
    return value;
  }

  public static int getArity() {
    return 1;
  }

}

package welroren.secsignersigg;

import java.util.Arrays;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Holds either one string or a string array, never both. isArray tells which constructor was used,
 * and the other field stays null.
 */
public class AttributeValue {

  private String    singleValue;
  private String[]  arrayValue;
  private boolean   isArray;



  public AttributeValue (@NotNull String single) {
    super();
    Objects.requireNonNull(single, "Single String value is null.");
    this.singleValue = single;
  }/* ----- end of method AttributeValue::AttributeValue ----- */



  public AttributeValue (@NotNull String[] array) {
    super();
    Objects.requireNonNull(array, "String[] value is null.");
    this.arrayValue = array;
    this.isArray = true;
  }/* ----- end of method AttributeValue::AttributeValue ----- */



  /**
   * Returns null when the value was given as an array.
   */
  public String getSingle () {
    return this.singleValue;
  }/* ----- end of method AttributeValue::getSingle ----- */



  public Object getValue () {
    return this.isArray ? this.arrayValue : this.singleValue;
  }/* ----- end of method AttributeValue::getValue ----- */



  public boolean isArray () {
    return this.isArray;
  }/* ----- end of method AttributeValue::isArray ----- */



  @Override
  public String toString () {
    // Arrays print in list form, e.g. {"a", "b"} gives "[a, b]".
    return (this.isArray ? (Arrays.asList(this.arrayValue).toString()) : this.singleValue);
  }/* ----- end of method AttributeValue::toString ----- */


}/* ----- end of class AttributeValue ----- */

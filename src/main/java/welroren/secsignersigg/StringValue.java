package welroren.secsignersigg;

import java.text.ParseException;

/** This class stores a string value which is the result of a XPath expression. */
public class StringValue extends XPathValue
{
  /** The string value. */
  private String value;

  /** Construct a string XPath value.
   * @param value The string value for the XPath value. */
  public StringValue(String value) {
    this.value = value;
  }

  /** Convert the string value to a string value 
   * (this returns "this").
   * @return The same value. */
  @Override
  public StringValue toStringValue() {
    return this;
  }

  /** Convert the string value to a boolean. It is false
   * if the string value has length 0. Otherwise true.
   * @return The boolean value. */
  @Override
  public BooleanValue toBoolean() {
    return new BooleanValue(length()>0);
  }

  /** Convert the string to a number following the rules of the
   * <code>number()</code> function: The string is converted to
   * a double value. If the string does not represent a 
   * valid Java number then its value will be <code>NaN</code>.
   * @return The number value for the string value. */
  @Override
  public NumberValue toNumber() {
    try {
      // A dot at index 0 such as ".5" goes to Long parsing and becomes NaN. A null value also ends
      // up as NaN.
      if (value!=null && value.indexOf('.')>0) 
        return new NumberValue(Double.parseDouble(value));
      else return new NumberValue(Long.parseLong(value));
    } catch (NumberFormatException e) {
      Logger.logInfo(value+" converted to NaN: "+e);
      return new NumberValue(Double.NaN);
    }
  }

  /** Compare this value with the given node set. The comparison
   * will be true if there is one node in the node set where 
   * the string value of the node is equal to this string value.
   * @param nodeSet The node set to compare with.
   * @return The result of the comparison. */
  @Override
  public BooleanValue equalsNodeSet(NodeSet nodeSet) {
    for (XmlNode node: nodeSet) {
      // Node and string are compared by exact string equality; the comparison operator is not
      // used.
      if (node.toString().equals(value))
        return new BooleanValue(true);
    }
    return new BooleanValue(false);
  }

  /** Compare this value with a boolean value. 
   * @param bval The boolean value to compare with.
   * @param op The operator for the comparison.
   * @return The result of the comparison. */  
  @Override
  public BooleanValue compareBoolean(BooleanValue bval,int op)
    throws ParseException {
    // The arguments are swapped, so the operator is flipped to keep the meaning.
    return bval.compareString(this,flipOperator(op));
  }
  
  /** Compare this value with a number value. 
   * @param nval The number value to compare with.
   * @param op The operator for the comparison.
   * @return The result of the comparison. */  
  @Override
  public BooleanValue compareNumber(NumberValue nval,int op)
    throws ParseException {
    return nval.compareString(this,flipOperator(op));
  }
  
  /** Compare this value with a string value. The operators 9 and 10
   * compare the strings, all other operators compare the number values.
   * @param sval The string value to compare with.
   * @param op The operator for the comparison.
   * @return The result of the comparison. */  
  @Override
  public BooleanValue compareString(StringValue sval,int op) 
    throws ParseException {

    // Operator 9 gives true on equal strings and 10 gives true on unequal ones. A null on either
    // side counts as unequal.
    if (op==9 || op==10) {
      boolean result = false;
      String myval = this.toString();
      if (myval!=null && sval!=null)
        result = myval.equals(sval.toString());
      return new BooleanValue((op==9) == result);
    } else {
      // Other operators compare the numeric values, so non-numeric strings compare as NaN.
      return (toNumber()).compareNumber(sval.toNumber(),op);
    }
  }

  /** Get the type name of this expression: "string".
   * @return The type name of this expression. */
  @Override
  public String typeName() {
    return "string";
  }

  /** Get the length of the string.
   * @return The length of the string. */
  public int length() {
    if (value!=null)
      return value.length();
    else return 0;
  }

  /** Get the string.
   * @return The string. */
  @Override
  public String toString() {
    return value;
  }
}

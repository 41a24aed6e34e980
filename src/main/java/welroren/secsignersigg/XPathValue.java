package welroren.secsignersigg;

import java.text.ParseException;

/** This is the abstract super class of all types which may be the 
 * result of evaluating a XPath expression. 
 */
public abstract class XPathValue
{
  /** Convert this value to a string value.
   * @return The equivalent string value. */
  public abstract StringValue toStringValue();

  /** Convert this value to a boolean value. 
   * @return The equivalent boolean value. */
  public abstract BooleanValue toBoolean();

  /** Convert this value to a number value. 
   * @return The equivalent number value. */
  public abstract NumberValue toNumber();

  /** Convert this value to a node set. An exception is thrown
   * for all types except the node set type.
   * @return The equivalent node set value. 
   * @exception java.text.ParseException -- always thrown. */
  public NodeSet toNodeSet() throws ParseException {
    throw new ParseException("Cannot convert type "+typeName()+
                             " to a node set.",0);
  }

  /** Compare this value with the given node set. When a value
   * is compared to a node set, then the comparison will be 
   * true if it is true for the comparison of the value 
   * with the string value of at least one node in the node set. 
   * @param nodeSet The node set to compare with.
   * @return The result of the comparison. */
  public abstract BooleanValue equalsNodeSet(NodeSet nodeSet);

  /** Compare this value with a boolean value. 
   * @param booleanValue The boolean value to compare with.
   * @param op The operator for the comparison.
   * @return The result of the comparison. */  
  public abstract BooleanValue compareBoolean(BooleanValue booleanValue,
                                              int op) throws ParseException;
  
  /** Compare this value with a number value. 
   * @param numberValue The number value to compare with.
   * @param op The operator for the comparison.
   * @return The result of the comparison. */  
  public abstract BooleanValue compareNumber(NumberValue numberValue,
                                             int op) throws ParseException;
  
  /** Compare this value with a string value. 
   * @param stringValue The string value to compare with.
   * @param op The operator for the comparison.
   * @return The result of the comparison. */  
  public abstract BooleanValue compareString(StringValue stringValue,
                                             int op) throws ParseException;
  
  /** Compare this value with the given value. The comparison is
   * dispatched on the type of the given value: boolean, number and
   * string values are handled by the corresponding compare method,
   * a node set is handled by {@link #equalsNodeSet}.
   * @param arg The value to compare with.
   * @param op The operator for the comparison.
   * @return The result of the comparison. */  
  public BooleanValue compare(XPathValue arg,int op) throws ParseException {
    // A value that is not a boolean, number or string is cast to NodeSet, and the operator is then
    // ignored.
    if (arg instanceof BooleanValue)
      return compareBoolean((BooleanValue)arg,op);
    else if (arg instanceof NumberValue)
      return compareNumber((NumberValue)arg,op);
    else if (arg instanceof StringValue)
      return compareString((StringValue)arg,op);
    else return equalsNodeSet((NodeSet)arg);
  }

  /** Get the operator for the flipped expression <code>a op b</code>.
   * The operators 0 and 3 as well as 1 and 2 are swapped.
   * @param operator The operator used for <code>b op a</code>.
   * @return The operator for the flipped expression. */
  protected static int flipOperator(int operator) {
    // The checks run in sequence, but each result is not matched by a later check, so every value
    // maps just once. For example, 0 becomes 3 and then stays 3. Values other than 0 to 3 pass
    // through unchanged.
    int op = operator;
    if (operator==0) op = 3;
    if (operator==2) op = 1;
    if (operator==1) op = 2;
    if (operator==3) op = 0;
    return op;
  }

  /** Get the type name of this expression: "boolean", "number", "string" or "node set".
   * @return The type name of this expression. */
  public abstract String typeName();
}

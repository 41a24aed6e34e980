/*
 * Wraps a boolean as an XPath value and applies the comparison rules for it: equality compares as
 * booleans, while ordering operators turn both sides into numbers and hand off to NumberValue.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class BooleanValue extends XPathValue {
	private boolean value;
	
	public BooleanValue( boolean val) { 
		value = val; 
	}
	
	@Override
	public StringValue toStringValue() {
		return new StringValue( toString());
	}
	
	@Override
	public BooleanValue toBoolean() {
		return this;
	}
	
	@Override
	public NumberValue toNumber() {
		// true becomes 1 and false becomes 0, so comparing true > false ends up as 1 > 0 in
		// compareNumber.
		return new NumberValue( value ? 1L : 0L);
	}
	
	@Override
	public BooleanValue equalsNodeSet( NodeSet nodes) {
		return new BooleanValue( getValue() == nodes.toBoolean().getValue());
	}
	
	@Override
	public BooleanValue compareBoolean( BooleanValue other, int operator) throws ParseException {
		// operator 9 is "=", 10 is "!="
		if( 9 == operator || 10 == operator) {
			boolean bothEqual = getValue() == other.getValue();
			// With operator 9, equal values give true; with 10, equal values give false; unequal
			// values flip both results.
			boolean result = ( 9 == operator) == bothEqual;
			return new BooleanValue( result);
		}
		NumberValue n1 = toNumber();
		NumberValue n2 = other.toNumber();
		return n1.compareNumber( n2, operator);
	}
	
	@Override
	public BooleanValue compareNumber( NumberValue other, int operator) throws ParseException {
		// Swaps the operands so that the number side applies the rules, and passes the operator
		// through flipOperator because the operand order is reversed.
		return other.compareBoolean( this, flipOperator( operator));
	}
	
	@Override
	public BooleanValue compareString( StringValue other, int operator) throws ParseException {
		// Equality against a string converts the string to a boolean.
		if( 9 == operator || 10 == operator) return compareBoolean( other.toBoolean(), operator);
		NumberValue n1 = toNumber();
		NumberValue n2 = other.toNumber();
		return n1.compareNumber( n2, operator);
	}
	
	@Override
	public String typeName() {
		return "boolean";
	}
	
	public boolean getValue() { return value; }
}

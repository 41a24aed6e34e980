/*
 * Holds an XPath number as either a long or a double and does arithmetic and comparison across
 * both forms. Two longs stay in long arithmetic, two doubles stay in double, and mixed operands
 * are widened to double. Equality and ordering go through compareTo, and comparisons with NaN are
 * forced to false before compareTo is consulted.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class NumberValue extends XPathValue {
	/**
	 * Each constructor sets exactly one of longValue and doubleValue; the null checks throughout
	 * pick which form to use.
	 */
	private Long longValue;
	private Double doubleValue;
	
	public NumberValue( long l) { longValue = l; }
	
	public NumberValue( double d) { doubleValue = d; }
	
	@Override
	public StringValue toStringValue() {
		if( null == longValue) return new StringValue( doubleValue.toString());
		else return new StringValue( longValue.toString());
	}
	
	@Override
	public BooleanValue toBoolean() {
		// NaN and 0.0 are false; -0.0 also equals 0.0 under ==, so it is false too.
		if( null == longValue) return new BooleanValue( ! ( doubleValue.isNaN() || doubleValue == 0.0));
		else return new BooleanValue( longValue != 0);
	}
	
	@Override
	public NumberValue toNumber() { return this; }
	
	@Override
	public BooleanValue equalsNodeSet( NodeSet nodes) { 
		// Gives true as soon as any node's string value, turned into a number, equals this number;
		// an empty node set gives false.
		for( XmlNode node: nodes) {
			StringValue nodeValue = new StringValue( node.toString());
			NumberValue nodeNumber = nodeValue.toNumber();
			// A NaN here never matches, even though Double.compareTo would treat two NaNs as
			// equal.
			if( ! isNaN() && nodeNumber.equals( this)) return new BooleanValue( true);
		}
		return new BooleanValue( false); 
	}	
	
	@Override
	public BooleanValue compareBoolean( BooleanValue other, int operator) throws ParseException {
		// operator 9 is "=", 10 is "!="
		if( 9 == operator || 10 == operator) {
			boolean bothEqual = toBoolean().getValue() == other.getValue();
			boolean result = ( 9 == operator) == bothEqual;
			return new BooleanValue( result);
		} else return compareNumber( other.toNumber(), operator);
	}
	
	@Override
	public BooleanValue compareNumber( NumberValue other, int operator) throws ParseException {
		// Equality uses equals, which goes through compareTo.
		if( 9 == operator || 10 == operator) {
			// Both isNaN checks are needed because equals relies on Double.compareTo, which treats
			// NaN as equal to NaN; with them, NaN = NaN is false and NaN != NaN is true.
			boolean bothEqual = ! isNaN() && ! other.isNaN() && equals( other);
			boolean result = ( 9 == operator) == bothEqual;
			return new BooleanValue( result);
		}
		// For <, >, <= and >=, any NaN operand yields false, as in 5 < NaN.
		if( ( isNaN() || other.isNaN()) && 0 <= operator && operator <= 3) return new BooleanValue( false);
		int compareResult = compareTo( other);
		// operators 0 "<", 1 ">", 2 "<=", 3 ">="
		switch( operator) {
		case 0 : return new BooleanValue( compareResult < 0);
		case 1 : return new BooleanValue( compareResult > 0);
		case 2 : return new BooleanValue( compareResult <= 0);
		case 3 : return new BooleanValue( compareResult >= 0);
		default : throw new ParseException( "Illegal operator type " + operator + " for comparison.", 0);
		}
	}
	
	@Override
	public BooleanValue compareString( StringValue other, int operator) throws ParseException {
		if( 9 == operator || 10 == operator) return compareNumber( other.toNumber(), operator);
		NumberValue n1 = toNumber();
		NumberValue n2 = other.toNumber();
		return n1.compareNumber( n2, operator);
	}
	
	@Override
	public boolean equals( Object other) {
		return compareTo( other) == 0;
	}
	
	public int compareTo( Object other) {
		// Any non-number compares greater, so equals against any other type is false.
		if( ! ( other instanceof NumberValue)) return 1;
		NumberValue nv = ( NumberValue)other; 
		// Two doubles use Double.compareTo, so 0.0 and -0.0 do not compare equal here.
		if( null != nv.doubleValue && null != doubleValue) return doubleValue.compareTo( nv.doubleValue);
		else if( null != nv.longValue && null != longValue) return longValue.compareTo( nv.longValue);
		else {
			// Mixed forms are widened to double, so the long 3 equals the double 3.0.
			double d = null == doubleValue ? longValue.doubleValue() : doubleValue.doubleValue();
			double d2 = null == nv.doubleValue ? nv.longValue.doubleValue() : nv.doubleValue.doubleValue();
			return Double.valueOf( d).compareTo( d2);
		}
	}
	
	public NumberValue add( NumberValue value) {
		// Long plus long stays a long and wraps on overflow, so Long.MAX_VALUE + 1 becomes
		// Long.MIN_VALUE.
		if( null != value.doubleValue && null != doubleValue) return new NumberValue( doubleValue + value.doubleValue);
		else if( null != value.longValue && null != longValue) return new NumberValue( longValue + value.longValue);
		else {
			double d1 = null == doubleValue ? longValue.doubleValue() : doubleValue.doubleValue();
			double d2 = null == value.doubleValue ? value.longValue.doubleValue() : value.doubleValue.doubleValue();
			return new NumberValue( d1 + d2);
		}
	}
	
	public NumberValue subtract( NumberValue value) {
		if( null != value.doubleValue && null != doubleValue) return new NumberValue( doubleValue - value.doubleValue);
		else if( null != value.longValue && null != longValue) return new NumberValue( longValue - value.longValue);
		else {
			double d1 = null == doubleValue ? longValue.doubleValue() : doubleValue.doubleValue();
			double d2 = null == value.doubleValue ? value.longValue.doubleValue() : value.doubleValue.doubleValue();
			return new NumberValue( d1 - d2);
		}
	}
	
	public NumberValue divide( NumberValue value) {
		// Division always widens to double, so 1 div 2 is 0.5 and 1 div 0 is Infinity instead of
		// an exception.
		double d1 = null == doubleValue ? longValue.doubleValue() : doubleValue.doubleValue();
		double d2 = null == value.doubleValue ? value.longValue.doubleValue() : value.doubleValue.doubleValue();
		return new NumberValue( d1 / d2);
	}

	public NumberValue mod( NumberValue value) {
		// With two longs the remainder follows Java's %, so 7 mod -2 is 1 and a zero divisor
		// throws ArithmeticException; a zero divisor in double form gives NaN.
		if( null != value.doubleValue && null != doubleValue) return new NumberValue( doubleValue % value.doubleValue);
		else if( null != value.longValue && null != longValue) return new NumberValue( longValue % value.longValue);
		else {
			double d1 = null == doubleValue ? longValue.doubleValue() : doubleValue.doubleValue();
			double d2 = null == value.doubleValue ? value.longValue.doubleValue() : value.doubleValue.doubleValue();
			return new NumberValue( d1 % d2);
		}
	}

	public NumberValue multiply( NumberValue value) {
		if( null != value.doubleValue && null != doubleValue) return new NumberValue( doubleValue * value.doubleValue);
		else if( null != value.longValue && null != longValue) return new NumberValue( longValue * value.longValue);
		else {
			double d1 = null == doubleValue ? longValue.doubleValue() : doubleValue.doubleValue();
			double d2 = null == value.doubleValue ? value.longValue.doubleValue() : value.doubleValue.doubleValue();
			return new NumberValue( d1 * d2);
		}
	}
	
	private boolean isNaN() {
		// Only a double can be NaN; a value held as a long never is.
		return null != doubleValue && doubleValue.isNaN();
	}
	
	@Override
	public String typeName() {
		return "number";
	}
	
	public long getLongValue() { return longValue; } 
}

package welroren.secsignersigg;

/** LDAP-Filter-operator "<=". */
public class LessOrEqualFilter extends AttributeFilter {
	/** Conversion from encoded DERTaggedObject.
	 * @param asn1 The encoded filter.
	 */
	protected LessOrEqualFilter(DERTaggedObject asn1) throws LdapException {
		super(asn1);
	}
	/** For reparsing the object
	 * Filter ::= CHOICE {
	 *  ...
	 *  lessOrEqual  [6] AttributeValueAssertion,
	 *  ...
	 * }
	 */
	@Override
	protected int getFilterTag() {
		// Tag 6 selects lessOrEqual.
		return type;
	}
	final static private int type = 6;
	@Override
	public String toString() {
		return "(" + getAttributeName() + "<=" + getEscapedValue() + ")";
	}
}

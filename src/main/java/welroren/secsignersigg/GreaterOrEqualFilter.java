package welroren.secsignersigg;

/** LDAP-Filter-operator ">=". */
public class GreaterOrEqualFilter extends AttributeFilter {
	/** Constructor from ASN1 object.
	 * @param asn1 The encoded filter.
	 */
	protected GreaterOrEqualFilter(DERTaggedObject asn1) throws LdapException {
		super(asn1);
	}

	@Override
	protected int getFilterTag() {
		// Tag 5 selects greaterOrEqual.
		return type;
	}
	/** For reparsing the object.
	 * Filter ::= CHOICE {
	 *  ...
	 *  greaterOrEqual  [5] AttributeValueAssertion,
	 *  ...
	 * }
	 */
	final static private int type = 5;
	@Override
	public String toString() {
		return "(" + getAttributeName() + ">=" + getEscapedValue() + ")";
	}
}

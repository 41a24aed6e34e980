package welroren.secsignersigg;

import java.text.ParseException;

/** LDAP-Filter operator "=". */
public class EqualityFilter extends AttributeFilter {
	/** Constructor for a simple attribute equality filter.
	 * @param name  The Attribute to check.
	 * @param v Value.
	 */
	public EqualityFilter(String name, String v) throws ParseException {
		super(name, v);
	}

	/** Constructor from ASN1 object.
	 * @param asn1 The encoded filter.
	 */
	protected EqualityFilter(DERTaggedObject asn1) throws LdapException {
		super(asn1);
	}

	@Override
	protected int getFilterTag() {
		// Tag 3 selects equalityMatch.
		return tagNumber;
	}
	/** The tag number of the filter type.
	 * Filter ::= CHOICE {
	 *  ...
	 *  equalityMatch  [3] AttributeValueAssertion,
	 *  ...
	 * }
	 */
	final static private int tagNumber = 3;
	@Override
	public String toString() {
		return "(" + getAttributeName() + "=" + getEscapedValue() + ")";
	}
}

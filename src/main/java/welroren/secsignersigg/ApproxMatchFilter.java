package welroren.secsignersigg;

/** LDAP-Filter-operator "~=" (is approximately equal to).
 */
public class ApproxMatchFilter extends AttributeFilter {
	/** Conversion from encoded Asn1elements.*/
	protected ApproxMatchFilter(DERTaggedObject asn1) throws LdapException {
		super(asn1);
	}
	@Override
	protected int getFilterTag() {
		// Tag 8 selects approxMatch in the Filter CHOICE.
		return type;
	}
	/** For reparsing the object
	 *  Filter ::= CHOICE {
	 *   ...
	 *   approxMatch  [8] AttributeValueAssertion,
	 *   ...
	 *  }
	 */
	final static private int type = 8;
	@Override
	public String toString() {
		// The value is escaped as in RFC 4515, but the attribute name is not.
		return "(" + getAttributeName() + "~=" + getEscapedValue() + ")";
	}
}

package welroren.secsignersigg;

import java.text.ParseException;

/** LDAP NOT filter, which negates a single sub filter.
 * Filter ::= CHOICE {
 *  ...
 *  not  [2] Filter,
 *  ...
 * }
 */
public class NotFilter extends Filter {
	/**  Constructor from an existing filter object.
	 * @param f   An LDAP filter.
	 */
	public NotFilter(Filter f) {
		negated = f;
	}

	/** Conversion from encoded DERTaggedObject.
	 * @param asn1 The encoded filter.
	 * @throws LdapException On conversion error.
	 */
	public NotFilter(DERTaggedObject asn1) throws LdapException {
		DERTaggedObject element;
		try {
			// NOT wraps its sub filter explicitly, so the inner element keeps its own tag.
			element = (DERTaggedObject) asn1.asExplicit();
		} catch (ParseException e) {
			throw new LdapException("The sub filters in an LDAP NOT-filter cannot be parsed: " + e.getMessage());
		}
		negated = decode(element);
	}

	@Override
	protected DERTaggedObject toAsn1() {
		// The explicit [2] wrapping must match how asExplicit decodes it above.
		return new DERTaggedObject(negated, 2, false, true, false);
	}

	@Override
	public String toString() {
		return "(! " + negated.toString() + ")";
	}

	/** The Filter to negate. */
	private Filter negated;
}

package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/** Base class for filters on a single attribute value: an EqualityFilter, GreaterOrEqualFilter,
 * LessOrEqualFilter or ApproxMatchFilter.
 *  AttributeValueAssertion ::= SEQUENCE {
 *      attributeDesc   AttributeDescription,
 *      assertionValue  AssertionValue }
 */
public abstract class AttributeFilter extends Filter {
	/**  Constructor for a simple attribute filter.
	 * @param name name of the LDAP attribute that is evaluated in this criterion.
	 * @param v value to which the LDAP attribute is checked.
	 */
	protected AttributeFilter(String name, String v) throws ParseException {
		// The name must be set first, because setValue uses the GUID and SID flags that it sets.
		setAttributeName(name);
		setValue(v);
	}

	/** Conversion from encoded Asn1 elements.
	 * @param asn1 The encoded AttributeValueAssertion.
	 */
	protected AttributeFilter(DERTaggedObject asn1) throws LdapException {
		try {
			Sequence asn1Seq = (Sequence) asn1.asImplicit(16);
			// Decoding leaves isGuid and isSid false even for those attributes, so toString shows
			// the value as raw UTF-8 text.
			attribute = ((OctetString) asn1Seq.getElement(0)).getValue();
			value = ((OctetString) asn1Seq.getElement(1)).getValue();
		} catch (Exception e) {
			throw new LdapException("Attribute description and value in an LDAP filter cannot be parsed: " + e.getMessage());
		}
	}

	/** Change Attribute name of the filter.
	 * @param name LDAP-Attribute
	 */
	public void setAttributeName(String name) {
		attribute = name.getBytes(StandardCharsets.UTF_8);
		// Attribute names are matched without case, so "OBJECTSID" is also treated as a SID.
		isSid = name.equalsIgnoreCase("objectSid");
		isGuid = name.equalsIgnoreCase("objectGUID");
	}

	/** Get the attribute name of this filter.
	 */
	public String getAttributeName() {
		return new String(attribute, StandardCharsets.UTF_8);
	}

	/**  Set a value of this filter. Here, its representation in byte format is
	 * stored to the parameter variable value.
	 * @param v Value.
	 */
	private final void setValue(String v) throws ParseException {
		if (isGuid) {
			// GUID and SID values are converted from text to binary before encoding.
			value = GuidUtil.guidToBytes(v);
		} else if (isSid) {
			value = SidUtil.sidToBytes(v);
		} else {
			value =  v.getBytes(StandardCharsets.UTF_8);
		}
	}

	/** Get the validated and escaped string representation of this filter value.
	 * @return LDAP-Filter-value
	 */
	public String getEscapedValue() {
		/* RFC 4515: Escaping possibility */
		if (isGuid || isSid) {
			StringBuilder sb = new StringBuilder();
			for (byte b : value) {
				sb.append(String.format("\\%02X", b & 0xFF));
			}
			return sb.toString();
		}
		return new String(value,  StandardCharsets.UTF_8).replace("\\", "\\5C").replace("*", "\\2A").replace("(", "\\28").replace(")", "\\29").replace("\0", "\\00");
	}

	/**  The tag number of the filter type. */
	protected abstract int getFilterTag();

	@Override
	protected DERTaggedObject toAsn1() {
		Sequence asn1Seq = new Sequence(true);
		asn1Seq.addElement(new OctetString(attribute));
		asn1Seq.addElement(new OctetString(value));
		// Each subclass supplies the context tag that wraps the AttributeValueAssertion.
		return new DERTaggedObject(asn1Seq, getFilterTag(), false, true, true);
	}

	/** Attribute which is compared with value. */
	private byte[] attribute;
	/** Is the Attribute GUID. */
	private boolean isGuid;
	/** Is the Attribute SID.  */
	private boolean isSid;
	/** Value whom attribute is compared. */
	private byte[] value;
}

package welroren.secsignersigg;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/** This is an implementation of an LDAP extensible matching filter comparison.
 */
public class ExtensibleMatchFilter extends Filter {
	/** Constructor.
	 * @param asn1   The encoded extensible match filter.
	 * @throws LdapException On conversion exception.
	 */
	public ExtensibleMatchFilter(DERTaggedObject asn1) throws LdapException {
		try {
			// rawSequence is kept, so an encoded filter is re-encoded exactly as it was received.
			rawSequence = (Sequence) asn1.asImplicit(16);
			for (int i = 0; i < rawSequence.size(); i++) {
				DERTaggedObject item = (DERTaggedObject) rawSequence.getElement(i);
				switch (item.getTagNumber()) {
				// These negative tag numbers are the convention used here for context-specific
				// tags [1] to [4], as listed in the type comment below.
				case -127:
					matchingRule = new String(((OctetString) item.asImplicit(4)).getValue(), StandardCharsets.UTF_8);
					break;
				case -126:
					attributeDesc = new String(((OctetString) item.asImplicit(4)).getValue(), StandardCharsets.UTF_8);
					break;
				case -125:
					matchValue = new String(((OctetString) item.asImplicit(4)).getValue(), StandardCharsets.UTF_8);
					break;
				// Unknown tags are ignored without an error.
				case -124:
					dnAttributes = ((AsnBoolean) item.asImplicit(1)).getValue();
					break;
				}
			}
		} catch (ParseException|IOException e) {
			throw new LdapException("The sub filters in an LDAP extensible-match-filter cannot be parsed: " + e.getMessage());
		}
	}

	@Override
	protected DERTaggedObject toAsn1() {
		Sequence asn1Seq;
		// rawSequence is always set by the only constructor, so this branch is used only by a
		// subclass or future constructor that leaves it null.
		if (rawSequence == null) {
			asn1Seq = new Sequence(true);
			if (matchingRule != null) {
				asn1Seq.addElement(new DERTaggedObject(new OctetString(matchingRule.getBytes(StandardCharsets.UTF_8)), -127, true));
			}
			if (attributeDesc != null) {
				asn1Seq.addElement(new DERTaggedObject(new OctetString(attributeDesc.getBytes(StandardCharsets.UTF_8)), -126, true));
			}
			// matchValue is required, and a null value throws NullPointerException here.
			asn1Seq.addElement(new DERTaggedObject(new OctetString(matchValue.getBytes(StandardCharsets.UTF_8)), -125, true));
			// FALSE is the DEFAULT, so it is left out of the encoding.
			if (dnAttributes) {
				asn1Seq.addElement(new DERTaggedObject(AsnBoolean.valueOf(dnAttributes), -124, true));
			}
		} else {
			asn1Seq = rawSequence;
		}
		return new DERTaggedObject(asn1Seq, type, false, true, true);
	}
	/** For reparsing the object
	 * Filter ::= CHOICE {
	 *  ...
	 *  extensibleMatch [9] MatchingRuleAssertion,
	 *  ...
	 * }
	 * MatchingRuleAssertion ::= SEQUENCE {
	 *   matchingRule    [1] MatchingRuleID OPTIONAL,
	 *   type            [2] AttributeDescription OPTIONAL,
	 *   matchValue      [3] AssertionValue,
	 *   dnAttributes    [4] BOOLEAN DEFAULT FALSE }
	 */
	final static private int type = 9;

	/** The decoded sequence, if this filter was parsed. */
	private Sequence rawSequence;
	/** The matching rule. */
	private String matchingRule;
	/** The attribute description. */
	private String attributeDesc;
	/** The value to match. */
	private String matchValue;
	/** Whether the DN attributes are matched too. */
	private boolean dnAttributes;

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("(");
		if (attributeDesc != null) {
			sb.append(attributeDesc);
		}
		if (dnAttributes) {
			sb.append(":dn");
		}
		if (matchingRule != null) {
			sb.append(":").append(matchingRule);
		}
		// The value is not escaped, unlike in AttributeFilter.toString.
		sb.append(":=").append(matchValue).append(")");
		return sb.toString();
	}
}

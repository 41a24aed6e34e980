/*
 * Holds one name from an X.509 GeneralName choice, decoded from a context-tagged ASN.1 object
 * whose tag number picks which field is filled. The tagged object is kept, and every encoding
 * method delegates to it, so re-encoding reproduces what was parsed or built rather than the
 * decoded fields. Getters return the decoded parts, or null for any part the tag did not carry,
 * and toIndentedString prints every filled part on one line.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

public class GeneralName extends Asn1Object implements AsnMarker {
	/**
	 * The tagged object this name was parsed from or built as, and the sole source for all
	 * encoding calls.
	 */
	private DERTaggedObject tagged;
	private AsnTaggedString email;
	private AsnTaggedString dns;
	private byte[] ipAddressBytes;
	private DistinguishedName directoryName;
	private AsnTaggedString uri;
	private ObjectIdentifier registeredId;
	private Asn1Object msPrincipalName;
	private Sequence permanentId;
	private Asn1Object zefixId;
	private String czechIkMpsvId;
	private String pseudonym;
	private String commonName;
	private String description;
	private String surname;
	private String givenName;
	private String title;

	/**
	 * Builds a directory-name entry under tag 4, the same tag the parsing constructor reads as a
	 * directory name.
	 */
	public GeneralName(DistinguishedName name) {
		directoryName = name;
		tagged = new DERTaggedObject(directoryName, 4, false);
	}

	/**
	 * Tags this switch does not handle throw ParseException. A mismatched inner type mostly
	 * surfaces as ClassCastException from the casts; only the IP branch converts its failures to
	 * ParseException.
	 */
	public GeneralName(DERTaggedObject data) throws ParseException {
		tagged = data;
		int tagNo = data.getTagNumber();
		switch (tagNo) {

		case 0:
			// Tag 0 holds a sequence (universal tag 16) whose element 0 is the type OID and whose
			// element 1 is the value, mostly under an explicit tag. The OID picks which field
			// receives it.
			Sequence otherName = (Sequence) data.asImplicit(16);
			ObjectIdentifier oid = (ObjectIdentifier) otherName.getElement(0);
			if (oid.matchesDer(ObjectIdentifier.OID_PERSON_NAME)) {
				// The value is parsed as a full directory name, so getDirectoryName also returns
				// it, and toIndentedString prints it as well as the person fields.
				directoryName = new DistinguishedName((Sequence) ((DERTaggedObject) otherName.getElement(1)).asExplicit());
				// The person name fields are read from the surname, given name and title
				// attributes of the directory name.
				surname = directoryName.getSurname();
				givenName = directoryName.getGivenName();
				title = directoryName.getTitle();
			} else if (oid.matchesDer(ObjectIdentifier.OID_1_3_6_1_4_1_311_20_2_3)) {
				msPrincipalName = ((DERTaggedObject) otherName.getElement(1)).asExplicit();
			} else if (oid.matchesDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_8_3)) {
				// the value may be a plain sequence or wrapped in an explicit tag
				Asn1Object old = otherName.getElement(1);
				if(old instanceof Sequence) {
					permanentId = (Sequence) old;
				} else {
					permanentId = (Sequence) ((DERTaggedObject) old).asExplicit();
				}
			} else if (oid.matchesDer(ObjectIdentifier.OID_ZEFIX_ID)) {
				zefixId = ((DERTaggedObject) otherName.getElement(1)).asExplicit();
			} else if (oid.matchesDer(ObjectIdentifier.OID_CZECH_IK_MPSV)) {
				czechIkMpsvId = ((DERTaggedObject) otherName.getElement(1)).asExplicit().toString();
			} else if (oid.matchesDer(ObjectIdentifier.ATTR_PSEUDONYM)) {
				pseudonym = ((DERTaggedObject) otherName.getElement(1)).asExplicit().toString();

			} else if (oid.matchesDer(ObjectIdentifier.ATTR_DESCRIPTION)) {
				// A description OID (2.5.4.13) is stored as description, and an organization OID (2.5.4.10) as commonName.
				description = ((DERTaggedObject) otherName.getElement(1)).asExplicit().toString();
			} else if (oid.matchesDer(ObjectIdentifier.OID_WRITTEN_FORM_REPLACEMENT)) {
				// ignored
			} else if (oid.matchesDer(ObjectIdentifier.ATTR_ORGANIZATION)) {
				commonName = ((DERTaggedObject) otherName.getElement(1)).asExplicit().toString();
			} else if (oid.matchesDer(ObjectIdentifier.OID_ID_DOCUMENT_NUMBER)) {
				// ignored
			} else {
				// An unrecognised type is only traced and does not fail. The name is still built,
				// with only the tagged object set.
				Logger.logTrace("Found unknown type " + oid.toDotString() + " in subject other name: " + otherName);
			}
			break;
		case 1:
			// Tags 1, 2 and 6 are read as implicit IA5String content (universal tag 22).
			email = (AsnTaggedString) data.asImplicit(22);
			break;
		case 2:
			dns = (AsnTaggedString) data.asImplicit(22);
			break;
		case 4:
			try {
				// Explicit tagging is tried first. If the content is not a Sequence, the cast
				// fails and the bytes are reread as an implicit SEQUENCE.
				directoryName = new DistinguishedName((Sequence) data.asExplicit());
			} catch (ClassCastException e) {
				Logger.logWarning("Trying implicit encoding for General name, directory name.");
				directoryName = new DistinguishedName(((Sequence) data.asImplicit(16)));
			}
			break;
		case 6:
			uri = (AsnTaggedString) data.asImplicit(22);
			break;
		case 7:
			try {
				// Read as an implicit OCTET STRING (universal tag 4), and the raw bytes are kept
				// without interpretation.
				ipAddressBytes = ((OctetString) data.asImplicit(4)).getValue();
			} catch (Exception e) {
				Logger.logException(e);
				// Any failure becomes a ParseException with offset 0, so callers see one exception
				// type for this branch.
				ParseException pe = new ParseException("IP address in general name cannot be parsed: " + e.getMessage(),
						0);
				throw pe;
			}
			break;
		case 8:
			// Read as an implicit OBJECT IDENTIFIER (universal tag 6).
			registeredId = (ObjectIdentifier) data.asImplicit(6);
			break;
		default:
			// Tags 3 and 5, and any tag above 8, end here, and the error offset carries the tag
			// number.
			throw new ParseException("General name tag " + tagNo + " not known", tagNo);
		}
	}

	public String getSurname() {
		return null != surname ? surname : null;
	}

	public String getGivenName() {
		return null != givenName ? givenName : null;
	}

	public String getTitle() {
		return null != title ? title : null;
	}

	public String getEmail() {
		// String getters return null when their tag was absent, never an empty string.
		return email != null ? email.toString() : null;
	}

	public String getMsPrincipalName() {
		return msPrincipalName != null ? msPrincipalName.toString() : null;
	}

	public String getDns() {
		return dns != null ? dns.toString() : null;
	}

	public byte[] getIpAddressBytes() {
		return ipAddressBytes != null ? ipAddressBytes : null;
	}

	public DistinguishedName getDirectoryName() {
		return directoryName;
	}

	public String getUri() {
		return null != uri ? uri.toString() : null;
	}

	@Override
	public long getEncodedLength() {
		// All four encoding methods forward to the stored tagged object.
		return tagged.getEncodedLength();
	}

	@Override
	public long getContentLength() {
		return tagged.getContentLength();
	}

	@Override
	public byte[] getContent() throws IOException {
		return tagged.getContent();
	}

	@Override
	public void encodeTo(OutputStream out) throws IOException {
		tagged.encodeTo(out);
	}

	@Override
	public String toIndentedString(String indent, boolean doIndent) throws ParseException {
		StringBuilder sb = new StringBuilder();
		// The indent prefix is added only when doIndent is set. The nested directory name and
		// permanent ID are always printed unindented on the same line.
		if (doIndent) {
			sb.append(indent);
		}

		if (null != email) {
			sb.append("E-mail = ");
			sb.append(email.toString() + ' ');
		}
		if (null != dns) {
			sb.append("DNS = ");
			sb.append(dns.toString() + ' ');
		}
		if (null != ipAddressBytes) {
			sb.append("IP address bytes = ");
			sb.append(HexUtil.toHex(ipAddressBytes) + ' ');
		}
		if (null != directoryName) {
			sb.append("Directory name = ");
			sb.append(directoryName.toIndentedString(indent, false) + ' ');
		}
		if (null != uri) {
			sb.append("URI = ");
			sb.append(uri.toString() + ' ');
		}
		if (null != registeredId) {
			sb.append("registered ID = ");
			sb.append(registeredId.toString() + ' ');
		}
		if (null != givenName) {
			sb.append("Given name = " + givenName + ' ');
		}
		if (null != surname) {
			sb.append("Surname = " + surname);
		}
		if (null != title) {
			sb.append("Title = " + title);
		}
		if (null != description) {
			sb.append("Description = " + description);
		}
		if (null != msPrincipalName) {
			sb.append("MS principal name = " + msPrincipalName + ' ');
		}
		if (null != permanentId) {
			sb.append("Permanent ID = " + permanentId.toIndentedString(indent, false) + ' ');
		}
		if (null != zefixId) {
			sb.append("Swiss ZEFIX ID = " + zefixId + ' ');
		}
		if (null != czechIkMpsvId) {
			sb.append("Czech IK MPSV (Ministry of labour and social affairs) = " + czechIkMpsvId + ' ');
		}

		return sb.toString();
	}
}

/*
 * Decodes certificate extension sequences into typed subclasses and encodes them back.
 * decodeExtension splits a sequence into OID, optional critical BOOLEAN and OCTET STRING, parses
 * the octets as DER and passes the result to createExtension, which chooses a subclass by matching
 * the OID. Subclass constructors fill oid, critical and value, and every encoding method rebuilds
 * the outer sequence from those fields through buildSequence. Non-critical extensions that cannot
 * be parsed or mapped become UnknownExtension, while critical ones cause a ParseException.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

public abstract class CertificateExtension extends Asn1Object implements AsnMarker {

	protected ObjectIdentifier oid;
	protected boolean critical;
	/**
	 * Decoded value; when it is non-null, buildSequence encodes it even if rawValue is also set.
	 */
	protected Asn1Object value;
	/**
	 * Undecoded octets; getRawValue returns them ahead of value whenever they are non-null, while
	 * buildSequence falls back to them only when value is null.
	 */
	protected byte[] rawValue;

  // true if the encoded form carried an explicit "critical = false" flag
  private boolean hasCriticalFlag ;


	/**
	 * Leaves all fields at their defaults, so subclass constructors must assign oid, critical and
	 * value (or rawValue) before any encoding method runs.
	 */
	protected CertificateExtension() {
		;
	}

	/**
	 * Expects extSeq laid out as OID, optional BOOLEAN, OCTET STRING; the octets are parsed once
	 * with readDerObject and the result goes to createExtension together with both flags.
	 */
	public static CertificateExtension decodeExtension(Sequence extSeq) throws IOException, ParseException {
    OctetString octString = null;
		ObjectIdentifier oid = (ObjectIdentifier) extSeq.getElement(0);
    boolean isCritical = false;
    boolean hasCriticalFlag = false;
    // Element 1 is the critical flag only when it is an AsnBoolean; otherwise it is the OCTET
    // STRING and criticality stays false, so a two-element sequence is non-critical.
    Asn1Object obj = extSeq.getElement(1);
    if ( obj instanceof AsnBoolean ){
      isCritical = ( (AsnBoolean) obj ).getValue();
      octString = (OctetString) extSeq.getElement( 2 );
      // Only an explicit FALSE is remembered: buildSequence writes TRUE anyway for critical
      // extensions, but without this it would drop a FALSE flag on re-encoding.
      if ( !isCritical ) hasCriticalFlag = true; 
    }else{
      octString = (OctetString) obj;
    }
		byte[] data = octString.getContent();
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		Asn1Object deObj = null;
		try {
			deObj = DerParser.readDerObject(bis);
		}
		catch (ParseException pe) {
			// Non-DER octets are accepted only for non-critical extensions, which keep them as raw
			// bytes in an UnknownExtension with no decoded value; a critical one fails with
			// ParseException.
			if(!isCritical) {
				Logger.logTrace("Unhandled uncritical certificate extension with non-DER value: " + oid.toDotString() + " value= " + HexUtil.toHex(data));
				// This path bypasses createExtension, so hasCriticalFlag is not copied and stays
				// false on the returned object.
				return new UnknownExtension(oid, isCritical, null, data);
			}
			throw new ParseException("Could not decode the value " + HexUtil.toHex(data) + " of the cert extension "
					+ oid.toDotString() + ": " + pe.getMessage(), 0);
		}
		try {
      return createExtension(deObj, oid, isCritical, hasCriticalFlag );
		}
		catch (Exception e) {
			// Any exception from createExtension or a subclass constructor, such as a
			// ClassCastException on an unexpected value type, fails a critical extension but turns
			// a non-critical one into an UnknownExtension holding the parsed DER object.
			if (isCritical)
				throw new ParseException("Could not decode the value " + HexUtil.toHex(data)
						+ " of the critical certificate extension " + oid.toDotString() + ": " + e.getMessage(), 0);
			Logger.logTrace("Could not decode the value " + HexUtil.toHex(data)
					+ " of the uncritical certificate extension " + oid.toDotString() + ": " + e.getMessage());
			return new UnknownExtension(oid, isCritical, deObj, null);
		}
	}

	/**
	 * Chooses the subclass with a first-match if/else chain on the OID, then copies
	 * hasCriticalFlag into the result. Several OIDs share a class (TextValue, AuthorityInfoAccess,
	 * MonetaryValueExtension, StringTransformAdapter, UnknownExtension), and if two constants ever
	 * encode the same OID the earlier branch wins.
	 */
	public static CertificateExtension createExtension(Asn1Object inputObj, ObjectIdentifier oid, boolean isCritical, boolean hasCriticalFlag )
			throws IOException, ParseException {
		CertificateExtension certExt;
		// Both OID_0_2_262_1_10_12_0 and BOOLEAN_EXT_ALIAS lead to BooleanExtension, whose
		// constructor requires an AsnBoolean value.
		if (oid.matchesDer(ObjectIdentifier.OID_0_2_262_1_10_12_0) || oid.matchesDer(ObjectIdentifier.BOOLEAN_EXT_ALIAS)) {
			certExt = new BooleanExtension(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.SUBJECT_KEY_ID)) {
			certExt = new SignerDetails(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.PRIVATE_KEY_USAGE_PERIOD)) {
			certExt = new KeyUsage(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.CERT_TEMPLATE)) {
			certExt = new PolicyExtension(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.SUBJECT_INFO_ACCESS)) {
			certExt = new ExtendedKeyUsageExtension(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.SUBJECT_ALT_NAME)) {
			certExt = new PrivKeyUsagePeriod(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.ISSUER_ALT_NAME)) {
			certExt = new CmpRegistrationInfo(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_1_31)) {
			certExt = new AcmeIdentifierExtension(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.BASIC_CONSTRAINTS)) {
			certExt = new AttributeValueSet(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.OID_1_3_36_8_3_1)) {
			certExt = new GenerationDateExtension(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.OID_1_3_36_8_3_2)) {
			certExt = new Procuration(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.OID_1_3_36_8_3_4)) {
			certExt = new MonetaryValueExtension(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.SUBJECT_DATA)) {
			certExt = new SubjectDataExtension(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.OID_1_3_36_8_3_3)) {
			certExt = new Admissions(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.TEXT_VALUE)) {
			certExt = new TextValue(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.USAGE_MODEL)) {
			certExt = new UsageModelExtension(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.OID_1_3_36_8_3_10)) {
			certExt = new IsisReqCert(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.PERSONAL_DATA)) {
			certExt = new PersonalDataExtension(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.OID_1_3_36_8_3_13)) {
			certExt = new CertHashExtension(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.TEXT_VALUE_ALIAS)) {
			certExt = new TextValue(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.MULTI_OID_EXT) || oid.matchesDer(ObjectIdentifier.MULTI_OID_EXT_ALIAS)) {
			certExt = new MultiOidExtension(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.NAME_CONSTRAINTS)) {
			certExt = new BasicConstraints(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.INVALIDITY_DATE)) {
			certExt = new NameConstraints(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.CERT_ISSUER)) {
			certExt = new CertificatePolicies(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.EXT_KEY_USAGE)) {
			certExt = new SubjectDirectoryAttributes(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.POLICY_MAPPINGS)) {
			certExt = new AuthorityKeyIdentifier(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.KEY_USAGE)) {
			certExt = new KeyIdentifierExtension(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_1_1)) {
			certExt = new AuthorityInfoAccess(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_1_11)) {
			certExt = new AuthorityInfoAccess(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.AUTHORITY_INFO_ACCESS)) {
			certExt = new PolicyConstraints(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.TARGET_INFO)) {
			certExt = new InhibitAnyPolicyExtension(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.OID_2_16_840_1_113730_1_1)) {
			certExt = new NetscapeCertTypeAttribute(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.ATTRIBUTE_VALUE_STRING)) {
			certExt = new AttributeValueString(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.ATTRIBUTE_VALUE_STRING_D)) {
			certExt = new AttributeValueStringD(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.ATTRIBUTE_VALUE_STRING_B)) {
			certExt = new AttributeValueStringB(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.LEGAL_TEXT_INFO)) {
			certExt = new LegalTextInfo(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.ATTRIBUTE_VALUE_STRING_C)) {
			certExt = new AttributeValueStringC(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.NOTICE_TEXT_INFO)) {
			certExt = new NoticeTextInfo(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.ATTRIBUTE_VALUE_STRING_E)) {
			certExt = new AttributeValueStringE(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.REFERENCE_EXT)) {
			certExt = new ReferenceExtension(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_1_3)) {
			certExt = new QcStatements(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.ISSUING_DISTRIBUTION_POINT)) {
			certExt = new CRLDistributionPoints(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.NULL_STATEMENT)) {
			certExt = new NullStatement(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.OID_0_4_0_1862_1_6)) {
			certExt = new QcTypeStatement(oid, isCritical, inputObj);
		}
        else if (oid.matchesDer(ObjectIdentifier.OID_0_4_0_1862_1_2)) {
            certExt = new MonetaryValueExtension(oid, isCritical, inputObj);
        }
        else if (oid.matchesDer(ObjectIdentifier.INTEGER_VALUE)) {
            certExt = new IntegerValue(oid, isCritical, inputObj);
        }
		else if (oid.matchesDer(ObjectIdentifier.CRL_DISTRIBUTION_POINTS)) {
			certExt = new CRLNumber(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.CRL_REASON)) {
			certExt = new IssuingDistributionPoint(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.HOLD_INSTRUCTION)) {
			certExt = new CertificateIssuer(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.AUTHORITY_KEY_ID)) {
			certExt = new PolicyMappings(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.CERT_POLICIES)) {
			certExt = new InhibitAnyPolicy(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.TEXT_EXTENSION)) {
			certExt = new TextExtension(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.CERT_INDEX)) {
			certExt = new CertIndexExtension(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.OPAQUE_EXTENSION)) {
			// These identifiers become UnknownExtension whatever their criticality, so a critical
			// one is accepted here instead of being rejected by the final branch.
			certExt = new UnknownExtension(oid, isCritical, inputObj, null);
		}
		else if (oid.matchesDer(ObjectIdentifier.OPAQUE_ATTRIBUTE)) {
			certExt = new UnknownExtension(oid, isCritical, inputObj, null);
		}
		else if (oid.matchesDer(ObjectIdentifier.OPAQUE_MARKER)) {
			certExt = new UnknownExtension(oid, isCritical, inputObj, null);
		}
		else if (oid.matchesDer(ObjectIdentifier.IDENTIFIER_EXT)) {
			certExt = new IdentifierExtension(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.DIRECTORY_ENTRY)) {
			certExt = new DirectoryEntryExtension(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.STRING_TRANSFORM_ADAPTER)) {
			certExt = new StringTransformAdapter(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_48_1_2)) {
			// the OCSP nonce, as OcspRequest and OcspResponse.getNonce read it
			certExt = new StringTransformAdapter(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_48_1_4)) {
			certExt = new OcspResponseIds(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.OCSP_REQUEST_INFO)) {
			certExt = new OcspRequestInfo(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.OCSP_STATUS_INFO)) {
			certExt = new OcspStatusInfo(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_48_1_6)) {
			certExt = new OcspArchiveCutoff(oid, isCritical, inputObj);
		}

		else if (oid.matchesDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_48_1_7)) {
			// This OID is rejected instead of mapped; through decodeExtension's catch a
			// non-critical instance still ends up as UnknownExtension, while a critical one fails.
			throw new ParseException("Will not obey service locator OCSP request extension " + inputObj, 0);
		}
		else if (oid.matchesDer(ObjectIdentifier.OID_1_2_840_113533_7_65_0)) {
			certExt = new EntrustVersionExtension(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.DESCRIPTOR_EXT)) {
			certExt = new DescriptorExtension(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.ATTRIBUTE_ROLE)) {
			certExt = new AttributeRole(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.INHIBIT_ANY_POLICY)) {
			certExt = new EmptyExtension(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.CMP_FREE_TEXT)) {
			certExt = new CmpFreeText(oid, isCritical, inputObj);
		}
		else if (oid.matchesDer(ObjectIdentifier.CMP_SENDER_INFO)) {
			certExt = new CmpSenderInfo(oid, isCritical, inputObj);
		}
		else if (isCritical)
			throw new ParseException("Found unknown critical extension, OID=" + oid.toDotString() + ", DER coded value="
					+ HexUtil.toHex(inputObj.getContent()), 0);
		else {
			Logger.logDump("Unhandled uncritical certificate extension: " + oid.toDotString() + " value= " + HexUtil.toHex(inputObj.getContent()));
			certExt = new UnknownExtension(oid, isCritical, inputObj, null);
		}
    // Set after construction because no subclass constructor takes it; buildSequence reads it to
    // decide whether to write a FALSE flag.
    certExt.hasCriticalFlag = hasCriticalFlag;
		return certExt;
	}

	/**
	 * Subclasses such as PolicyExtension override this, but buildSequence reads the oid field
	 * directly, not this getter.
	 */
	public ObjectIdentifier getOid() {
		return oid;
	}

	public boolean isCritical() {
		return critical;
	}

	/**
	 * @return the octets of the extension value: the raw octets if they were no DER, else the
	 * encoding of the decoded value
	 */
	public byte[] getRawValue() {
		// When both rawValue and value are null this throws NullPointerException.
		return null != rawValue ? rawValue : value.getEncoded();
	}

	@Override
	public void encodeTo(OutputStream os) throws IOException {
		// Builds a fresh sequence on every call, so field changes made after construction show up
		// in the output.
		buildSequence().encodeTo(os);
	}

	@Override
	public long getEncodedLength() {
		// If neither value nor rawValue is set, buildSequence throws IllegalStateException; this
		// method prints it to standard output and reports length 0 instead of propagating it.
		try {
			return buildSequence().getEncodedLength();
		}
		catch (Exception e) {
			System.out.println("certExt derLen " + e);
			return 0;
		}
	}

	@Override
	public byte[] getContent() {
		// Unlike the two length methods, this lets an IllegalStateException from buildSequence
		// propagate.
		return buildSequence().getContent();
	}

	@Override
	public long getContentLength() {
		try {
			// Same fallback as getEncodedLength: a failure is printed to standard output and
			// yields 0.
			return buildSequence().getContentLength();
		}
		catch (Exception e) {
			System.out.println("certExt valDerLen " + e);
			return 0;
		}
	}

	/**
	 * Produces the OID, an optional BOOLEAN, then an OCTET STRING wrapping the DER encoding of
	 * value or, failing that, rawValue.
	 */
	private final Sequence buildSequence() {
		Sequence extSeq = new Sequence(true);
		extSeq.addElement(oid);
    // Example: critical true writes TRUE; critical false with hasCriticalFlag writes FALSE,
    // reproducing the decoded input; critical false without it omits the flag, as DER does for a
    // default value.
    if ( critical ||hasCriticalFlag ) {
  		extSeq.addElement(AsnBoolean.valueOf(critical));
    }
		// value wins over rawValue; with neither set, the IllegalStateException names the OID.
		if (value != null)
			extSeq.addElement(new OctetString(value.getEncoded()));
		else if (rawValue != null)
			extSeq.addElement(new OctetString(rawValue));
		else
			throw new IllegalStateException("No value is set for the cert extension " + oid.toDotString());
		return extSeq;
	}
}

/*
 * Decodes an RFC 3281 attribute certificate from DER bytes, a stream or a decoded Sequence into
 * fields of CertificateBase and this class. Every constructor ends in parseAttributeCertificate.
 * It walks the AttributeCertificateInfo with a running index, hands holder entries to parseHolder
 * and issuer names to parseIssuer, and collects attributes through parseAttributes and extensions
 * through CertificateExtension. It then picks a digest from the outer signature algorithm. That
 * digest, kept in algorithmInfo, is what getEncodedTbs copies to hash the info sequence.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Class to parse certificate info from an attribute certificate.
 *
 * An attribute certificate looks like:
 *
 * AttributeCertificate ::= SEQUENCE {
 *      attributeCertificateInfo AttributeCertificateInfo,
 *      signatureAlgorithm AlgorithmIdentifier,
 *      signatureValue BIT STRING  }
 *
 * AttributeCertificateInfo ::= SEQUENCE {
 *      version AttCertVersion, -- version is v2
 *      holder Holder,
 *      issuer AttCertIssuer,
 *      signature AlgorithmIdentifier,
 *      serialNumber CertificateSerialNumber,
 *      attrCertValidityPeriod AttCertValidityPeriod,
 *      attributes SEQUENCE OF Attribute,
 *      issuerUniqueID UniqueIdentifier OPTIONAL,
 *      extensions Extensions OPTIONAL }
 *
 * AttCertVersion ::= INTEGER { v2(1) }
 *
 * Holder ::= SEQUENCE {
 *      baseCertificateID [0] IssuerSerial OPTIONAL,
 *         -- the issuer and serial number of
 *         -- the holder's Public Key Certificate
 *      entityName [1] GeneralNames OPTIONAL,
 *         -- the name of the claimant or role
 *      objectDigestInfo [2] ObjectDigestInfo OPTIONAL }
 *         -- used to directly authenticate the holder,
 *         -- for example, an executable
 *
 * IssuerSerial ::= SEQUENCE {
 *      issuer GeneralNames,
 *      serial CertificateSerialNumber,
 *      issuerUID UniqueIdentifier OPTIONAL }
 *
 * AttCertIssuer ::= CHOICE {
 *      v1Form GeneralNames,  -- MUST NOT be used in this
 *                            -- profile
 *      v2Form [0] V2Form     -- v2 only  }
 *
 * V2Form ::= SEQUENCE {
 *      issuerName GeneralNames OPTIONAL,
 *      baseCertificateID [0] IssuerSerial OPTIONAL,
 *      objectDigestInfo [1] ObjectDigestInfo OPTIONAL }
 *
 * AttCertValidityPeriod ::= SEQUENCE {
 *      notBeforeTime GeneralizedTime,
 *      notAfterTime GeneralizedTime }
 */
public class AltCertificateParser extends CertificateBase
{
	/**
	 * May be replaced during parsing by the inner sequence when the input starts with the
	 * attribute-certificate OID; getEncoded and encodeTo then emit that inner sequence.
	 */
	private Sequence certificate;		// Attribute certificate
	/**
	 * Kept so getEncodedTbs can re-encode and hash exactly the parsed info part.
	 */
	private Sequence attributeCertificateInfo;

	/**
	 * subjectNames, the digest pair and the base issuer/serial pair are each set only when
	 * parseHolder sees holder tag 1, 2 or 0 respectively; the rest stay null, and toIndentedString
	 * prints only non-null groups.
	 */
	private List<GeneralName> subjectNames;
	private byte[] subjectDigest;
	private ObjectIdentifier digestAlgorithm; // Only if subjectDigest present
	/**
	 * Maps each attribute OID to all its values in the order they appeared; getCriticalExtensions
	 * returns these arrays directly.
	 */
	private Map<ObjectIdentifier, CertificateExtension[]> attributesMap;
	private String attributesString;
	private DistinguishedName baseCertIssuer;
	private BigInteger baseSerialNumber;
	/** Holds PssParameters as determined in parseAttributeCertificate(),
	 * if exists; otherwise null; setup at decode. */
	private PssParameters pssParameters;

	public AltCertificateParser(byte[] encoded)
		throws ParseException, IOException
    {
        this(new ByteArrayInputStream(encoded));
    }

	/**
	 * Reads exactly one DER object; anything other than a Sequence throws with that object's class
	 * name.
	 */
	public AltCertificateParser(InputStream encoded)
		throws ParseException, IOException
	{
        // Parse the AttributeCertificate
        Asn1Object attr = DerParser.readDerObject(encoded);

		if (attr instanceof Sequence)
		{
        	certificate = (Sequence)attr;
			attributesMap = new HashMap<>();
			parseAttributeCertificate();
		}
		else
		{
			throw new ParseException("Invalid attrCert class: " + attr.getClass().getName(), 0);
		}
	}

	/**
	 * Takes an already decoded sequence, so no DER reading happens here.
	 */
	public AltCertificateParser(Sequence attrCert)
		throws ParseException
	{
        certificate = attrCert;
		attributesMap = new HashMap<>();
		parseAttributeCertificate();
	}

	@Override
	protected Sequence getAsn1Sequence()
	{
		return certificate;
	}

	// Parse an RFC 3281 certificate.
	protected synchronized void parseAttributeCertificate()
		throws ParseException, SignatureDefectException
    {
		Asn1Object sequenceObj = certificate.getElement(0);

		// When element 0 is the attribute-certificate OID, the real certificate is element 1 and
		// replaces certificate before the info part is read.
		if (sequenceObj instanceof ObjectIdentifier
			&& ((ObjectIdentifier) sequenceObj).matchesDer(ObjectIdentifier.ATTR_ATTRIBUTE_CERTIFICATE))
			certificate=(Sequence)certificate.getElement(1);
		attributeCertificateInfo=(Sequence)certificate.getElement(0);

		// elmNr advances past an optional element only when it is present, so every later index
		// depends on it. Example: with a version INTEGER, holder is 1, issuer 2, signature 3,
		// serial 4, validity 5, attributes 6 and extensions start at 7; without it, each is one
		// lower.
		int elmNr = 0;
        // parse V2
		version = BigInteger.ZERO;
		Asn1Object nextObj = attributeCertificateInfo.getElement(elmNr);
		// version stays zero when the first element is not an INTEGER.
		if (nextObj instanceof AsnInteger)
		{
			elmNr++;
			version = ((AsnInteger)nextObj).toBigInteger();
		}
		nextObj = attributeCertificateInfo.getElement(elmNr++);

        // Holder
		if (version.intValue() == 1)
		{
			// With version 1 the holder is read as a Sequence of tagged choices, each passed to
			// parseHolder; any other version treats it as a single tagged choice.
			Sequence v1Form = (Sequence)nextObj;
			for (int i = 0; i < v1Form.size(); i++)
				parseHolder((DERTaggedObject)v1Form.getElement(i));
		}
		else
		{
			parseHolder((DERTaggedObject)nextObj);
		}

        // Issuer
		nextObj = attributeCertificateInfo.getElement(elmNr++);
		// A tagged issuer is read as an implicit SEQUENCE (tag 16) V2Form. Only its untagged
		// GeneralNames entries are accepted; a tagged entry such as baseCertificateID throws. An
		// untagged issuer is parsed directly as GeneralNames.
		if (nextObj instanceof DERTaggedObject)
		{
			Sequence v2Form = (Sequence)((DERTaggedObject)nextObj).asImplicit(16);
			for (int i = 0; i < v2Form.size(); i++)
			{
				Asn1Object o = v2Form.getElement(i);
				if (o instanceof DERTaggedObject)
					throw new ParseException("attrCert issuer V2 tag " + ((DERTaggedObject)o).getTagNumber(), 0);
				parseIssuer((Sequence)o);
			}
		}
		else
		{
			parseIssuer((Sequence)nextObj);
		}

        // Signature & SerialNo
		AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(
			(Sequence)attributeCertificateInfo.getElement(elmNr++));
		if (algorithmIdentifier.getAlgorithm().matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_1_10))
			pssParameters = new PssParameters(
				(Sequence)algorithmIdentifier.getParameters(), (ObjectIdentifier) null);
		serialNumber = ((AsnInteger)attributeCertificateInfo.getElement(elmNr++)).toBigInteger();

        // Date
		Sequence datePair = (Sequence)attributeCertificateInfo.getElement(elmNr++);
		notAfterTime = (AsnTime)datePair.getElement(0);
		notBeforeTime = (AsnTime)datePair.getElement(1);

        // Attrs
		Asn1Object asn = attributeCertificateInfo.getElement(elmNr++);
		// The attribute text is built once here and cached, so getAttributesString does no work.
		attributesMap = parseAttributes((Sequence)asn);
		attributesString = attributesToString(attributesMap);

        // Exts
		extensions = new LinkedList<>();
		// Every element left after the attributes must be a Sequence of extensions, decoded in
		// order; any other element throws. A decode IOException is rethrown with elmNr as the
		// error offset.
		for (; elmNr<attributeCertificateInfo.size(); elmNr++)
		{
			asn = attributeCertificateInfo.getElement(elmNr);
			if (asn instanceof Sequence)
			{
				Sequence extensionSequence = (Sequence)asn;
				for (int j = 0; j < extensionSequence.size(); j++)
				{
					Sequence extension = (Sequence)extensionSequence.getElement(j);
					try
					{
						CertificateExtension ext = CertificateExtension.decodeExtension(extension);
						extensions.add(ext);
					}
					catch (IOException e)
					{
						throw new ParseException("Cannot parse attrCert ext:  " + e.getMessage(), elmNr);
					}
				}
			}
			else
			{
				throw new ParseException("attrUniqueId", 0);
			}
		}

        // Signature
		AlgorithmIdentifier aid = new AlgorithmIdentifier(
            (Sequence)certificate.getElement(1));
		// The outer signatureAlgorithm (certificate element 1), not the copy inside the info part,
		// decides which digest is used.
		signatureAlgOid = aid.getAlgorithm();
		verified = aid.getElementCount() > 1;

		// For PSS, the outer parameters are parsed with the info part's hash OID as default, and
		// the digest follows the resulting hash algorithm. Every other recognized OID maps to a
		// fresh digest instance, and several OIDs share one digest class. An unmatched OID throws,
		// so a successfully parsed instance always has algorithmInfo set.
		if (signatureAlgOid.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_1_10))
		{
			// RSA-PSS parameters must also be present in the info part
			if (null == pssParameters)
				throw new ParseException("Found RSA-PSS parameters in the signature algorithm of the certificate"
					+ " but not in TBSCertificate.", 0);

        	ObjectIdentifier hashAlgOid = pssParameters.getHashAlgorithm();
			pssParams = new PssParameters((Sequence)aid.getParameters(), hashAlgOid);
        	algorithmInfo = DigestFactory.forOid(pssParams.getHashAlgorithm());
		}
		else if (signatureAlgOid.matchesDer(ObjectIdentifier.SHA1_WITH_RSA))
			algorithmInfo = new DigestCalculator();
		else if (signatureAlgOid.matchesDer(ObjectIdentifier.SHA256_WITH_RSA))
			algorithmInfo = new Sha256Digest();
		else if (signatureAlgOid.matchesDer(ObjectIdentifier.SHA384_WITH_RSA))
			algorithmInfo = new Sha384Digest();
		else if (signatureAlgOid.matchesDer(ObjectIdentifier.SHA512_WITH_RSA))
			algorithmInfo = new Sha512Digest();
		else if (signatureAlgOid.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_1_14))
			algorithmInfo = new Sha224Digest();
		else if (signatureAlgOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_14))
			algorithmInfo = new Sha3256Digest();
		else if (signatureAlgOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_15))
			algorithmInfo = new Sha3384Digest();
		else if (signatureAlgOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_16))
			algorithmInfo = new Sha3512Digest();
		else if (signatureAlgOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_13))
			algorithmInfo = new Sha3224Digest();
		else if (signatureAlgOid.matchesDer(ObjectIdentifier.OID_1_3_36_3_3_1_2))
			algorithmInfo = new Ripemd160Digest();
		else if (signatureAlgOid.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_1_4))
			algorithmInfo = new MD5Digest();
		else if (signatureAlgOid.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_1_2))
			algorithmInfo = new Md2Digest();
		else if (signatureAlgOid.matchesDer(ObjectIdentifier.SHA512_256_WITH_RSA))
			algorithmInfo = new Sha512256Digest();
		else if (signatureAlgOid.matchesDer(ObjectIdentifier.OID_1_2_840_10045_4_3_1))
			algorithmInfo = new Sha224Digest();
		else if (signatureAlgOid.matchesDer(ObjectIdentifier.OID_1_2_840_10045_4_3_2))
			algorithmInfo = new Sha256Digest();
		else if (signatureAlgOid.matchesDer(ObjectIdentifier.OID_1_2_840_10045_4_3_3))
			algorithmInfo = new Sha384Digest();
		else if (signatureAlgOid.matchesDer(ObjectIdentifier.OID_1_2_840_10045_4_3_4))
			algorithmInfo = new Sha512Digest();
		else if (signatureAlgOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_9))
			algorithmInfo = new Sha3224Digest();
		else if (signatureAlgOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_10))
			algorithmInfo = new Sha3256Digest();
		else if (signatureAlgOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_11))
			algorithmInfo = new Sha3384Digest();
		else if (signatureAlgOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_12))
			algorithmInfo = new Sha3512Digest();
		else
			throw new ParseException("Unknown hash algorithm used by this attribute certificate: " + aid, 0);

		// The signature value is the BIT STRING at element 2 of the certificate sequence.
		encodedSignature = ((AsnOctetStringWithTag)certificate.getElement(2)).getBitOctets();
	}

	/**
	 * Fills one holder group per call according to the context tag; tags other than 0, 1 and 2
	 * throw.
	 */
	private final void parseHolder(DERTaggedObject obj)
		throws ParseException
	{
		switch (obj.getTagNumber())
		{
		case 0: // baseCertificaID
		    // The content is first read as an implicit SEQUENCE. If that gives fewer than two
		    // elements, it cannot be issuer plus serial, so it is re-read as an explicitly tagged
		    // SEQUENCE.
		    Sequence seq1 = (Sequence)obj.asImplicit(16);
			// DER-encoded IssuerSerial
		    if (seq1.size() < 2)
		    	// Tagged explicit SEQUENCE
		    	seq1 = (Sequence)obj.asExplicit();

			// IssuerSerial
			Sequence seq2 = (Sequence)seq1.getElement(0);
			// Only the first GeneralName of the issuer is inspected, and only tags 0 and 4 set
			// baseCertIssuer; any other tag leaves it unchanged while the serial below is still
			// read.
			DERTaggedObject nameChoice = (DERTaggedObject)seq2.getElement(0);
			switch (nameChoice.getTagNumber())
			{
			case 0: // otherName
			    // For otherName, only the directory-name OID is accepted; its value is unwrapped
			    // as an implicit SEQUENCE whose first element is the Name.
			    Sequence m = (Sequence) nameChoice.asImplicit(16);
			    ObjectIdentifier oid = (ObjectIdentifier) m.getElement(0);
			    if (oid.matchesDer(ObjectIdentifier.DIRECTORY_OTHER_NAME))
			    {
			        Sequence name = (Sequence) ((DERTaggedObject) m.getElement(1))
							.asImplicit(16);
					name = (Sequence) name.getElement(0);
	                baseCertIssuer = new DistinguishedName(name);
			    }
			    else
					throw new ParseException(
						"Found unknown type " + oid +" in base cert issuer other name", 0);
				break;

			case 4: // directoryName
			    // Any exception from the explicit reading, not just a cast failure, switches to
			    // the implicit reading.
			    try
			    {
			    	// Explicit TAG 4
				    Sequence encoded = (Sequence)nameChoice.asExplicit();
				    baseCertIssuer = new DistinguishedName(encoded);
			    }
			    catch (Exception e)
			    {
			    	// Fall back to an implicitly tagged sequence
					Sequence encoded = (Sequence)nameChoice.asImplicit(16);
			    	baseCertIssuer = new DistinguishedName(encoded);
			    }
				break;
			}

			// The serial is taken from element 1 of IssuerSerial whichever name branch ran.
			baseSerialNumber = ((AsnInteger)seq1.getElement(1)).toBigInteger();
			break;

		case 1: // entityName
		    seq1 = (Sequence)obj.asImplicit(16);
			// A fresh list is created, so a second tag-1 entry replaces the names from an earlier
			// one.
			subjectNames = new ArrayList<>();
			for (int i = 0; i < seq1.size(); i++)
			{
				GeneralName name = new GeneralName((DERTaggedObject)seq1.getElement(i));
				subjectNames.add(name);
			}
			break;

		case 2: // objectDigestInfo
		    // ObjectDigestInfo is read by position: element 0 is skipped, an optional OID may
		    // follow, then the algorithm sequence, then the digest bits. Example: with the OID
		    // present, p ends at 2, so the algorithm is element 2 and the digest element 3;
		    // without it, elements 1 and 2.
		    seq1 = (Sequence)obj.asImplicit(16);
            // Skip the object type and an optional object type OID
            int p = 1;
            if (seq1.getElement(1) instanceof ObjectIdentifier)
                p++;
            // Digest algorithm
            digestAlgorithm = (ObjectIdentifier)((Sequence)seq1.getElement(p++)).getElement(0);
            subjectDigest = ((AsnOctetStringWithTag)seq1.getElement(p)).getBitOctets();
			break;

		default:
			throw new ParseException("Found tag " + obj.getTagNumber()
				+ " in AttributeCertificateInfo.subject. But only 0, 1 and 2 are allowed.", 0);
		}
	}

	/**
	 * Each element is a tagged GeneralName; issuer is overwritten on every pass, so the last
	 * entry's directory name is kept.
	 */
	private final void parseIssuer(Sequence seq)
		throws ParseException
	{
		for (int i = 0; i < seq.size(); i++)
			issuer = new GeneralName((DERTaggedObject)seq.getElement(i)).getDirectoryName();
	}

	// --------------
	// Public Methods
	// --------------

	@Override
	public CertificateExtension[] getExtensions(ObjectIdentifier oid)
	{
		// Linear scan using equals on the OID; returns null rather than an empty array when
		// nothing matches.
		LinkedList<CertificateExtension> foundExtensions = new LinkedList<>();
		for (CertificateExtension curExtension: extensions)
			if (curExtension.getOid().equals(oid))
				foundExtensions.add(curExtension);
		return foundExtensions.isEmpty()
			? null
			: foundExtensions.toArray(new CertificateExtension [0]);
	}

	@Override
	public CertificateExtension[] getCriticalExtensions(ObjectIdentifier oid)
	{
		// Looks up the attributes map rather than the extensions list; returns null for an OID
		// with no attribute.
		return attributesMap.get(oid);
	}

	public String getAttributesString()
	{
		return attributesString;
	}

	public BigInteger getBaseSerialNumber()
	{
		return baseSerialNumber;
	}

	public DistinguishedName getBaseIssuer()
	{
		return baseCertIssuer;
	}

	// -------------------------
    // Access types to saxParser
	// -------------------------

	@Override
	public byte[] getEncoded()
	{
		return certificate.getEncoded();
	}

	@Override
	public void encodeTo(OutputStream out)
		throws IOException
	{
		certificate.encodeTo(out);
	}

	@Override
	public byte[] getEncodedTbs()
	{
		// Hash of the encoded attributeCertificateInfo
		byte[] tbsEncoded = attributeCertificateInfo.getEncoded();
        // The stored digest is copied so that every call hashes from a fresh state and
        // algorithmInfo itself stays unused; the result is the digest, not the encoding.
        HashAlgorithm dt = algorithmInfo.copy();
        dt.update(tbsEncoded);
        return dt.doFinal();
	}

	// for error-output and testing
	@Override
	public String toIndentedString(String currentIndent, boolean isStart)
		throws ParseException
	{
        String indent = currentIndent + "    ";
        String indent2 = currentIndent + "        ";
        String indent3 = currentIndent + "            ";
        String indent4 = currentIndent + "                    ";
        StringBuilder retVal = new StringBuilder();
		if (isStart)
			retVal.append(currentIndent);
		retVal.append("{\n");
		retVal.append(indent + "attributeCertificateInfo = \n");
		retVal.append(indent + "{\n");
		retVal.append(indent2 + "version = " + this.version + '\n');

		if (null != baseCertIssuer)
		{
			retVal.append(indent2 + "subject (reference to base certificate) = \n");
			retVal.append(indent2 + "{\n");
			retVal.append(indent3 + "issuer = \n");
			retVal.append(baseCertIssuer.toIndentedString(indent3, true) + '\n');
			retVal.append(indent3 + "serialNumber base cert = " + baseSerialNumber.toString(10) + '\n');
			retVal.append(indent2 + "}\n");
		}

		if (null != subjectNames)
		{
			retVal.append(indent2 + "subject (entity names) = \n");
			retVal.append(indent2 + "{\n");

			for (GeneralName name: subjectNames)
				retVal.append(name.toIndentedString(indent3, true) + '\n');

			retVal.append(indent2 + "}\n");
		}

		if (null != subjectDigest)
		{
			retVal.append(indent2 + "subject (digest) = \n");
			retVal.append(indent2 + "{\n");

			retVal.append(indent3 + "digest algorithm = " + digestAlgorithm + '\n');
			retVal.append(indent3 + "digest = " + HexUtil.toHex(subjectDigest) + '\n');

			retVal.append(indent2 + "}\n");
		}

		retVal.append(indent2 + "issuer = \n");
		retVal.append(issuer.toIndentedString(indent2, true) + '\n');

		retVal.append(indent2 + "signature algorithm = " + signatureAlgOid.toString() + '\n');

		retVal.append(indent2 + "serialNumber = " + serialNumber.toString(10) + '\n');
		retVal.append(indent2 + "valid not before = " + notAfterTime.toString() + '\n');
		retVal.append(indent2 + "valid not after = " + notBeforeTime.toString() + '\n');

		retVal.append(indent2 + "attributes = \n");
		retVal.append(indent2 + "{\n");
        // Attribute groups appear in HashMap iteration order, which need not match their order in
        // the certificate.
        for (CertificateExtension[] attributeValues: attributesMap.values())
            for (CertificateExtension curExt: attributeValues)
            {
				retVal.append(curExt.getOid().toIndentedString(indent3, true));
				retVal.append(" = ");
				retVal.append(curExt.toIndentedString(indent3, false) + '\n');
            }
		retVal.append(indent2 + "}\n");

		if (!extensions.isEmpty())
		{
			retVal.append(indent2 + "extensions = \n");
			retVal.append(indent2 + "{\n");

			for (CertificateExtension curExt: extensions)
			{
				retVal.append(curExt.getOid().toIndentedString(indent3, true));
				retVal.append(" = ");
				retVal.append(curExt.toIndentedString(indent3, false) + '\n');
			}
			retVal.append(indent2 + "}\n");
		}
		retVal.append(indent + "}\n");

		// The algorithm shown here is read again from certificate element 1, not from
		// signatureAlgOid.
		Sequence signatureAlgorithmSequence = (Sequence)certificate.getElement(1);
		retVal.append(indent + "signatureAlgorithm = " + signatureAlgorithmSequence.getElement(0).toString() + '\n');
		retVal.append(indent + "signatureValue =");
		appendHex(encodedSignature, retVal, indent4, false);
		retVal.append("\n" + currentIndent + "}");
		return retVal.toString();
	}

	// ------
	// Static
	// ------

	public static Map<ObjectIdentifier, CertificateExtension[]> parseAttributes(Sequence attrs)
		throws ParseException
	{
		// Each attribute is a SEQUENCE of an OID and a SEQUENCE of values, and each value becomes
		// its own CertificateExtension. An IOException is rethrown with the attribute index as the
		// error offset.
		HashMap<ObjectIdentifier, CertificateExtension[]> retVal
			= new HashMap<>();
		for (int i = 0; i < attrs.size(); i++)
		{
			Sequence attrSeq = (Sequence)attrs.getElement(i);
			ObjectIdentifier attrOid = (ObjectIdentifier)attrSeq.getElement(0);
			Sequence attrValues = (Sequence)attrSeq.getElement(1);
			for (int j = 0; j < attrValues.size(); j++)
			{
				Asn1Object attrValue = attrValues.getElement(j);
				try
				{
					CertificateExtension curAttr = CertificateExtension.createExtension(attrValue, attrOid, false, false);
					// The array for an OID grows by one per value: the first value creates a
					// length-1 array, and a second copies it into a length-2 array with the new
					// value last. The key is the OID reported by the created extension, not
					// attrOid.
					CertificateExtension [] curAttrs = retVal.get(curAttr.getOid());
					int curLength = (null == curAttrs) ? 0 : curAttrs.length;
					CertificateExtension [] newAttrs = new CertificateExtension [curLength + 1];
					if (0 < curLength)
						System.arraycopy(curAttrs, 0, newAttrs, 0, curLength);
					newAttrs[curLength] = curAttr;
					retVal.put(curAttr.getOid(), newAttrs);
				}
				catch (IOException e)
				{
					throw new ParseException("Cannot parse attribute:  " + e.getMessage(), i);
				}
			}
		}
		return retVal;
	}

	/**
	 * Produces one "oid = value" line per value, in map iteration order; an empty map gives an
	 * empty string.
	 */
	public static String attributesToString(Map<ObjectIdentifier, CertificateExtension[]> attrs)
	{
		StringBuilder retVal = new StringBuilder();
		for (CertificateExtension [] attributeValues: attrs.values())
		{
			for (CertificateExtension curAttr: attributeValues)
			{
				retVal.append(curAttr.getOid().toString());
				retVal.append(" = ");
				retVal.append(curAttr.toString() + '\n');
			}
		}
		return retVal.toString();
	}
}

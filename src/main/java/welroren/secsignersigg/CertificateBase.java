package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * X.509 certificate base class.
 */
public abstract class CertificateBase extends Asn1Object implements Comparable<CertificateBase>, AsnMarker
{
	/** Set to true by construction. */
	protected boolean verified = true;
	
	/** Certificate version. */
	protected BigInteger version;
	
	/** The issuer-unique serial number. */
	protected BigInteger serialNumber;
	
	/** Certificate valid to. */
	protected AsnTime notAfterTime;
	
	/** Certificate valid from. */
	protected AsnTime notBeforeTime;

	/** Deletion time or null. */
	private Date deletionTime;
	
	/** Deletion status or null. */
	private Integer status;
	
	/** The signature. */
	protected byte[] encodedSignature;
	
	/** Signature algorithm details. */
	protected HashAlgorithm algorithmInfo;
	
	/** Issuer. */
	protected DistinguishedName issuer;
	
	/** Certificate extensions. */
	protected LinkedList<CertificateExtension> extensions;
	
	/** Algorithm of the certificate signature as OID. */
	protected ObjectIdentifier signatureAlgOid;
	
	/**
	 * Key bit length of the verifier key, set during signature verification. -1 before.
	 */
	private int keyBitLength = -1;
	
	/**
	 * RSA PSS parameters, used when verifying an RSA PSS signature.
	 */
	protected PssParameters pssParams;
	
	/**
	 * Get certificate version.
	 * @return Certificate version.
	 */
	public int getVersion()
	{
		// Converts to int, so a version above int range would be truncated.
		return version.intValue();
	}
	
	/**
	 * Get certificate issuer.
	 * @return Issuer distinguished name.
	 */
	public DistinguishedName getIssuer()
	{
		return issuer;
	}
	
	/**
	 * Get serial number of the certificate.
	 * @return Serial number.
	 */
	public BigInteger getSerialNumber()
	{
		return serialNumber;
	}
	
	/**
	 * Get certificate valid not after.
	 * @return Date certificate is valid to.
	 */
	public Date getNotAfter()
	{
		return notAfterTime.getDate();
	}
	
	/**
	 * Get certificates valid not before.
	 * @return Date certificate is valid from.
	 */
	public Date getNotBefore()
	{
		return notBeforeTime.getDate();
	}
	
	/**
	 * Get certificate deletion time.
	 * @return Date the certificate was deleted.
	 */
	public Date getDeletionTime()
	{
		return deletionTime;
	}
	
	/**
	 * Set certificate deletion time.
	 * @param deletionTime Date the certificate was deleted.
	 */
	public void setDeletionTime(Date deletionTime)
	{
		this.deletionTime = deletionTime;
	}
	
	/**
	 * Get certificate deletion status.
	 * @return Integer of status when the certificate was deleted.
	 */
	public Integer getStatus()
	{
		return status;
	}
	
	/**
	 * Set certificate deletion status.
	 * @param status Status when the certificate was deleted.
	 */
	public void setStatus(Integer status)
	{
		this.status = status;
	}

	/** Get DER encoded TBS. */
	public abstract byte[] getEncodedTbs() throws IOException;
	
	/**
	 * Get certificate extensions with the specified OID.
	 * @param oid OID of the extension to get.
	 * @return The extensions with the specified OID or null if none is present.
	 */
	public abstract CertificateExtension[] getExtensions(ObjectIdentifier oid);
	
	/**
	 * Get available certificate extensions.
	 * @return A new Iterator for the available certificate extensions.
	 */
	public Iterator<CertificateExtension> extensionIterator()
	{
		return extensions.iterator();
	}
	
	/**
	 * Get critical certificate extensions with the specified OID.
	 * @param oid OID of the extension to get.
	 * @return The critical extensions with the specified OID or null if none is present.
	 */
	public abstract CertificateExtension[] getCriticalExtensions(ObjectIdentifier oid);

	/** 
	 * Check if this certificate has the signing certificate extension or the QC statements extension.
	 * @return True iff one of these extensions is present.
	 */
	public boolean hasSigningKeyUsage()
	{
		// Despite the variable names, this checks extension presence, not key usage bits.
		boolean nonRepudiation;
		// Either the signing certificate extension or the extension read as QC statements in
		// isCertificateAuthority is enough; a null or empty result counts as absent.
		CertificateExtension[] ke = getExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.SIGNING_CERT_EXTENSION));
		if (null != ke && ke.length > 0)
			nonRepudiation = true;
		else
			nonRepudiation = false;
		boolean digitalSignature;
		 // This OID is the same one cast to QcStatements further down, so this is the QC
		 // statements presence check.
		 ke = getExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_1_3));
		if (null != ke && ke.length > 0)
			digitalSignature = true;
		else
			digitalSignature = false;
		return nonRepudiation || digitalSignature;
	}

	/** 
	 * Check the QC statements for QC types and the certificate policies for anyPolicy.
	 * @return True iff the QC statements have QC types or the certificate policies contain anyPolicy.
	 */
	public boolean isCertificateAuthority()
	{
		// Both null and an empty array from getExtensions are treated as absent.
		CertificateExtension[] qcs = getExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_1_3));

		if (null != qcs && qcs.length > 0)
		{
			// Only the first QC statements extension is checked if several are present.
			if (((QcStatements) qcs[0]).hasQcTypes())
				return true;
		}

		// Reached when QC statements are absent or have no QC types; then the first certificate
		// policies extension alone decides.
		qcs = getExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.CERTIFICATE_POLICIES));
		if (null != qcs && qcs.length > 0)
		{
			return ((CertificatePolicies) qcs[0]).isAnyPolicy();
		}
		return false;
	}

	/** Check if the QC type in the QC statements extension is electronic seals. */
	public boolean hasKeyCertSignUsage()
	{
		CertificateExtension[] qcs = getExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_1_3));

		if (null != qcs && qcs.length > 0)
		{
			// A QC statements extension without a QC type statement yields false.
			QcTypeStatement qcType = ((QcStatements) qcs[0]).getQcType();
			if (null != qcType)
				return qcType.isElectronicSeals();
		}
		return false;
	}
	
	/**
	 * Verify the signature of this certificate with the public key of the CA (=verifierCert).
	 * @param verifierCert Certificate of the CA that signed this certificate.
	 * @return True iff the signature of this certificate verifies.
	 * @throws IOException If getting the encoded TBS fails.
	 * @throws VerificationException If verification fails.
	 * @throws ParseException If the signature cannot be parsed or verified.
	 * @throws DetailedParseException For an unsupported signature algorithm.
	 */
	public boolean verifySignature(X509Cert verifierCert) throws IOException, VerificationException, ParseException, DetailedParseException
	{
		// Stays null for ECDSA, so only RSA paths get a second algorithm validity check at the
		// end.
		SignatureAlgorithm algorithmInfo2 = null;

		// RSA PSS also needs a second algorithm record whose validity is checked after
		// verification.
		boolean isRsaPss = signatureAlgOid.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_1_10);
		if (isRsaPss)
			algorithmInfo2 = new RsaPssAlgorithm();
		
		// Holds the DER-encoded TBS from getEncodedTbs; every verifier below receives these bytes
		// unchanged.
		byte[] tbsHash = getEncodedTbs();
		boolean is509Signature, isPlainSignature;
		
		// All RSA PKCS#1 v1.5 OIDs use a null salt length and the shared RSA verify path below.
		boolean sigAlgIsRsa = (signatureAlgOid.matchesDer(ObjectIdentifier.RSA_ENCRYPTION))
				|| (signatureAlgOid.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_1_2))
				|| (signatureAlgOid.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_1_4))
				|| (signatureAlgOid.matchesDer(ObjectIdentifier.SHA1_WITH_RSA))
				|| (signatureAlgOid.matchesDer(ObjectIdentifier.OID_1_3_36_3_3_1_2))
				|| (signatureAlgOid.matchesDer(ObjectIdentifier.SHA256_WITH_RSA))
				|| (signatureAlgOid.matchesDer(ObjectIdentifier.SHA384_WITH_RSA))
				|| (signatureAlgOid.matchesDer(ObjectIdentifier.SHA512_WITH_RSA))
				|| (signatureAlgOid.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_1_14))
				|| (signatureAlgOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_13))
				|| (signatureAlgOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_14))
				|| (signatureAlgOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_15))
				|| (signatureAlgOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_16))
				|| (signatureAlgOid.matchesDer(ObjectIdentifier.SHA512_224_WITH_RSA))
				|| (signatureAlgOid.matchesDer(ObjectIdentifier.SHA512_256_WITH_RSA))
				;
		if (sigAlgIsRsa)
		{
			is509Signature = false;
			isPlainSignature = false;
			// The PKCS#1 v1.5 record is checked against the dates after verification, like the PSS
			// record.
			algorithmInfo2 = new Pkcs1v15Algorithm();
		}
		else if ((signatureAlgOid.matchesDer(ObjectIdentifier.OID_1_2_840_10045_4_1))
				|| (signatureAlgOid.matchesDer(ObjectIdentifier.OID_1_2_840_10045_4_3_1))
				|| (signatureAlgOid.matchesDer(ObjectIdentifier.OID_1_2_840_10045_4_3_2))
				|| (signatureAlgOid.matchesDer(ObjectIdentifier.OID_1_2_840_10045_4_3_3))
				|| (signatureAlgOid.matchesDer(ObjectIdentifier.OID_1_2_840_10045_4_3_4))
				|| (signatureAlgOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_9))
				|| (signatureAlgOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_10))
				|| (signatureAlgOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_11))
				|| (signatureAlgOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_12))
				)
		{
			// ECDSA signature as DER sequence
			isPlainSignature = false;
			is509Signature = true;
		}
		else if ((signatureAlgOid.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_1))
				|| (signatureAlgOid.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_2))
				|| (signatureAlgOid.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_3))
				|| (signatureAlgOid.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_4))
				|| (signatureAlgOid.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_5))
				|| (signatureAlgOid.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_8))
				|| (signatureAlgOid.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_9))
				|| (signatureAlgOid.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_10))
				|| (signatureAlgOid.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_11))
				|| (signatureAlgOid.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_6))
				)
		{
			// plain ECDSA signature: r and s concatenated
			isPlainSignature = true;
			is509Signature = false;
		}
		else if (isRsaPss)
		{
			// RSA PSS gets here only when its OID matched none of the lists above; both flags
			// false route it to the RSA branch.
			isPlainSignature = false;
			is509Signature = false;
		}
		else
		{
			String sigAlgOid = signatureAlgOid.toString();
			// Any unlisted OID stops verification before any key is read from the verifier
			// certificate.
			throw new DetailedParseException("Unsupported cert signature alg: " + sigAlgOid, sigAlgOid);
		}
		
		boolean verifyRes;
		SignatureAlgorithm sigAlgorithmInfo;
		int orderBitLength;
		// Exactly one branch runs; each one sets keyBitLength before verifying.
		if (isPlainSignature)
		{
			final EcParameters pubKey = verifierCert.getEcPublicKey();
			orderBitLength = pubKey.getOrderBitLength();

			// Key length is taken from the curve order and recorded for getKeyBitLength.
			keyBitLength = pubKey.getCurve().getOrder().bitLength();
			
			// Rounds the order up to whole bytes; e.g. a 521-bit order gives 66 bytes, so the
			// signature must be 132 bytes.
			final int orderByteLen = (orderBitLength + 7) / 8;
			// A plain signature is r followed by s, each orderBitLength/8 bytes rounded up; e.g. a 256-bit
			// order needs exactly 64 bytes.
			if (2 * orderByteLen != encodedSignature.length)
				throw new ParseException("Plain ECDSA cert signature has wrong length " + HexUtil.toHex(encodedSignature), 0);
			
			byte[] r = new byte[orderByteLen];
			System.arraycopy(encodedSignature, 0, r, 0, orderByteLen);
			// Signum 1 reads r as unsigned, so a first byte with the top bit set still gives a
			// positive value.
			BigInteger bigR = new BigInteger(1, r);
			r = new byte[orderByteLen];
			System.arraycopy(encodedSignature, orderByteLen, r, 0, orderByteLen);
			BigInteger bigS = new BigInteger(1, r);
			
			// Every failure in the verifier, including unchecked ones, is reported as a
			// ParseException at offset 0.
			try 
			{
				sigAlgorithmInfo = new EcdsaVerifier(pubKey.getCurve());
				verifyRes = ((EcdsaVerifier)sigAlgorithmInfo).verifyRaw(bigR, bigS, tbsHash, pubKey);
			} 
			catch (Exception ex)
			{
				throw new ParseException("ECDSA plain cert verify: " + ex, 0);
			}
		}
		else if (is509Signature)
		{
			// The DER signature is parsed before the try block, so a malformed one escapes as a
			// parse error from the DER parser.
			final Sequence signatureSeq = (Sequence)DerParser.parseDer(encodedSignature);
			// The verifier key is read only after the DER signature has parsed.
			final EcParameters puKey = verifierCert.getEcPublicKey();
			orderBitLength = puKey.getOrderBitLength();
			
			keyBitLength = puKey.getCurve().getOrder().bitLength();
			
			try 
			{
				sigAlgorithmInfo = new EcdsaVerifier(puKey.getCurve());
				verifyRes = ((EcdsaVerifier)sigAlgorithmInfo).verify(signatureSeq, tbsHash, puKey);
			} 
			catch (Exception ex)
			{
				throw new ParseException("ECDSA X9.62 cert verify: " + ex, 0);
			}
		}
		else
		{
			// Salt length stays 0 for PKCS#1 v1.5; only PSS reads it from pssParams, which must
			// then be set.
			int saltLen = 0;
			if (isRsaPss)
			{
				saltLen = pssParams.getSaltLength();
				Logger.logTrace("Validating a RSA PSS certificate signature"
						+ " with hash alg=" + algorithmInfo.getName()
						+ " and salt length=" + saltLen+".");
			}
			// Modulus and exponent are read as unsigned big-endian bytes.
			final RsaPublicKey signerKey = new RsaPublicKey(new BigInteger(1, verifierCert.getRsaModulus()), new BigInteger(1, verifierCert.getRsaPublicExponent()));
			// Modulus length is in bytes; e.g. 256 bytes gives 2048 bits.
			keyBitLength = verifierCert.getRsaModulusLength() << 3;
			// -1 marks that no curve order applies to RSA.
			orderBitLength = -1;
			sigAlgorithmInfo = new RsaSignatureAlgorithm();
			// Unlike the ECDSA branches, failures here are not wrapped and propagate with their
			// own type.
			verifyRes = RsaSignatureAlgorithm.verify(encodedSignature, tbsHash, saltLen, algorithmInfo.getOid(), signerKey);
		}
		// A failed verify is only logged; the caller still gets false, provided the validity
		// checks below do not throw.
		if (!verifyRes)
			Logger.logVerbose("Certificate verify failed. Sig=" + HexUtil.toHex(encodedSignature) + ", tbsRespHash=" + HexUtil.toHex(tbsHash)
					+ ", pub key=" + HexUtil.toHex(verifierCert.getEncodedPublicKey()));
		// A null time means the algorithm validity is checked against the current time.
		Date certTime = null;	//now
		boolean ltvRecommendation = false;
		List signingCertified = null;
		// Validity checks run even after a failed verify and may throw, so the result is only
		// returned if the algorithms are still acceptable.
		algorithmInfo.checkAgainstDates(certTime, notBeforeTime.getDate(), -1, -1, ltvRecommendation, signingCertified);
		if (null != algorithmInfo2)
			algorithmInfo2.checkAgainstDates(certTime, notBeforeTime.getDate(), -1, -1, ltvRecommendation, signingCertified);
		// Only this check gets real key and order lengths; -1 is passed for the hash and second
		// algorithm records.
		sigAlgorithmInfo.checkAgainstDates(certTime, notBeforeTime.getDate(), keyBitLength, orderBitLength, ltvRecommendation, signingCertified);
		return verifyRes;
	}

	/**
	 * Each getter below calls this afresh, so it must return the same structure every time for
	 * content and lengths to agree.
	 */
	protected abstract Sequence getAsn1Sequence() throws IOException;
	@Override
	/** Get content only without DER encoding. */
	public byte[] getContent() throws IOException
	{
		final Sequence seq = getAsn1Sequence();
		
		return seq.getContent();
	}

	@Override
	/** Get the content length of this certificate. */
	public long getContentLength()
	{
		try
		{
			final Sequence seq = getAsn1Sequence();
			
			return seq.getContentLength();
		}
		catch (IOException ex)
		{
			Logger.logException(ex);
			// Encoding failures become unchecked because the overridden method cannot throw
			// IOException.
			throw new IllegalArgumentException("cert.gvdl " + ex.getMessage());
		}
	}
	
	@Override
	/** Get encoded length of this certificate. */
	public long getEncodedLength()
	{
		try
		{
			final Sequence seq = getAsn1Sequence();
			
			return seq.getEncodedLength();
		}
		catch (IOException ex)
		{
			Logger.logException(ex);
			throw new IllegalArgumentException("cert.gdl " + ex.getMessage());
		}
	}

	/** Compare to another CertificateBase. Compares serialnumber and then issuer. */
	@Override
	public int compareTo(CertificateBase other)
	{
		// Certificates are equal when serial number and issuer match, regardless of other content.
		int result = serialNumber.compareTo(other.serialNumber);
		// Issuer only breaks ties between equal serial numbers.
		if (0 == result)
			result = issuer.compareTo(other.issuer);
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof CertificateBase))
			return false;
		// Follows compareTo, so instances of different subclasses with the same serial and issuer
		// are equal.
		return 0 == compareTo((CertificateBase)obj);
	}
	
	@Override
	public int hashCode()
	{
		// Uses the serial alone so it stays consistent with equals; certificates from different
		// issuers with the same serial collide.
		return serialNumber.intValue();
	}
	
	/** Get algorithm of the certificate signature as OID. */
	public ObjectIdentifier getSignatureAlgOid()
	{
		return signatureAlgOid;
	}

	/** Set algorithm of the certificate signature as OID. */
	public void setSignatureAlgOid(ObjectIdentifier signatureAlgOid)
	{
		this.signatureAlgOid = signatureAlgOid;
	}

	/** Get the key bit length of the verifier key, set during signature verification. */
	public int getKeyBitLength()
	{
		// Stays -1 until verifySignature has read a verifier key.
		return keyBitLength;
	}
	
	/** Set RSA PSS parameters. */
	public void setKeyPolicy(PssParameters pssParams)
	{
		// Stores the parameters verifySignature reads the salt length from for an RSA PSS
		// signature.
		this.pssParams = pssParams;
	}

	/**
	 * Return the algorithm and digest info.
	 */
	public HashAlgorithm getAlgorithmInfo()
	{
		return algorithmInfo;
	}
}

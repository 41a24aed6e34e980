package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * A signed certificate revocation list (RFC 5280 CertificateList): the TBS list, the signature
 * algorithm and the signature. The signature is verified like that of a certificate; the issuer,
 * thisUpdate and nextUpdate of the list take the places of issuer, notBefore and notAfter.
 */
public class SignedRevocationList extends CertificateBase {

	/** Signature algorithms of RSA PKCS#1 v1.5 and ECDSA and the digests they use. */
	private static final byte[][][] SIGNATURE_DIGESTS = {
		{ ObjectIdentifier.SHA1_WITH_RSA, ObjectIdentifier.OID_1_3_14_3_2_26 },
		{ ObjectIdentifier.SHA256_WITH_RSA, ObjectIdentifier.OID_2_16_840_1_101_3_4_2_1 },
		{ ObjectIdentifier.SHA384_WITH_RSA, ObjectIdentifier.OID_2_16_840_1_101_3_4_2_2 },
		{ ObjectIdentifier.SHA512_WITH_RSA, ObjectIdentifier.OID_2_16_840_1_101_3_4_2_3 },
		{ ObjectIdentifier.OID_1_2_840_113549_1_1_14, ObjectIdentifier.OID_2_16_840_1_101_3_4_2_4 },
		{ ObjectIdentifier.OID_2_16_840_1_101_3_4_3_13, ObjectIdentifier.OID_2_16_840_1_101_3_4_2_7 },
		{ ObjectIdentifier.OID_2_16_840_1_101_3_4_3_14, ObjectIdentifier.OID_2_16_840_1_101_3_4_2_8 },
		{ ObjectIdentifier.OID_2_16_840_1_101_3_4_3_15, ObjectIdentifier.OID_2_16_840_1_101_3_4_2_9 },
		{ ObjectIdentifier.OID_2_16_840_1_101_3_4_3_16, ObjectIdentifier.OID_2_16_840_1_101_3_4_2_10 },
		{ ObjectIdentifier.OID_1_3_36_3_3_1_2, ObjectIdentifier.OID_1_3_36_3_2_1 },
		{ ObjectIdentifier.OID_1_2_840_10045_4_1, ObjectIdentifier.OID_1_3_14_3_2_26 },
		{ ObjectIdentifier.OID_1_2_840_10045_4_3_1, ObjectIdentifier.OID_2_16_840_1_101_3_4_2_4 },
		{ ObjectIdentifier.OID_1_2_840_10045_4_3_2, ObjectIdentifier.OID_2_16_840_1_101_3_4_2_1 },
		{ ObjectIdentifier.OID_1_2_840_10045_4_3_3, ObjectIdentifier.OID_2_16_840_1_101_3_4_2_2 },
		{ ObjectIdentifier.OID_1_2_840_10045_4_3_4, ObjectIdentifier.OID_2_16_840_1_101_3_4_2_3 } };

	private final RevocationList tbsList;
	private final AlgorithmIdentifier signatureAlgorithm;

	/**
	 * Create an unsigned list without revoked certificates; see {@link #setSignature(byte[])}.
	 * @param signature the signature algorithm
	 * @param issuer the issuing CA
	 * @param thisUpdate the issue time
	 * @param nextUpdate the time of the next list
	 * @param crlNumber the number of this list
	 * @throws ParseException if the signature algorithm is not supported
	 */
	public SignedRevocationList(AlgorithmIdentifier signature, DistinguishedName issuer, Date thisUpdate, Date nextUpdate,
			BigInteger crlNumber) throws ParseException {
		// encodedSignature stays null until setSignature is called, so encodeTo fails until then.
		this.tbsList = new RevocationList(signature, issuer, thisUpdate, nextUpdate, crlNumber);
		this.signatureAlgorithm = signature;
		init();
	}

	/**
	 * Parse a CertificateList.
	 * @param crl SEQUENCE { tbsCertList, signatureAlgorithm, signatureValue }
	 * @throws ParseException if the list cannot be read
	 */
	public SignedRevocationList(Sequence crl) throws ParseException {
		// Element 2 is the signatureValue BIT STRING; getBitOctets yields its octets.
		this.tbsList = new RevocationList((Sequence) crl.getElement(0));
		this.signatureAlgorithm = new AlgorithmIdentifier((Sequence) crl.getElement(1));
		this.encodedSignature = ((AsnOctetStringWithTag) crl.getElement(2)).getBitOctets();
		init();
	}

	/**
	 * Maps the CRL onto the certificate fields of CertificateBase, so the same signature check
	 * applies; an unknown algorithm throws and the constructor fails.
	 */
	private final void init() throws ParseException {
		version = tbsList.getVersion();
		issuer = tbsList.getIssuer();
		notBeforeTime = new AsnTime(tbsList.getThisUpdate(), false);
		// A list without nextUpdate gets no notAfterTime.
		notAfterTime = null == tbsList.getNextUpdate() ? null : new AsnTime(tbsList.getNextUpdate(), false);
		// Left empty; getExtensions and getCriticalExtensions read the extensions of the TBS list
		// instead.
		extensions = new LinkedList<>();
		// the CRL number orders the lists of one issuer like a serial number
		CertificateExtension number = tbsList.getExtension(ObjectIdentifier.fromDer(ObjectIdentifier.CRL_NUMBER));
		// Without a CRL number extension the serial number is 0.
		serialNumber = number instanceof CRLNumber ? new BigInteger(((CRLNumber) number).getCrlNumber()) : BigInteger.ZERO;
		signatureAlgOid = signatureAlgorithm.getAlgorithm();
		// With PSS the digest comes from the PSS parameters, not from the table, and the table is
		// skipped.
		if (signatureAlgOid.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_1_10)) {
			pssParams = new PssParameters((Sequence) signatureAlgorithm.getParameters(), null);
			algorithmInfo = DigestFactory.forOid(pssParams.getHashAlgorithm());
			return;
		}
		// The first pair whose signature algorithm matches decides the digest.
		for (byte[][] pair : SIGNATURE_DIGESTS) {
			if (signatureAlgOid.matchesDer(pair[0])) {
				algorithmInfo = DigestFactory.forOid(ObjectIdentifier.fromDer(pair[1]));
				return;
			}
		}
		throw new ParseException("Unknown signature algorithm of the CRL: " + signatureAlgOid.toDotString(), 0);
	}

	public RevocationList getTbsList() {
		return tbsList;
	}

	/**
	 * @return the digest of the TBS list with the digest of the signature algorithm
	 */
	public byte[] computeTbsDigest() {
		// A fresh copy for each call, so the shared algorithmInfo keeps no state and repeated
		// calls give the same digest.
		HashAlgorithm digest = algorithmInfo.copy();
		digest.update(tbsList.getEncoded());
		return digest.doFinal();
	}

	@Override
	public byte[] getEncodedTbs() {
		return computeTbsDigest();
	}

	public void setSignature(byte[] signature) {
		this.encodedSignature = signature;
	}

	/**
	 * Verify the signature with the key of the issuing CA.
	 * @param issuerCert the certificate of the issuer
	 * @param at if given, the list must have been issued before this time
	 * @param verified a previous result; the signature is verified in any case
	 * @param messages receives nothing; kept for the callers' form
	 * @return true if the signature verifies and the list was issued before the given time
	 */
	public boolean verify(X509Cert issuerCert, Date at, boolean verified, List<?> messages)
			throws IOException, VerificationException, ParseException {
		// A list issued after the given time fails without its signature being checked.
		if (null != at && tbsList.getThisUpdate().after(at)) {
			return false;
		}
		return verifySignature(issuerCert);
	}

	@Override
	public CertificateExtension[] getExtensions(ObjectIdentifier oid) {
		CertificateExtension ext = tbsList.getExtension(oid);
		return null == ext ? null : new CertificateExtension[] { ext };
	}

	@Override
	public CertificateExtension[] getCriticalExtensions(ObjectIdentifier oid) {
		CertificateExtension ext = tbsList.getExtension(oid);
		// A non-critical extension yields null, the same as an absent one.
		return null == ext || !ext.isCritical() ? null : new CertificateExtension[] { ext };
	}

	@Override
	protected Sequence getAsn1Sequence() {
		Sequence crl = new Sequence(true);
		crl.addElement(tbsList);
		crl.addElement(signatureAlgorithm);
		crl.addElement(new AsnOctetStringWithTag((byte) 0, encodedSignature));
		return crl;
	}

	@Override
	public void encodeTo(OutputStream out) throws IOException {
		// An unsigned list cannot be encoded.
		if (null == encodedSignature) throw new IOException("The signature has to be set before calling getEncoded.");
		getAsn1Sequence().encodeTo(out);
	}

	@Override
	public String toIndentedString(String indent, boolean indentFirst) throws ParseException {
		StringBuilder sb = new StringBuilder();
		sb.append(tbsList.toIndentedString(indent, indentFirst)).append('\n');
		sb.append(indent).append("signatureAlgorithm = ").append(signatureAlgOid.toDotString()).append('\n');
		sb.append(indent).append("signature =");
		// An unset signature is shown as an empty value.
		if (null != encodedSignature) appendHex(encodedSignature, sb, indent + "    ", false);
		return sb.toString();
	}
}

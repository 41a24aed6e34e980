package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Date;

/**
 * Issues X.509 certificates for RSA public keys, signed (SHA-256 with RSA, PKCS#1 v1.5) by an
 * issuer certificate and its private key.
 */
public class CertificateHelper
{
	/**
	 * Issues a certificate for an RSA public key.
	 *
	 * @param modulus the modulus of the subject's public key
	 * @param publicExponent the public exponent of the subject's public key
	 * @param issuerKey the private key of the issuer
	 * @param issuerCert the certificate of the issuer, whose subject becomes the issuer name
	 * @param subject the subject name of the new certificate
	 * @param notBefore start of the validity
	 * @param notAfter end of the validity
	 * @param signingKey whether the key is for signatures (digital signature and non-repudiation) or
	 *            else for key encipherment
	 * @return the signed certificate
	 */
	public static CertificateBase issueCertificate(byte[] modulus, byte[] publicExponent, RsaPrivateKey issuerKey,
		CertificateBase issuerCert, DistinguishedName subject, Date notBefore, Date notAfter, boolean signingKey)
		throws IOException, SecSignerException
	{
		X509Cert cert = new X509Cert(new Sha256Digest());
		cert.setSubject(subject);
		// The issuer certificate must be an X509Cert, otherwise this cast throws
		// ClassCastException.
		cert.setIssuer(((X509Cert) issuerCert).getSubject());
		// 16 random bytes read as unsigned give a positive serial of at most 128 bits.
		byte[] serial = new byte[16];
		RequestContext.getRandom().nextBytes(serial);
		cert.setSerialNumber(new BigInteger(1, serial));
		cert.setNotBefore(notBefore);
		cert.setNotAfter(notAfter);
		cert.setRsaPublicKey(modulus, publicExponent);
		// Signing keys set the first two usage flags, other keys only the third.
		cert.addExtension(signingKey ? new KeyUsage(true, true, false, false, false, false, false)
			: new KeyUsage(false, false, true, false, false, false, false));

		RsaPrivateKey2 key = new RsaPrivateKey2(issuerKey.getPublicExponent(), issuerKey.getPrivateExponent(),
			issuerKey.getPrime1(), issuerKey.getPrime2());
		// Modulus length in bytes; e.g. 2048 bits gives 256, the length of the padded block.
		int length = (key.getModulus().bitLength() + 7) / 8;
		// The TBS is encoded here, so every field and extension must already be set; a later
		// change would not be covered by the signature.
		byte[] padded = RsaPadding.padPkcs1(RsaPadding.encodeDigestInfo(cert.getEncodedTbs()), length, (byte) 1);
		cert.setSignature(key.decrypt(padded));
		return cert;
	}

	/**
	 * Lists the subject's name attributes that are set, as name and value pairs for a new user.
	 */
	public static KeyValuePair[] extractSubjectAttributes(X509Cert cert)
	{
		DistinguishedName subject = cert.getSubject();
		String[][] fields = {
			{ "CommonName", subject.getCommonName() }, { "GivenName", subject.getGivenName() },
			{ "Surname", subject.getSurname() }, { "Title", subject.getTitle() },
			{ "SerialNumber", subject.getSerialNumber() }, { "Organization", subject.getOrganization() },
			{ "OrganizationalUnit", subject.getOrganizationalUnit() }, { "Email", subject.getEmailAddress() },
			{ "Country", subject.getCountry() }, { "Locality", subject.getLocality() } };
		java.util.List<KeyValuePair> pairs = new java.util.ArrayList<>();
		for (String[] field : fields)
		{
			// Unset attributes are skipped, so the result may be empty but is never null.
			if (null != field[1])
				pairs.add(new KeyValuePair(field[0], field[1]));
		}
		return pairs.toArray(new KeyValuePair[0]);
	}
}

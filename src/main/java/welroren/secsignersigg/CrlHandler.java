/*
 * Builds, signs and returns a DER-encoded certificate revocation list from POST form fields and an
 * uploaded PKCS#12 key. doPost reads the update dates, hash name, serial number, key file and
 * password from the request and passes them to generateCrl. generateCrl checks the caller's
 * data-process permission, validates and parses each input and obtains a sign unit from the key.
 * It then signs the to-be-signed digest, and re-parses and verifies the encoding against the
 * signing certificate before returning the bytes. The result map receives those bytes under
 * "secpki.der.crl"; GET and DELETE are refused.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

/**
 * Generates a certificate revocation list signed with an uploaded soft key (POST only).
 */
public class CrlHandler extends CertOcspRespSearch {

	@Override
	protected void doGet(final RequestContext ctx, final Connection conn) throws SecResultException {
		// GET is refused outright; allowedMethods admits only POST.
		throw methodNotAllowed();
	}
	
	@Override
	protected void doPost(final RequestContext ctx, final Connection conn) throws SecResultException {
		
		// When REST defaults are in use the request does not carry the form fields read below, so
		// it is rejected as a parameter-count error before any of them are read.
		if (isUsingRestDefaults()) {
			throw wrongParameterCount();
        }
		
		final HttpRequest req = getRequest();
		
		final String thisUpdateDateString = req.getStringParameter("crl_this_update");
		final String nextUpdateDateString = req.getStringParameter("crl_next_update");
		final String digestAlgorithm = req.getStringParameter("hash_alg");
		final String serialNumber = req.getStringParameter("crlsernum");
		
		final DocumentContent softKey = req.getFile("crlsoftkeypkcs12");
		// A missing upload leaves this null, and generateCrl reports it as a 400 instead of
		// failing here.
		byte[] softKeyData = null;
		if (softKey != null) {
			softKeyData = softKey.getContent();
		}
		final String softKeyPassword = req.getStringParameter("crlsoftkeypwd");
		
		final byte[] derEncodedCrl = generateCrl(serialNumber, thisUpdateDateString, nextUpdateDateString, digestAlgorithm, softKeyData, softKeyPassword, conn);
		// The same string serves as the result key and as the document name.
		result.put("secpki.der.crl", new DocumentContent(derEncodedCrl, "secpki.der.crl"));
	}

	@Override
	protected void doDelete(final RequestContext ctx, final Connection conn) throws SecResultException {
		throw methodNotAllowed();
	}

	@Override
	protected Set<Integer> allowedMethods() {
		return methodsPost;
	}
	
	/**
	 * Checks run in a fixed order: permission first (403), then a null check per field (400 each),
	 * then parsing. The first missing or malformed input therefore decides which error is
	 * returned. Bytes are returned only after the re-encoded CRL has verified against the sign
	 * unit's own certificate.
	 */
	private final byte[] generateCrl(final String serialNumber, final String thisUpdateString, final String nextUpdateString,
			final String digestAlgorithm, final byte[] softkey, final String softKeyPassword, final Connection conn) throws SecResultException {
		if (!session.hasDataProcess("welroren.secsignid.rest.certocsp.v1.CRL.createCRL", RequestContext.getInstance(), conn)) {
			throw new SecResultException("User '" + session.getUserDisplayName()
			+ "' is not allowed to generate a certificate revocation list.", 403);
		}

		if (null == serialNumber) {
			throw new SecResultException("No serial number for the certificate revocation list to generate specified.", 400);
		}
		if (null == thisUpdateString) {
			throw new SecResultException("No thisUpdate date for the certificate revocation list to generate specified.", 400);
		}
		if (null == nextUpdateString) {
			throw new SecResultException("No nextUpdate date for the certificate revocation list to generate specified.", 400);
		}
		if (null == digestAlgorithm) {
			throw new SecResultException("No hash algorithm name for the certificate revocation list to generate specified.", 400);
		}
		if (null == softkey) {
			throw new SecResultException("No software key in PKCS#12 format to sign a CRL uploaded.", 400);
		}
		// The password is rejected when empty as well as when null; the other strings are only
		// checked for null.
		if ((null == softKeyPassword) || softKeyPassword.isEmpty()) {
			throw new SecResultException("No password/PIN for the uploaded softkey to sign a CRL specified.", 400);
		}

		final Date thisUpdateDate;
		try {
			thisUpdateDate = parseDate(thisUpdateString);
		} catch (ParseException e1) {
			throw new SecResultException("Could not parse the specified thisUpdate date to create a certificate revocation list: " + e1.getMessage(), 400);
		}

		final Date nextUpdateDate;
		try {
			nextUpdateDate = parseDate(nextUpdateString);
		} catch (ParseException e1) {
			throw new SecResultException("Could not parse the specified nextUpdate date to create a certificate revocation list: " + e1.getMessage(), 400);
		}

		final BigInteger serial;
		try {
			// Parsed in radix 10, so "1234" becomes 1234 and a hex form such as "0A" throws
			// NumberFormatException.
			serial = new BigInteger(serialNumber, 10);
		} catch (final NumberFormatException nfe) {
			throw new SecResultException("Cannot parse the serial number for the certificate revocation list to generate. "
					+ "The serial number must contrain numbers only: " + nfe.getMessage(), 0);
		}

		final HashAlgorithm digestAlg;
		try {
			// Any exception from the factory, not only an unknown name, is reported as an unknown
			// hash algorithm.
			digestAlg = DigestFactory.forName(digestAlgorithm);
		} catch (Exception e1) {
			throw new SecResultException("Unknown hash algorithm \"" + digestAlgorithm + "\" for the certificate revocation list to generate specified.", 400);
		}

		// Create a temporary sign unit to sign the CRL:
		final SignUnitManager signUnitManager = RequestContext.getInstance().getSignUnitManager();
		SignUnit tempCrlSignUnit;
		try {
			// Any failure opening the uploaded key is logged and reported as a 400 carrying the
			// underlying message.
			tempCrlSignUnit = signUnitManager.uploadSoftSignUnit(softkey, softKeyPassword, conn);
		} catch (Exception e1) {
			Logger.logException(e1);
			throw new SecResultException("Cannot use the soft key which has been uploaded to sign this CRL with: " + e1.getMessage(), 400);
		}
		
		final HashAlgorithm hashAlg = digestAlg;
		final boolean useNewKey = true;
		// The PSS parameters take the OID and digest length from the same hash object used for the
		// digest below, so the algorithm identifier and the signed digest name one hash.
		final PssParameters pssParams = new PssParameters(hashAlg.getOid(), hashAlg.getDigestLength());
		final AlgorithmIdentifier signAlgId = new AlgorithmIdentifier(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_2_840_113549_1_1_10), pssParams);
		
		final X509Cert caCert;
		final SignedRevocationList crl;
		try {
			caCert = tempCrlSignUnit.getSigningCert();
			// The CRL issuer is taken from the subject of the uploaded key's certificate, so the
			// PKCS#12 must yield a signing certificate.
			final DistinguishedName caSubjectName = caCert.getSubject();

			crl = new SignedRevocationList(signAlgId, caSubjectName, thisUpdateDate, nextUpdateDate, serial);
		} catch (Exception e1) {
			Logger.logException(e1);
			throw new SecResultException("Cannot create the certificate revocation list: " + e1.getMessage(), 400);
		}

		try {
			// The digest covers the to-be-signed part only; the signature is attached afterwards
			// with setSignature, so encoding must wait until after signing.
			final byte[] tbsRevocationListDigest = crl.computeTbsDigest();

			final byte[] derEncodedDigestInfo = RsaPadding.encodeDigestInfo(tbsRevocationListDigest, hashAlg);
			final byte[] signature = tempCrlSignUnit.signData(tbsRevocationListDigest, derEncodedDigestInfo,
					hashAlg, useNewKey, false, null, false);

			// Once our temp. sign unit has been used to sign the CRL, it is not required anymore:
			Logger.logVerbose("Closing the temporary sign unit " + tempCrlSignUnit + " since the CRL has been signed.");
			// The sign unit is closed only once signData has returned, and before the CRL is
			// encoded.
			tempCrlSignUnit.close();
			
			crl.setSignature(signature);
			final byte[] encodedCrl = crl.getEncoded();
			
			// The encoded bytes are parsed back into a fresh object, so verification checks
			// exactly what is returned rather than the in-memory CRL.
			final Sequence encodedCrlPars = (Sequence) DerParser.parseDer(encodedCrl);
			final SignedRevocationList verifiedCrl = new SignedRevocationList(encodedCrlPars);
			boolean verified = false;
			String crlCheckMessage = null;
			try {
				verified = verifiedCrl.verify(caCert, null, false, new ArrayList<>());
			} catch (Exception e) {
				Logger.logException(e);
				crlCheckMessage = "Cannot verify the generated CRL: " + e.getMessage();
			}
			
			// If verify returns false without throwing, crlCheckMessage is still null and the
			// message ends with "null"; the exception path carries the cause instead.
			if (!verified) {
				throw new SecSignerException("The generated certificate revocation list could not be verified: " + crlCheckMessage);
			}
			
			Logger.logTrace("CRL generated: " + verifiedCrl);
			return encodedCrl;
		} catch (Exception e1) {
			Logger.logException(e1);
			throw new SecResultException("Could not sign the generated certificate revocation list: " + e1.getMessage(), 500);
		}
	}

	@Override
	public StringBuilder createHtml() {
		// Returns an empty builder; this resource has no HTML view.
		return new StringBuilder();
	}
}

/*
 * Builds and checks signed query strings for SAML redirect messages. Both methods assemble the
 * same string: SAMLRequest or SAMLResponse, then optional RelayState, then SigAlg, with values
 * concatenated exactly as given. Values must therefore match the URL form byte for byte for a
 * signature to verify. Signing hashes this string with SHA-256, PSS-encodes the hash with a random
 * salt and applies the RSA private key. Verification rebuilds the string and checks the signature
 * against the certificate's RSA public key.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class SamlUrlSigner {

	public static String signSamlUrl(String samlRequest, String samlResponse, String relayState, KeyFilter signingKey) throws SamlException {
		// Only RSA private keys are supported. Any other key type throws
		// UnsupportedOperationException.
		if (signingKey instanceof RsaPrivateKey2) {
			String sigAlg = StringUtil.urlEncodeUtf8("http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1");
			String query;

			// Exactly one of request and response must be set. Both set or both null throws
			// SamlException.
			if (samlRequest != null && samlResponse != null) {
				throw new SamlException("SAML request and response is both set. Only one is allowed.");
			}

			if (samlRequest != null) {
				query = "SAMLRequest=" + samlRequest;
			}

			else if (samlResponse != null) {
				query = "SAMLResponse=" + samlResponse;
			}

			else {
				throw new SamlException("SAML request and response is null. One of it must be set");
			}

			if (relayState != null) {
				query += "&RelayState=" + relayState;
			}
			// The SigAlg value is URL-encoded here, and verifySamlUrl appends its sigAlg argument
			// unchanged, so callers pass it in encoded form.
			query += "&SigAlg=" + sigAlg;
			RsaPrivateKey2 rsaPrivateKey = (RsaPrivateKey2) signingKey;
			HashAlgorithm digest = new Sha256Digest();
			digest.update(query.getBytes(StandardCharsets.UTF_8));
			byte[] hashValue = digest.doFinal();
			String signature;
			try {
				int bitLength = rsaPrivateKey.getModulus().bitLength();
				// The salt is as long as the digest, which is 32 bytes for SHA-256, and is freshly
				// random for each signature.
				byte[] emSigValue = new byte[digest.getDigestLength()];
				SecureRandom random = new SecureRandom();
				random.nextBytes(emSigValue);
				// The PSS block is sized to the modulus in bytes. The raw RSA private operation is
				// applied, then the result is padded to that length, e.g. 256 bytes for a 2048-bit
				// key, and Base64-encoded.
				String emsig2 = Base64Codec.encode(ArrayUtils.fitToLength(
						rsaPrivateKey.decrypt(RsaPadding.pssEncode(hashValue, digest, bitLength / 8, emSigValue)), bitLength / 8));
				// The Base64 text is URL-encoded because it is placed directly in the query
				// string.
				signature = StringUtil.urlEncodeUtf8(emsig2);
			} catch (Exception e) {
				Logger.logException(e);
				throw new SamlException("Could not sign the SAML URL params: " + e.getMessage());
			}
			query += "&Signature=" + signature;
			return query;
		} else {
			throw new UnsupportedOperationException(
					"SAML URL parameter signature is currently only implemented for RSA, but the supplied private key is of type "
							+ signingKey.getClass().getCanonicalName());
		}
	}

	public static boolean verifySamlUrl(String samlRequest, String samlResponse, String relayState, String sigAlg, String signature, X509Cert certificate) throws SamlException {
		String query;

		if (samlRequest != null && samlResponse != null) {
			throw new SamlException("SAML request and response is both set. Only one is allowed.");
		}

		if (samlRequest != null) {
			query = "SAMLRequest=" + samlRequest;
		}

		else if (samlResponse != null) {
			query = "SAMLResponse=" + samlResponse;
		}

		else {
			throw new SamlException("SAML request and response is null. One of it must be set");
		}

		if (relayState != null) {
			query += "&RelayState=" + relayState;
		}
		query += "&SigAlg=" + sigAlg;

		boolean verified = false;
		// Only SHA-256 RSA-PSS is accepted, compared on the decoded URI and ignoring case. Any
		// other algorithm throws instead of returning false.
		if (StringUtil.urlDecode(sigAlg, StandardCharsets.UTF_8).equalsIgnoreCase("http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1")) {
			HashAlgorithm digest = new Sha256Digest();
			digest.update(query.getBytes(StandardCharsets.UTF_8));
			byte[] hashValue = digest.doFinal();
			int cbDigestId = digest.getDigestLength();
			ObjectIdentifier digestId = digest.getOid();
			byte[] emsig = Base64Codec.decode(StringUtil.urlDecode(signature, StandardCharsets.UTF_8));
			// The modulus and exponent bytes are read as unsigned values (signum 1).
			BigInteger mod = new BigInteger(1, certificate.getRsaModulus());
			BigInteger exp = new BigInteger(1, certificate.getRsaPublicExponent());
			RsaPublicKey rsaPublicKey = new RsaPublicKey(mod, exp);

			// A signature that does not match gives false rather than an exception.
			verified = RsaSignatureAlgorithm.verify(emsig, hashValue, cbDigestId, digestId, rsaPublicKey);
		} else {
			throw new UnsupportedOperationException(
					"SAML URL parameter signature verification is currently only implemented for RSASSA-PSS with SHA256 but the SigAlg is "
							+ StringUtil.urlDecode(sigAlg, StandardCharsets.UTF_8));
		}

		return verified;
	}

}

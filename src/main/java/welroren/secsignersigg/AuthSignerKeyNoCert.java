package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.util.Random;

/**
 * Digital signatures using a private key without a certificate.
 */
public class AuthSignerKeyNoCert implements SignatureService {

	/**
	 * Holds an RSA key after either constructor; signRaw also accepts an EC key, but this field is
	 * typed RSA.
	 */
	private RsaPrivateKey2 privateKey;
	private SecureRandomSource secureRandom;

	/**
	 * Create a signer from a PKCS#8 encoded private key.
	 *
	 * @param encodedKey PKCS#8 encoded private key
	 * @param passphrase passphrase of the encoded key
	 * @param sra source of random bytes
	 * @throws SecSignerCheckException if no key is given or it cannot be parsed
	 */
	public AuthSignerKeyNoCert(byte[] encodedKey, String passphrase, SecureRandomSource sra) throws SecSignerCheckException {
		// Store the random source.
		if (null == encodedKey)
			throw new SecSignerCheckException("No PKCS#8 private key supplied to AuthSignerKeyNoCert.");
		// The random source is stored without a null check; it is used for PSS salts and ECDSA, so
		// a null source fails only at signing time.
		this.secureRandom = sra;

		// Parse PKCS#8.
		try {
			// The cast means a PKCS#8 key that parses to anything other than RsaPrivateKey2 is
			// reported as "not in PKCS#8 format".
			privateKey = (RsaPrivateKey2) PrivateKeyInfoCrypto.parseKeyData(
					PrivateKeyInfoCrypto.parseEncryptedKeyInfo(new ByteArrayInputStream(encodedKey), passphrase));
		} catch (Exception e) {
			Logger.logException(e);
			throw new SecSignerCheckException("Encoded key is not in PKCS#8 format: " + e.getMessage());
		}
	}

	/**
	 * Create a signer from a RsaPrivateKey.
	 *
	 * @param privateKey the private key
	 * @param sra source of random bytes
	 * @throws SecSignerCheckException if no key is given
	 */
	public AuthSignerKeyNoCert(RsaPrivateKey2 privateKey, SecureRandomSource sra) throws SecSignerCheckException {
		// Store key and random source.
		if (null == privateKey)
			throw new SecSignerCheckException("No private key supplied to AuthSignerKeyNoCert.");
		this.secureRandom = sra;
		this.privateKey = privateKey;
	}

	/**
	 * Sign the raw data or the digest.
	 *
	 * @param rawdata
	 * @param digest
	 * @param digestAlgo
	 * @param pss
	 * @param isFile
	 * @return the signature
	 */
	@Override
	public byte[] signWithAuthenticationKey(byte[] rawdata, byte[] digest, HashAlgorithm digestAlgo, boolean pss, boolean isFile)
			throws SecSignerException {
		// Because hasEcKey always returns false here, raw data is signed only for PSS; PKCS#1
		// v1.5 pads the digest argument.
		return signRaw(this.hasEcKey() || pss ? rawdata : digest, digestAlgo, this.privateKey, pss,
				this.secureRandom);
	}

	private final byte[] signRaw(byte[] rawdata, HashAlgorithm digestAlgo, KeyFilter key, boolean pss, Random rng)
			throws SecSignerException {
		if (key instanceof RsaPrivateKey2) {
			RsaPrivateKey2 rsa = (RsaPrivateKey2) key;
			byte[] altFormat;
			// Modulus length rounded up to whole bytes, e.g. a 2047-bit modulus gives (2047 + 7)
			// >> 3 = 256.
			int keyByteLen = (rsa.getModulus().bitLength() + 7) >> 3;

			// Perform PSS or PKCS#1 v1.5 padding.
			try {
				if (pss) {
					// Use a random salt instead of the actual digest.
					byte[] salt = new byte[rawdata.length];
					this.secureRandom.nextBytes(salt);
					altFormat = RsaPadding.pssEncode(rawdata, digestAlgo, keyByteLen, salt);
				} else {
					// Block type 1 is the PKCS#1 v1.5 signature padding.
					altFormat = RsaPadding.padPkcs1(rawdata, keyByteLen, (byte) 1);
				}
				return rsa.decrypt(altFormat);
			} catch (Exception e) {
				Logger.logException(e);
				throw new SecSignerException("Could not sign data:" + e);
			}
		} else { // It is an EC private key.
			// Any key that is not RSA is cast to EcPrivateKey, so other key types fail here with a
			// ClassCastException outside the try.
			EcPrivateKey privateKey = (EcPrivateKey) key;
			EcdsaVerifier verifier = new EcdsaVerifier(privateKey.getPublicKey().getCurve());
	
			// Sign the hashed bytes.
			try {
				return verifier.sign(privateKey.getPrivateValue(), rawdata, rng);
			} catch (Exception e) {
				Logger.logException(e);
				throw new SecSignerException("ECDSA signature failed: " + e.getMessage());
			}
		}
	}

	@Override
	public boolean hasEcKey() {
		// Always false, which routes non-PSS signing to the digest in signWithAuthenticationKey.
		return false;
	}
	
	@Override
	public X509Cert[] listSignatures() throws SecSignerException {
		throw new SecSignerException("The AuthSignerKeyNoCert has no certificate chain.");
	}

	/**
	 * Only valid for the RSA key held in privateKey.
	 */
	public RsaPublicKey getKeyInfo() {
		return new RsaPublicKey(privateKey.getModulus(), privateKey.getPublicExponent());
	}

}

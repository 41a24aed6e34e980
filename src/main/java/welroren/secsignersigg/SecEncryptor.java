package welroren.secsignersigg;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Random;

/**
 * Builds a PKCS#7 enveloped-data structure around freshly generated session key and IV material,
 * one recipient entry per certificate.
 */
public class SecEncryptor {
	/**
	 * Encrypts data for the given recipients' certificates.
	 * @param data the data to encrypt
	 * @param recipientCerts the recipients' certificates
	 * @param random PRNG. If null, a new SecureRandom is used.
	 * 	Call SecSigner.setCollectRandom(true) and SecSigner.initSignUnits() to get one.
	 * @param cipher cipher ID: 0, 3, 4 or 5
	 * @return the encrypted data as BER
	 * @throws SecSignerException
	 */
	public static byte[] encrypt(byte[] data, byte[][] recipientCerts,
			Random random, int cipher)
			throws SecSignerException
	{
		try {
			// Parse and IO failures from certificate decoding or encoding surface to callers only
			// as SecSignerException, with the cause's message text kept.
			EnvelopedRecipientContent env = buildEnvelope(
				data, recipientCerts, random, cipher);
			ContentInfo ci = new ContentInfo(
				ObjectIdentifier.fromDer(ObjectIdentifier.PKCS7_ENVELOPED_DATA), env);
			return ci.getEncoded();
		}
		catch (ParseException e) {
			Logger.logException(e);
			throw new SecSignerException("Parse error during encryption: " +
					e.getMessage());
		}
		catch (IOException e) {
			Logger.logException(e);
			throw new SecSignerException("IO error during encryption: " +
					e.getMessage());
		}
	}

	private static EnvelopedRecipientContent buildEnvelope(byte[] data,
			byte[][] recipientCerts, Random random, int cipher)
			throws IOException, ParseException, SecSignerException
	{
		// Every certificate is decoded before any key is drawn, so a malformed certificate fails
		// the call without consuming random bytes.
		X509Cert [] certs = new X509Cert[recipientCerts.length];
		for (int i = 0; i < recipientCerts.length; ++i) {
			certs[i] = new X509Cert(recipientCerts[i]);
		}
		ObjectIdentifier dataOid =
			ObjectIdentifier.fromDer(ObjectIdentifier.PKCS7_DATA);
		if (null == random) {
			Logger.logInfo("No PRNG supplied. Only weak random numbers are " +
				"available for encryption. Call SecSigner.setCollectRandom" +
				"(true) and SecSigner.initSignUnits() before this " +
				"encryption in order to get better random numbers.");
			// Replacing a null PRNG keeps encryption working; the log line above is the only sign
			// that the caller's PRNG was missing.
			random = new SecureRandom();
		}
		SecureRandomSource prng = new SecureRandomSource(random);
		final int keyLen;
		final int ivLen;
		// key and IV lengths in bytes per cipher ID
		switch (cipher) {
		case 3:
			keyLen = 16;
			ivLen = 16;
			break;
		case 4:
			keyLen = 24;
			ivLen = 16;
			break;
		case 5:
			keyLen = 32;
			ivLen = 16;
			break;
		case 0:
			keyLen = 24;
			ivLen = 8;
			break;
		default:
			// An unknown cipher ID is reported as a ParseException whose error offset is the ID
			// itself, and encrypt wraps it.
			throw new ParseException("Unsupported cipher ID " + cipher, cipher);
		}
		byte [] sessionKey = new byte[keyLen];
		// The key is drawn before the IV from the same source, so both come from one PRNG stream.
		prng.nextBytes(sessionKey);
		byte [] iv = new byte[ivLen];
		prng.nextBytes(iv);
		return new EnvelopedRecipientContent(cipher, certs,
				dataOid, data, sessionKey, iv, prng);
	}
}

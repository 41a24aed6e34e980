package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * Handshake message for the client key exchange: either an RSA encrypted premaster secret or an
 * ECDH public value, chosen by which fields are set.
 */
class KeyExchangeMessage extends HandshakeMessage {

	private EcParameters ecdhParams;
	private byte[] publicValue;
	private byte[] peerPublicValue;
	private byte[] randomBytes;
	private X509Cert serverCertificate;
	private byte[] preMasterSecret;
	private byte[] encryptedSecret;
	private int clientVersionMinor;

	/** Creates a new instance for an RSA key exchange.
	 *
	 * @param randomBytes What to write to bytes 2 to 2+46-1 of the secret.
	 * @param serverCertificate The public key from the certificate is used to encrypt the secret.
	 * @param clientVersionMinor The minor version written to byte 1 of the secret.
	 */
	public KeyExchangeMessage(byte[] randomBytes, X509Cert serverCertificate, int clientVersionMinor) {
		this.randomBytes = randomBytes;
		this.serverCertificate = serverCertificate;
		this.clientVersionMinor = clientVersionMinor;
	}
	
	/**
	 * ECDH variant: writeTo sends publicValue if set, else peerPublicValue, else the encoded
	 * ecdhParams.
	 */
	public KeyExchangeMessage(EcParameters ecdhParams, byte[] publicValue, byte[] peerPublicValue) {
		this.ecdhParams = ecdhParams;
		this.publicValue = publicValue;
		this.peerPublicValue = peerPublicValue;
	}

	/** Creates a new instance.
	 * 
	 * @param buffer Without a curve, the first 2 bytes must be the array length (high byte, low byte).
	 *   With a curve, the first byte is the length of the ECDH parameters.
	 * @param ecdsaCurve The curve of the ECDH parameters, or <code>null</code> for an RSA key exchange.
	 */
	public KeyExchangeMessage(final byte[] buffer, EcCurve ecdsaCurve) throws TlsException {
	    if (null != ecdsaCurve) {
			if (buffer.length < 1) {
				throw new TlsException("Key exchange msg too short for the ECDH parameters length.");
			}
			// One length byte limits the ECDH parameters to 255 bytes; any trailing bytes after
			// them are ignored.
			int dataLen = buffer[0] & 0xff;
			if (1 + dataLen > buffer.length) {
				throw new TlsException("ECDH parameters length exceeds the key exchange msg length.");
			}
			byte[] data = new byte[dataLen];
			System.arraycopy(buffer, 1, data, 0, dataLen);

			try {
				this.ecdhParams = new EcParameters(ecdsaCurve, data);
			} catch (Exception e) {
				throw new TlsException(
						"Received TLS server key exchange message contains ECDH parameters for secp256r1 or secp384r1 which cannot be parsed: " + e.getMessage());
			}

		} else {
			if (buffer.length < 2) {
				throw new TlsException("Key exchange msg too short for the key length.");
			}
			// Big-endian 2 byte length, e.g. 0x01 0x00 gives 256 bytes of encrypted secret.
			final int length = ((buffer[0] & 0xff) << 8) | (buffer[1] & 0xff);
			// Caps the allocation taken from the peer-supplied length before the bounds check.
			if (length > 8096) {
				throw new TlsException("key too long " + length);
			}
			if (2 + length > buffer.length) {
				throw new TlsException("Key length exceeds the key exchange msg length.");
			}
			this.encryptedSecret = new byte[length];
			System.arraycopy(buffer, 2, encryptedSecret, 0, length);
		}
	}

	/**
	 * Returns the pre master secret.
	 *
	 * @return pre master secret
	 */
	public byte[] getPreMasterSecret() {
		return preMasterSecret;
	}

	/**
	 * Returns the encrypted pre master secret.
	 *
	 * @return the encrypted pre master secret
	 */
	public byte[] getEncryptedSecret() {
		return encryptedSecret;
	}

	public EcParameters getEcdhParams() {
		return ecdhParams;
	}

	public void writeTo(OutputStream output) throws IOException, TlsException {
		// Handshake type 16 is client_key_exchange.
		output.write(16);
		// The RSA path is taken only when none of the ECDH fields is set; it needs
		// serverCertificate and randomBytes.
		if (null == ecdhParams && null == publicValue && null == peerPublicValue) {
			final int keylen = serverCertificate.getRsaModulusLength();
			// The handshake body is the 2 byte length prefix plus the modulus-sized ciphertext,
			// e.g. 256 + 2 = 258 for a 2048 bit key.
			int lenthField = keylen + 2;
			// Write three byte entry length
			output.write((lenthField >> 16) & 0xff);
			output.write((lenthField >> 8) & 0xff);
			output.write((lenthField) & 0xff);
			// Create PreMasterSecret: 2 version bytes followed by 46 random bytes.
			preMasterSecret = new byte[48];
			// Major version byte 3, so the first two bytes read as the client version 3.minor.
			preMasterSecret[0] = 03;
			preMasterSecret[1] = (byte) clientVersionMinor;

			boolean rndOk = false;
			// Exactly 46 random bytes fill the 48 byte secret after the 2 version bytes; anything
			// else throws before any encryption.
			if (null != randomBytes && randomBytes.length == 46) {
				System.arraycopy(randomBytes, 0, preMasterSecret, 2, 46);
				rndOk = true;
			}
			if (!rndOk) {
				throw new TlsException("rnd bytes must be 46 bytes.");
			}
			BigInteger modulus = new BigInteger(1, serverCertificate.getRsaModulus());
			BigInteger preMasterSecretInt;
			try {
				// PKCS#1 block type 2 padding to the modulus length, as required for RSA
				// encryption of the secret.
				byte[] paddedPreMasterSecret = RsaPadding.padPkcs1(preMasterSecret, keylen, (byte) 0x02);
				preMasterSecretInt = new BigInteger(1, paddedPreMasterSecret);
			} catch (SecSignerException e) {
				throw new TlsException("TLSClKeyEx: " + e);
			}

			// BigInteger.toByteArray can add a leading zero sign byte or drop leading zero bytes,
			// so the length may differ from the modulus length.
			encryptedSecret = preMasterSecretInt.modPow(new BigInteger(1, serverCertificate.getRsaPublicExponent()), modulus).toByteArray();

			final int resultlen = encryptedSecret.length;
			if (resultlen != keylen) {
				final byte[] newres = new byte [keylen];
				// Longer results lose their leading bytes; shorter ones are right-aligned with
				// zero bytes in front, e.g. 255 bytes for keylen 256 are copied to offset 1.
				final int rcstart1 = Math.max(0, resultlen - keylen);
				final int rcstart2 = Math.max(0, (resultlen - keylen) * -1);
				System.arraycopy(encryptedSecret, rcstart1, newres, rcstart2, Math.min(resultlen, keylen));
				encryptedSecret = newres;
			}
			output.write((encryptedSecret.length >> 8) & 0xff);
			output.write((encryptedSecret.length) & 0xff);
			output.write(encryptedSecret);
		} else {
			// The body is a 1 byte point length followed by the point, hence the entry length of
			// x.length + 1.
			byte[] x = (null != publicValue) ? publicValue : (null != peerPublicValue) ? peerPublicValue : ecdhParams.getEncoded(); 
			int ecPointLength = x.length;
			// Write three byte entry length
			output.write(((ecPointLength + 1) >> 16) & 0xff);
			output.write(((ecPointLength + 1) >> 8) & 0xff);
			output.write(((ecPointLength + 1)) & 0xff);
			// Only the low byte is written, so points longer than 255 bytes would be encoded with
			// a wrong length.
			output.write(ecPointLength & 0xff);
			output.write(x);
		}

	}
}

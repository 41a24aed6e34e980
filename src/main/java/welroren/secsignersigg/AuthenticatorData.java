/*
 * Decodes an authenticator data byte array into its parts in one static pass: the 32-byte relying
 * party ID hash, the flag byte and a 4-byte signature counter. Then, only when flagged, it reads
 * the attested credential (AAGUID, length-prefixed credential ID, CBOR COSE public key) and the
 * CBOR extensions. A running offset, bytesSkipped, is advanced by each section, and input with
 * bytes left over at the end is rejected. Any failure, including reads past the end of a short
 * array, surfaces as an IllegalArgumentException. The resulting instance is then read only through
 * getters and toString.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.util.Map;

public class AuthenticatorData {
	private ByteKey rpIdHash;
	private boolean extensionDataFlag;
	private boolean attestedCredentialDataFlag;
	private boolean userVerifiedFlag;
	private boolean userPresentFlag;
	private long signCount;
	private ByteKey aaguid;
	private ByteKey credentialId;
	private Map<Long, Object> credentialPublicKey;
	private ByteKey extensions;
	private ByteKey rawData;

	private AuthenticatorData() {}


	/**
	 * Requires at least 37 bytes; for example a 37-byte array with flag byte 0x00 parses with no
	 * credential or extensions, since bytesSkipped ends at 37 and nothing trails.
	 */
	public static AuthenticatorData parse(final byte[] data) {
		final AuthenticatorData instance = new AuthenticatorData();

		try {
			// save the raw authData
			instance.rawData = new ByteKey(data);

			// 32 bytes: rpIdHash
			byte[] byteBuffer = new byte[32];

			System.arraycopy(data, 0, byteBuffer, 0, byteBuffer.length);

			instance.rpIdHash = new ByteKey(byteBuffer);

			// 1 byte: Bit flags
			int bitFlags = Byte.toUnsignedInt(data[32]);
			// Bits 0, 2, 6 and 7 give UP, UV, AT and ED; a flag byte of 0x45 sets user present,
			// user verified and attested credential data.
			instance.userPresentFlag = (bitFlags & (1 << 0)) > 0;

			instance.userVerifiedFlag = (bitFlags & (1 << 2)) > 0;

			instance.attestedCredentialDataFlag = (bitFlags & (1 << 6)) > 0;
			instance.extensionDataFlag = (bitFlags & (1 << 7)) > 0;

			// 4 bytes: signCount
			byteBuffer = new byte[4];

			System.arraycopy(
				data,  32 + 1, byteBuffer, 0, byteBuffer.length
			);

			instance.signCount = (int) ArrayUtils.bytesToLong(byteBuffer);

			// Offset 37 is where the optional sections start, so the AAGUID spans bytes 37 to 52
			// and the credential ID length sits in bytes 53 and 54.
			int bytesSkipped = 32 + 1 + 4;

			if (instance.attestedCredentialDataFlag) {
				// 16 bytes: AAGUID
				byteBuffer = new byte[16];

				System.arraycopy(data, bytesSkipped, byteBuffer, 0, byteBuffer.length);
				instance.aaguid = new ByteKey(byteBuffer);

				bytesSkipped += byteBuffer.length;

				// 2 bytes: L (credentialIdLength)
				byteBuffer = new byte[2];

				System.arraycopy(data, bytesSkipped, byteBuffer, 0, byteBuffer.length);

				bytesSkipped += byteBuffer.length;

				final int credentialIdLength = ArrayUtils.bytesToInt(byteBuffer);

				// 'credentialIdLength' bytes: credential ID
				byteBuffer = new byte[credentialIdLength];

				// The credential ID starts at offset 55; a length running past the array end
				// throws here and is reported through the outer catch.
				System.arraycopy(data, bytesSkipped, byteBuffer, 0, byteBuffer.length);
				instance.credentialId = new ByteKey(byteBuffer);

				bytesSkipped += byteBuffer.length;

				// rest: credential COSE_Key
				byteBuffer = new byte[data.length - bytesSkipped];

				// The stream wraps byteBuffer itself, so the copy below is what the CBOR reader
				// sees even though the stream is built first.
				final ByteArrayInputStream coseKeyBytes = new ByteArrayInputStream(byteBuffer);

				System.arraycopy(data, bytesSkipped, byteBuffer, 0, byteBuffer.length);

				final int bytesAvailableBeforeParsingCoseMap = coseKeyBytes.available();
				final CborReader cborReader = new CborReader(coseKeyBytes);
				instance.credentialPublicKey = CoseKeyParser.parseCoseMap(cborReader);

				// The COSE key has no length prefix, so its size is taken as the number of bytes
				// the CBOR reader consumed, and bytesSkipped advances by exactly that, leaving any
				// extension bytes after it.
				final int bytesRead = bytesAvailableBeforeParsingCoseMap - coseKeyBytes.available();

				byteBuffer = new byte[bytesRead];

				System.arraycopy(data, bytesSkipped, byteBuffer, 0, byteBuffer.length);

				instance.extensions = new ByteKey(byteBuffer);

				bytesSkipped += byteBuffer.length;
			}

			if (instance.extensionDataFlag) {
				// The rest of the data holds the extensions.
				byteBuffer = new byte[data.length - bytesSkipped];

				System.arraycopy(data, bytesSkipped, byteBuffer, 0, byteBuffer.length);

				final ByteArrayInputStream bytes = new ByteArrayInputStream(byteBuffer);
				final int availableBytes = bytes.available();
				final CborReader reader = new CborReader(bytes);
				int remainingBytes = 0;

				try {
					// Each CBOR item is read and dropped only to count the bytes the extensions
					// occupy.
					while (reader.readNext() != null) {
						// skip all extensions
					}

					remainingBytes = bytes.available();
				} catch (final Exception ex) {
					Logger.logException(ex);
					Logger.logWarning("Can't read auth data extensions");
				}

				// If reading failed, remainingBytes stays 0 and the whole remainder counts as
				// extensions, so the trailing-size check below does not reject it.
				bytesSkipped += availableBytes - remainingBytes;
			}

			// Bytes not claimed by any flagged section make the data invalid; this exception is
			// rewrapped by the catch below.
			if (data.length > bytesSkipped) {
				throw new IllegalArgumentException(
					"AuthData has size of " + data.length + " but the expected size is " + bytesSkipped + "."
				);
			}

			return instance;
		} catch (final Exception ex) {
			Logger.logTrace("Could not parse the authData object: " + HexUtil.toHex(data));
			throw new IllegalArgumentException("Parsing FIDO authData failed: " + ex);
		}
	}


	public ByteKey getRpIdHash() {
		return this.rpIdHash;
	}


	public boolean isUserVerified() {
		return this.userVerifiedFlag;
	}


	public long getSignCount() {
		return this.signCount;
	}


	public ByteKey getAaguid() {
		return this.aaguid;
	}


	public ByteKey getCredentialId() {
		return this.credentialId;
	}


	public Map<Long, Object> getCredentialPublicKey() {
		return this.credentialPublicKey;
	}


	public ByteKey getExtensions() {
		return this.extensions;
	}


	public ByteKey getRawData() {
		return this.rawData;
	}


	@Override
	public String toString() {
		String value = "";

		value += "[" + "ED:" + this.extensionDataFlag + ", ";
		value += "AT:" + this.attestedCredentialDataFlag + ", ";
		value += "UV:" + this.userVerifiedFlag + ", ";
		value += "UP:" + this.userPresentFlag + ", ";
		value += "SignCount:" + this.signCount + ", ";

		if (this.aaguid != null) {
			value += "AAGUID:" + Base64Codec.encode(this.aaguid.getBytes()) + ", ";
		}

		if (this.credentialId != null) {
			value += "credentialId:" + Base64Codec.encode(this.credentialId.getBytes()) + ", ";
		}

		if (this.rpIdHash != null) {
			value += "rpIdHash:" + Base64Codec.encode(this.rpIdHash.getBytes()) + ", ";
		}

		if (this.credentialPublicKey != null && !this.credentialPublicKey.isEmpty()) {
			value += "publicKey: [";

			for (final Map.Entry<Long, Object> entry : this.credentialPublicKey.entrySet()) {
				value += entry.getKey() + ":";

				final Object v = entry.getValue();

				// Only Long and byte[] values are printed; a value of any other type leaves just
				// its key and colon.
				if (v instanceof Long) {
					value += v + ";";
				} else if (v instanceof byte[]) {
					value += Base64Codec.encode((byte[]) v) + ";";
				}
			}

			value += "]";
		}
		value += "]";

		return value;
	}

	/** The authenticator data as received, the bytes that a signature covers. */
	public ByteKey getRawBytes() {
		return this.rawData;
	}

	/** The parsed COSE map of the credential public key, keyed by the COSE labels of {@link CoseKeyParser}. */
	@SuppressWarnings("rawtypes")
	public Map getCoseKeyMap() {
		return this.credentialPublicKey;
	}
}

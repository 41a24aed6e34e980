package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;

/**
 * Builds the HMAC form of a PIN, which older PIN accounts store instead of a salted hash and
 * which the PIN error records keep instead of the wrong PIN itself.
 */
public class PinEncryptor {

	/**
	 * @return the Base64 text of the HMAC of the PIN, keyed with the master password
	 */
	public String hmacPin(String pin) {
		// The PIN is encoded as UTF-8, so a PIN with non-ASCII characters gives the same HMAC on
		// every platform.
		return Base64Codec.encode(PasswordUtil.hmac(pin.getBytes(StandardCharsets.UTF_8)));
	}
}

package welroren.secsignersigg;

/**
 * The RC4 stream cipher of the PDF standard security handler. Encryption and decryption are the
 * same transformation; every call continues the key stream.
 */
public class Rc4Cipher {

	private final int[] state = new int[256];
	private int i;
	private int j;

	/**
	 * @param key the key, 1 to 256 octets
	 */
	public Rc4Cipher(byte[] key) {
		for (int k = 0; k < 256; k++) {
			state[k] = k;
		}
		for (int k = 0, l = 0; k < 256; k++) {
			// The key repeats through k % key.length, and & 0xFF reads its bytes as unsigned. An
			// empty key divides by zero.
			l = (l + state[k] + (key[k % key.length] & 0xFF)) & 0xFF;
			int t = state[k];
			state[k] = state[l];
			state[l] = t;
		}
	}

	/**
	 * Encrypt or decrypt data.
	 * @param data the input
	 * @return the output, as long as the input
	 */
	public byte[] transform(byte[] data) {
		byte[] out = new byte[data.length];
		for (int k = 0; k < data.length; k++) {
			// i and j carry over between calls, so data split over several calls gives the same
			// output as one call. A new key needs a new instance.
			i = (i + 1) & 0xFF;
			j = (j + state[i]) & 0xFF;
			int t = state[i];
			state[i] = state[j];
			state[j] = t;
			out[k] = (byte) (data[k] ^ state[(state[i] + state[j]) & 0xFF]);
		}
		return out;
	}
}

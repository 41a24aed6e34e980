/*
 * Pairs a key with an IV; both arrays are stored and returned exactly as given.
 */
package welroren.secsignersigg;

class KeyIvPair {
	private byte[] key;
	private byte[] iv;

	public KeyIvPair(byte[] key, byte[] iv) {
		this.key = key;
		this.iv = iv;
	}

	public byte[] getKey() {
		return key;
	}

	public byte[] getIv() {
		return iv;
	}
}

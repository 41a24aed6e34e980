package welroren.secsignersigg;

/**
 * Helpers for DES and 3DES keys.
 */
public final class DesKeyUtil {

	private DesKeyUtil() {
	}

	/**
	 * Sets the lowest bit of each key byte so that every byte has an odd number of set bits, as
	 * DES keys require.
	 */
	public static void setParity(byte[] key) {
		for (int i = 0; i < key.length; i++) {
			// The key is changed in place. The lowest bit is cleared, then set if the other seven
			// bits count even: 0x00 becomes 0x01, and 0x03 becomes 0x02.
			int b = key[i] & 0xFE;
			key[i] = (byte) (Integer.bitCount(b) % 2 == 0 ? b | 1 : b);
		}
	}
}

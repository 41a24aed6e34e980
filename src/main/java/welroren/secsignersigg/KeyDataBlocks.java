/*
 * Declares twelve public constant 32-byte arrays that any class implementing or referencing this
 * interface shares; no code here writes to them.
 */
package welroren.secsignersigg;

/**
 * Key data blocks of 32 bytes each.
 */
public interface KeyDataBlocks {

	/**
	 * final fixes only the array reference; the element values stay writable by any code that can
	 * see the field.
	 */
	public static final byte[] keyDataA = new byte[32];

	public static final byte[] keyDataB = new byte[32];

	public static final byte[] keyDataC = new byte[32];

	public static final byte[] keyDataD = new byte[32];

	public static final byte[] keyDataE = new byte[32];

	public static final byte[] keyDataF = new byte[32];

	public static final byte[] keyDataG = new byte[32];

	public static final byte[] keyDataH = new byte[32];

	public static final byte[] keyDataI = new byte[32];

	public static final byte[] keyDataJ = new byte[32];

	public static final byte[] keyDataK = new byte[32];

	public static final byte[] keyDataL = new byte[32];
}

package welroren.secsignersigg;

/**
 * Base class of the message authentication codes that are computed block by block
 * (e.g. the retail MAC and the CMAC of secure messaging).
 */
public abstract class Digest {

	/**
	 * Add one octet to the data to authenticate.
	 * @param value the octet in the lower 8 bits
	 */
	public abstract void updateByte(int value);

	/**
	 * Add data to authenticate.
	 * @param input the data
	 */
	public abstract void update(byte[] input);

	/**
	 * Add a part of an array to the data to authenticate.
	 * @param input the data
	 * @param offset start of the part
	 * @param length length of the part
	 */
	public abstract void update(byte[] input, int offset, int length);

	/**
	 * Finish the computation and get the MAC.
	 * @param outputLength the number of MAC octets to return
	 * @return the MAC
	 */
	public abstract byte[] getOutput(int outputLength);

	/**
	 * Start a new computation.
	 */
	public abstract void reset();
}

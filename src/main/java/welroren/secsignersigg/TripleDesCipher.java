/*
 * Builds triple DES from three DesEngine stages and splits a 24-byte key into three 8-byte parts.
 * The init method chosen sets each stage's direction and key, and also the mode that encryptBlock
 * and decryptBlock check. Both then run the same three-stage processBlock.
 */
package welroren.secsignersigg;

public class TripleDesCipher extends BlockCipher {
	private DesEngine cipher1;
	private DesEngine cipher2;
	private DesEngine cipher3;
	private short mode;

	public TripleDesCipher() {
		cipher1 = new DesEngine();
		cipher2 = new DesEngine();
		cipher3 = new DesEngine();
	}

	public void initEncrypt(final byte[] key) throws SecSignerCheckException {
		final byte[] key1 = getKeyPart(key, 0);
		final byte[] key2 = getKeyPart(key, 1);
		final byte[] key3 = getKeyPart(key, 2);

		// Encryption runs encrypt with part 1, decrypt with part 2, then encrypt with part 3.
		cipher1.initEncrypt(key1);
		cipher2.initDecrypt(key2);
		cipher3.initEncrypt(key3);
		// 1 = encrypt mode
		this.mode = 1;
	}

	public void initDecrypt(final byte[] key) throws SecSignerCheckException {
		final byte[] key1 = getKeyPart(key, 0);
		final byte[] key2 = getKeyPart(key, 1);
		final byte[] key3 = getKeyPart(key, 2);

		// Reversed order, decrypt 3, encrypt 2, decrypt 1, undoes initEncrypt under the same key.
		cipher1.initDecrypt(key3);
		cipher2.initEncrypt(key2);
		cipher3.initDecrypt(key1);
		// 2 = decrypt mode
		this.mode = 2;
	}

	protected int processBlock(final byte[] in, final int inOff, final int inLen, final byte[] out,
			final int outOff) {
		// The whole in array passes through each stage from offset 0, so in should hold exactly
		// one block.
		final byte[] temp1 = new byte[in.length];
		cipher1.processBlock(in, 0, in.length, temp1, 0);
		final byte[] temp2 = new byte[in.length];
		cipher2.processBlock(temp1, 0, temp1.length, temp2, 0);
		return cipher3.processBlock(temp2, 0, temp2.length, out, outOff);
	}

	/**
	 * Extracts a part of the key material to create a single key.
	 *
	 * @param keyMaterial
	 *            the key material
	 * @param part
	 *            the part index
	 * @return the key
	 * @throws SecSignerCheckException
	 *             if an error occurs extracting the key part
	 */
	private static byte[] getKeyPart(final byte[] keyMaterial, final int part) throws SecSignerCheckException {
		if (keyMaterial == null) {
			throw new SecSignerCheckException("TripDes: Null user key");
		}
		// The first getKeyPart call rejects a bad key before any stage is initialised.
		if (keyMaterial.length != 24) {
			throw new SecSignerCheckException("TripDes: Invalid user key length");
		}
		final byte[] keyPart = new byte[8];
		System.arraycopy(keyMaterial, part * 8, keyPart, 0, keyPart.length);
		return keyPart;
	}

	@Override
	public int getBlockSize() {
		return 8;
	}

	@Override
	public byte[] encryptBlock(final byte[] inBlock) {
		// Before any init, mode is 0 and neither check rejects a call.
		if (mode == 2) {
			throw new RuntimeException("3DES in decrypt mode");
		}

		final byte[] outBuffer = new byte[8];
		processBlock(inBlock, 0, inBlock.length, outBuffer, 0);
		return outBuffer;
	}

	@Override
	public byte[] decryptBlock(final byte[] inBlock) {
		if (mode == 1) {
			throw new RuntimeException("3DES in encrypt mode");
		}
		final byte[] outBuffer = new byte[8];
		processBlock(inBlock, 0, inBlock.length, outBuffer, 0);
		return outBuffer;
	}
}

/*
 * Computes HMAC with any HashAlgorithm. A key longer than the block length is hashed first, then
 * zero-padded to the block length and XORed with the inner and outer pad bytes for two nested hash
 * passes.
 */
package welroren.secsignersigg;

public final class Hmac {
	private HashAlgorithm digest;

	public Hmac(final HashAlgorithm digest) {
		this.digest = digest;
	}

	public byte[] calculate(final byte[] message, final byte[] key) {
		byte[] result;
		final int blockLength = digest.getBlockLength();
		// The digest is reset and reused up to three times per call, so calls through Hmacs
		// sharing one digest are serialized on it.
		synchronized (digest) {
			// generate inner and outer pads
			byte[] localKey = key;
			if (localKey.length > blockLength) {
				digest.reset();
				digest.update(localKey);
				localKey = digest.doFinal();
			}
			final byte[] innerPad = new byte[blockLength];
			System.arraycopy(localKey, 0, innerPad, 0, localKey.length);
			final byte[] outerPad = new byte[blockLength];
			System.arraycopy(localKey, 0, outerPad, 0, localKey.length);
			for (int i = 0; i < blockLength; i++) {
				innerPad[i] ^= 0x36;
				outerPad[i] ^= 0x5c;
			}
			// compute digest on inner part
			digest.reset();
			digest.update(innerPad);
			digest.update(message);
			final byte[] innerDigest = digest.doFinal();
			// compute digest on outer part
			digest.reset();
			digest.update(outerPad);
			digest.update(innerDigest);
			result = digest.doFinal();
		}
		return result;
	}

	public int getMacSize() {
		return digest.getDigestLength();
	}
}

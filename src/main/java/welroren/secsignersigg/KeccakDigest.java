package welroren.secsignersigg;

/**
 * Common part of the SHA-3 digests (FIPS 202): the Keccak-f[1600] permutation with a rate of
 * 200 minus twice the output length octets and the SHA-3 padding.
 */
public abstract class KeccakDigest extends HashAlgorithm {

	private static final long[] ROUND_CONSTANTS = {
		0x0000000000000001L, 0x0000000000008082L, 0x800000000000808AL, 0x8000000080008000L,
		0x000000000000808BL, 0x0000000080000001L, 0x8000000080008081L, 0x8000000000008009L,
		0x000000000000008AL, 0x0000000000000088L, 0x0000000080008009L, 0x000000008000000AL,
		0x000000008000808BL, 0x800000000000008BL, 0x8000000000008089L, 0x8000000000008003L,
		0x8000000000008002L, 0x8000000000000080L, 0x000000000000800AL, 0x800000008000000AL,
		0x8000000080008081L, 0x8000000000008080L, 0x0000000080000001L, 0x8000000080008008L };

	/** Rotation offsets, indexed by x + 5 * y. */
	private static final int[] ROTATIONS = {
		0, 1, 62, 28, 27, 36, 44, 6, 55, 20, 3, 10, 43, 25, 39, 41, 45, 15, 21, 8, 18, 2, 61, 56, 14 };

	private final long[] lanes = new long[25];
	private final int outputLength;
	private final int rate;
	private int position;

	/**
	 * @param outputLength length of the digest in octets
	 */
	protected KeccakDigest(int outputLength) {
		this.outputLength = outputLength;
		// For a 32 octet output the rate is 200 - 64 = 136 octets per absorbed block.
		this.rate = 200 - 2 * outputLength;
		reset();
	}

	@Override
	public void reset() {
		for (int i = 0; i < 25; i++) {
			lanes[i] = 0;
		}
		position = 0;
	}

	@Override
	public int getBlockLength() {
		return rate;
	}

	@Override
	public int getDigestLength() {
		return outputLength;
	}

	@Override
	public ObjectIdentifier getOid() {
		return getDigestOid();
	}

	@Override
	public void update(byte[] data) {
		update(data, 0, data.length);
	}

	@Override
	public void update(byte[] data, int offset, int length) {
		for (int i = 0; i < length; i++) {
			absorb(data[offset + i]);
		}
	}

	private final void absorb(int b) {
		// Bytes fill the lanes little endian. For example, position 10 goes to lane 1, bits 16 to
		// 23.
		lanes[position >> 3] ^= (long) (b & 0xFF) << (8 * (position & 7));
		// The block is permuted as soon as it is full, so position always stays below rate and the
		// padding byte in doFinal lands inside the block.
		if (++position == rate) {
			permute();
			position = 0;
		}
	}

	@Override
	public byte[] doFinal() {
		// SHA-3 domain bits 01, then the first bit of the pad10*1 rule; the last bit ends the block
		lanes[position >> 3] ^= 0x06L << (8 * (position & 7));
		// When position is rate - 1, both padding XORs hit the same byte, giving 0x86.
		lanes[(rate - 1) >> 3] ^= 0x80L << (8 * ((rate - 1) & 7));
		permute();
		byte[] md = new byte[outputLength];
		for (int i = 0; i < outputLength; i++) {
			// The output is read from the first lanes after a single permutation, which only
			// covers outputs no longer than the rate.
			md[i] = (byte) (lanes[i >> 3] >>> (8 * (i & 7)));
		}
		reset();
		return md;
	}

	private final void permute() {
		long[] a = lanes;
		long[] c = new long[5];
		long[] b = new long[25];
		for (int round = 0; round < 24; round++) {
			// theta
			for (int x = 0; x < 5; x++) {
				c[x] = a[x] ^ a[x + 5] ^ a[x + 10] ^ a[x + 15] ^ a[x + 20];
			}
			for (int x = 0; x < 5; x++) {
				long d = c[(x + 4) % 5] ^ Long.rotateLeft(c[(x + 1) % 5], 1);
				for (int y = 0; y < 25; y += 5) {
					a[x + y] ^= d;
				}
			}
			// rho and pi
			for (int x = 0; x < 5; x++) {
				for (int y = 0; y < 5; y++) {
					b[y + 5 * ((2 * x + 3 * y) % 5)] = Long.rotateLeft(a[x + 5 * y], ROTATIONS[x + 5 * y]);
				}
			}
			// chi
			for (int y = 0; y < 25; y += 5) {
				for (int x = 0; x < 5; x++) {
					// Chi reads only from b, so a can be overwritten in place.
					a[x + y] = b[x + y] ^ (~b[(x + 1) % 5 + y] & b[(x + 2) % 5 + y]);
				}
			}
			// iota
			a[0] ^= ROUND_CONSTANTS[round];
		}
	}
}

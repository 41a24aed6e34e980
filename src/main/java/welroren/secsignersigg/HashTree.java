package welroren.secsignersigg;

/**
 * The hash values of a node of an evidence record hash tree (RFC 4998), computed over the
 * children's hashes in the several orders that archive timestamps have been seen to use.
 */
public class HashTree {

	/**
	 * All four variants are kept because archive timestamps differ in the order they hash
	 * children; a verifier can match any of them.
	 */
	private final byte[] originalOrderHash;
	private final byte[] binarySortedOverHash;
	private final byte[] binarySortedHash;
	private final byte[] originalOverHash;

	/**
	 * @param originalOrderHash hash over the children's hashes in their original order
	 * @param binarySortedOverHash hash over the children's binary sorted hashes, duplicates kept
	 * @param binarySortedHash hash over the children's binary sorted hashes without duplicates (RFC 4998)
	 * @param originalOverHash hash over the children's original order over-hashes
	 */
	public HashTree(byte[] originalOrderHash, byte[] binarySortedOverHash, byte[] binarySortedHash, byte[] originalOverHash) {
		// The arrays are stored and returned as given, not copied; callers must not change them.
		this.originalOrderHash = originalOrderHash;
		this.binarySortedOverHash = binarySortedOverHash;
		this.binarySortedHash = binarySortedHash;
		this.originalOverHash = originalOverHash;
	}

	public byte[] getOriginalOrderHash() {
		return originalOrderHash;
	}

	public byte[] getBinarySortedOverHash() {
		return binarySortedOverHash;
	}

	public byte[] getBinarySortedHash() {
		return binarySortedHash;
	}

	public byte[] getOriginalOverHash() {
		return originalOverHash;
	}
}

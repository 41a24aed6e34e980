/*
 * Wraps a byte array as a comparable key whose natural ordering comes from the inherited compare
 * method.
 */
package welroren.secsignersigg;

public class ByteKey extends ByteArray implements Comparable<ByteKey> {

	private static final long	serialVersionUID	= 100005L;

	protected ByteKey() {}

	public ByteKey(final byte[] data) {
		super(data);
	}

	@Override
	public int compareTo(final ByteKey val) {
		return super.compare(val);
	}
}

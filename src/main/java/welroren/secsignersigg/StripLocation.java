package welroren.secsignersigg;

/**
 * Where a strip of a TIFF image lies in the file.
 */
public class StripLocation {
	/**
	 * Neither value is checked, so a negative offset or length is kept as given.
	 */
	private final long offset;
	private final long length;

	public StripLocation(long offset, long length) {
		this.offset = offset;
		this.length = length;
	}

	public long getOffset() {
		return offset;
	}

	public long getLength() {
		return length;
	}
}

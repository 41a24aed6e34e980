package welroren.secsignersigg;

/**
 * Address of an indirect PDF object, either uncompressed or within an object stream.
 * 
 */
public class ObjectRef {
	/**
	 * The object number.
	 */
	private int objectNumber;
	/**
	 * The number of the object stream containing the object.
	 */
	private int streamNumber;
	/**
	 * The object's index in the object stream containing the object.
	 */
	private int streamIndex;
	/**
	 * Whether this is an indirect object within an object stream.
	 */
	private boolean compressed;
	/**
	 * Whether this is an uncompressed free entry.
	 */
	private boolean free;
	/**
	 * Construct an uncompressed object reference.
	 */
	public ObjectRef(int objectNumber) {
		this.objectNumber = objectNumber;
		compressed = false;
	}
	/**
	 * Construct an uncompressed object reference that may be a free entry.
	 */
	public ObjectRef(int objectNumber, boolean free) {
		this.objectNumber = objectNumber;
		this.free = free;
		compressed = false;
	}
	/**
	 * Construct a compressed object reference.
	 */
	public ObjectRef(int streamNumber, int streamIndex) {
		this.streamNumber = streamNumber;
		this.streamIndex = streamIndex;
		compressed = true;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public boolean isFree() {
		return free;
	}

	/**
	 * Throws for a compressed address, whose object number is never set.
	 */
	public int getObjectNumber() {
		if (compressed)
			throw new IllegalStateException("This is a compressed object's address!");
		return objectNumber;
	}

	public int getStreamNumber() {
		if (!compressed)
			throw new IllegalStateException("This is an uncompressed object's address!");
		return streamNumber;
	}

	public int getStreamIndex() {
		if (!compressed)
			throw new IllegalStateException("This is an uncompressed object's address!");
		return streamIndex;
	}

	@Override
	public String toString() {
		return String.valueOf(objectNumber);
	}
}

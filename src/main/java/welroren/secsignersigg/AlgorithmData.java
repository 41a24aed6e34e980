/*
 * Holds a byte array together with an ObjectIdentifier; both references are stored and returned as
 * passed, without copying.
 */
package welroren.secsignersigg;

public class AlgorithmData {
	private ObjectIdentifier oid;
	private byte[] data;

	public AlgorithmData(final byte[] data, final ObjectIdentifier oid) {
		this.oid = oid;
		this.data = data;
	}

	public ObjectIdentifier getOid() {
		return oid;
	}
	
	public byte[] getData() {
		return data;
	}
}

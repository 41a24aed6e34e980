package welroren.secsignersigg;

/** An attribute of an LDIF entry: its name, its text and, for "name::" lines, the decoded bytes. */
public class LdapAttribute {
	/** Constructor.
	 * @param name Name of the attribute.
	 * @param value The value as written in the LDIF.
	 * @param valueBytes The Base64 decoded value, or null for a plain text value.
	 */
	public LdapAttribute(String name, String value, byte[] valueBytes) {
		// The arrays are kept as given, not copied.
		this.name = name;
		this.value = value;
		this.valueBytes = valueBytes;
	}
	/** Get the name.
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}
	/** Get the decoded value.
	 * @return The Base64 decoded value, or null if the value was not Base64 encoded.
	 */
	public byte[] getValueBytes() {
		// This is the stored array itself, so changes made by the caller change this attribute.
		return valueBytes;
	}

	/** Name. */
	private String name;
	/** Value as written. */
	private String value;
	/** Decoded value. */
	private byte[] valueBytes;
}

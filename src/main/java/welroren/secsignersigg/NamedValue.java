package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;

/**
 * Built either from encoded bytes, which leaves name and value null, or from a name and value,
 * which leaves encoded null.
 */
public class NamedValue {
	private String name;
	private byte[] value;
	private byte[] encoded;

	/**
	 * Initializes this NamedValue with newly encoded byte array.
	 *
	 * @param encoded
	 *            the newly encoded byte array
	 */
	public NamedValue(final byte[] encoded) {
		this.encoded = encoded;
	}

	/**
	 * Creates a new initialized NamedValue object and sets value and name.
	 *
	 * @param name
	 *            NamedValue name
	 * @param value
	 *            NamedValue value
	 */
	public NamedValue(final String name, final byte[] value) {
		this.value = value;
		this.name = name;
	}
	
	/**
	 * The value is the PKCS#12 bytes of alias from store, and the name is the alias.
	 */
	public NamedValue(final Pkcs12Keystore store, final String alias) throws IOException, ParseException, SecSignerCheckException, SecSignerException {
		this(alias,store.toPkcs12Bytes(alias));
	}
	
	/**
	 * Return the encoded byte array.
	 *
	 * @return the encoded byte array
	 */
	public byte[] getEncoded() {
		return encoded;
	}

	/**
	 * Return the value byte array.
	 *
	 * @return the value byte array
	 */
	public byte[] getValue() {
		return value;
	}

	/**
	 * Return the NamedValue name.
	 *
	 * @return the NamedValue name
	 */
	public String getName() {
		return name;
	}
}

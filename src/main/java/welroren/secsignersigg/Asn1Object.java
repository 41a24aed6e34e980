package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Arrays;

/**
 * Base ASN.1 object class.
 */
public abstract class Asn1Object {
	/**
	 * The input stream from which to read the encoded ASN.1 data.
	 */
	protected InputStream inputStream;
	/**
	 * If non-null, the octet content of this ASN.1 object can be read from here.
	 */
	protected byte[] content;
	
	/**
	 * Set the octet content of this ASN.1 object from memory.
	 * 
	 * @param content octet content
	 */
	protected void setContent(byte[] content) {
		this.content = content;
	}

	/**
	 * Set the input stream to read ASN.1 data from.
	 * 
	 * @param inputStream input stream
	 */
	protected void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}
	
	/**
	 * Test whether this object can still be read from an input stream.
	 * 
	 * @return true if it can be read from an <code>InputStream</code>.
	 */
	protected boolean hasInputStream() {
		return (null != this.inputStream);
	}

	/**
	 * Encode this object and write it to a stream.
	 * 
	 * @param out stream to receive encoded object
	 * @throws IOException if I/O error occurs
	 */
	abstract public void encodeTo(OutputStream out) throws IOException;

	/**
	 * Encode this object such that it can be written to an external stream.
	 * 
	 * @return the encoded data.
	 */
	public byte[] getEncoded() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			encodeTo(baos);
		} catch (IOException ex) {
			// A ByteArrayOutputStream does not do I/O, so an IOException here points to a failure
			// inside encodeTo itself.
			throw new IllegalStateException("IOException on a BAOS in ASNObject: " + ex.getMessage());
		}
		return baos.toByteArray();
	}

	/**
	 * Get the encoded length (as written to a <code>OutputStream</code>) for this object. Depending on the actual object type,
	 * this may imply a complete encoding.
	 * 
	 * @return encoded length in octets
	 */
	abstract public long getEncodedLength();
	
	/**
	 * Get the content octets of this object.
	 * 
	 * @return octet content
	 * @throws IOException if I/O error occurs
	 */
	public byte[] getContent() throws IOException {
		return this.content;
	}
	
	/**
	 * Get the length of the encoded content. Probably equivalent to
	 * <code>getContent().length</code>, but not necessarily, if
	 * the length is more easily obtained by other means.
	 * 
	 * @return length of the octet content in octets.
	 */
	abstract public long getContentLength();
	
	/**
	 * Convenience method to dump octets in two-digit hex form, grouped by spaces
	 * and broken into lines of 16 octets.
	 * 
	 * @param data octets to write
	 * @param sb <code>StringBuilder</code> instance to which to append the data stream
	 * @param indentStr indentation for the next line
	 * @param noIndent if set, the first line is indented, too
	 */
	public static void appendHex(byte[] data, StringBuilder sb, String indentStr, boolean noIndent) {
		int lineCount = 0;

		if (noIndent) {
			sb.append(indentStr);
		}
		for (int i = 0, len = data.length; i < len; i++) {
			// Masking with 255 turns a negative byte into 0..255, e.g. -1 prints as "ff".
			String s = Integer.toHexString(data[i] & 255);

			if (s.length() < 2) {
				s = "0" + s;
			}
			sb.append(s);
			// A space follows every second octet, an extra one every 8, and a newline with
			// indentation every 16.
			if (1 == (i % 2)) {
				sb.append(' ');
			}
			if (0 == ((i + 1) % 8)) {
				sb.append(' ');
			}
			if (0 == ((i + 1) % 16)) {
				sb.append('\n');
				lineCount++;
				// After every 10 full lines an empty line is inserted as a visual separator.
				if (0 == (lineCount % 10)) {
					sb.append('\n');
				}
				sb.append(indentStr);
			}
		}
	}
	
	/**
	 * Test whether another object equals this one. It will be compared by
	 * comparing the encoded values.
	 * 
	 * @param o object to compare to
	 * @return true if all bytes from the encoded values are equal
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Asn1Object))
			return false;
		try {
			byte[] other = ((Asn1Object) o).getEncoded();
			byte[] mine = this.getEncoded();
			
			// Equality is by encoded bytes, so objects of different classes with the same encoding
			// are equal.
			return Arrays.equals(other, mine);
		} catch (Exception ex) {
			// Any encoding failure counts as not equal instead of being thrown out of equals.
			return false;
		}
	}

	/**
	 * Get a hash code based on the encoded value.
	 * 
	 * @return a hash code
	 */
	@Override
	public int hashCode() {
		// The hash comes from a digest of the encoding to stay consistent with equals; each call
		// encodes and digests the whole object.
		DigestCalculator dc = new DigestCalculator();
		
		dc.update(getEncoded());
		byte[] digest = dc.doFinal();
		// Build the hash code from the first four digest octets
		return ((digest[0] & 0xff) << 24) | ((digest[1] & 0xff) << 16) | ((digest[2] & 0xff) << 8) | (digest[3] & 0xff);
	}
	
	/**
	 * Get a string representation of this object.
	 * This may imply parsing the complete ASN.1 structure.
	 * Invalid objects must not be serialzied via this method.
	 *  
	 * @param indentStr indentation string
	 * @param indentFirst if set, the first line is indented, too
	 * @return a <code>String</code>
	 * 
	 * @throws ParseException if this object has errors
	 */
	abstract public String toIndentedString (String indentStr, boolean indentFirst) throws ParseException;
	
	/**
	 * Test whether this ASN.1 object is primitive. The default
	 * implementation returns false.
	 * 
	 * @return true if this is definitely a primitive type, false otherwise
	 */
	public boolean isPrimitive() {
		return false;
	}

	/**
	 * Converts this ASN.1 object to a <code>String</code>. If the
	 * ASN.1 object cannot be serialized, a special string is returned.
	 * 
	 * @return a <code>String</code>
	 * 
	 * @see #toIndentedString(String, boolean)
	 */
	@Override
	public String toString() {
		try {
			return toIndentedString("", false);
		} catch (ParseException ex) {
			return "Cannot parse this " + this.getClass().getName();
		}
	}
}

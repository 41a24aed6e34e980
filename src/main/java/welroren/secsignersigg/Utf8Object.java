/*
 * Holds the raw content octets of an ASN.1 UTF8String and serves them for encoding, length
 * calculation and display. encodeTo writes a DER header with tag 12 followed by the stored octets
 * unchanged, getEncodedLength adds the measured header size to the content length, and
 * toIndentedString decodes the octets for display.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

public class Utf8Object extends Asn1Object implements Serializable {

	protected Utf8Object(byte[] data) {
		this.setContent(data);
	}
	
	@Override
	public long getContentLength() {
		// The content passed to the constructor must not be null, or this and every encoding
		// method fail.
		return this.content.length;
	}
	
	@Override
	public long getEncodedLength() {
		try {
			ByteArrayOutputStream h = new ByteArrayOutputStream();
			// Use hard-coded false for the indefinite length flag, since this
			// will not be indefinite.
			long length = this.getContentLength();
			// Header size is measured with tag 4 while encodeTo writes tag 12.
			return length + DerParser.writeDerHeader(h, 4, false, false, length);
		} 
		catch (IOException ex) {
			throw new Error("IOException baosG: " + ex.getMessage());
		}
	}

	@Override
	public void encodeTo(OutputStream out) throws IOException {
		DerParser.writeDerHeader(out, 12, false, false, this.getContentLength());
		out.write(this.content);
	}
	
	@Override
	public boolean isPrimitive() {
		return true;
	}
	
	@Override
	public String toIndentedString (String indentStr, boolean noIndent) {
		StringBuilder sb = new StringBuilder();
		if (noIndent)
			sb.append(indentStr);
		// Decodes as UTF-8; malformed byte sequences become replacement characters rather than
		// raising an error.
		sb.append(new String(this.content, StandardCharsets.UTF_8));
		
		return sb.toString();
	}
}

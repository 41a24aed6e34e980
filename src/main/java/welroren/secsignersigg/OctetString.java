package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * An ASN.1 octet string.
 */
public class OctetString extends Asn1Object implements Serializable {
    /**
    * The octet string can be parsed from in-memory data, from
    * an input stream or from a sequence.
    * When memory is available, this data will show up here.
    * 
    * @see #inputStream
    */
   private byte[] value;
   
   /**
    * Octet chunks that form an octet string. Rarely used when
    * parsing complex structures.
    */
   private List<byte[]> chunks;
   
	/**
    * Length of the input stream, if any.
    * 
    * @see #inputStream
    */
   private long streamLength;

	/**
    * Flag that remembers whether the content of the
    * input stream has been read, thus preventing
    * a further read.
    */
   private boolean streamConsumed;

   /**
    * A tag to prepend when encoding this octet string.
    */
   private byte tag;

   /**
	 * Construct a ASNOctetString from an octet string.
	 * 
	 * @param data the data to use
	 */
	public	OctetString(byte[] data) {
		// Content and value share one array, so changing the caller's array changes this object.
		this.setContent(data);
		this.value = data;
	}

   /**
    * Parse an octet string sequence.
    * The chunks of octets must be of type Octet String, too.
    * 
    * @param sequence sequence to copy
    * @throws ParseException if the sequence is not comprised of valid octet chunks
    */
	protected OctetString(final Sequence  sequence) throws ParseException {
		super();
		this.setContent(sequence.getContent());
		this.reassemble(sequence);
	}
	
	/**
	 * Construct an ASN.1 octet string from an array of bytes.
	 * The flag indicates whether the bytes represent a sequence of
	 * octet strings (ASN.1 chunks) or a regular octet string. 
	 * 
	 * @param data encoded data 
	 * @param indefinite true if the data is a sequence of octet chunks, false otherwise
	 * @throws ParseException if the structure is not an octet string or chunks are invalid
	 */
	protected OctetString(byte[] data, boolean indefinite) throws ParseException {
		super();
		this.setContent(data);
		if (!indefinite) {
			this.value = data;
		} else {
			// Indefinite data is parsed as a sequence and its chunks joined into value; content
			// keeps the raw chunk encoding.
			this.reassemble(new Sequence(data, true));
		}
	}
	
	/**
    * Construct an ASN.1 octet string from a stream.
    * @param input stream from which to read the encoded octet string
    * @param length octet string length in bytes
    */
   protected OctetString(final InputStream input, long length) {
		super();
		this.setInputStream(input);
		this.streamLength = length;
	}
   
   /**
    * Set this octet string to the reassembled value of a sequence of
    * octet string chunks..
    * 
    * @param seq a sequence of octet string chunks
    * @throws ParseException if the <code>sequence</code> contains non-octet string structures
    */
   private final void reassemble (final Sequence seq) throws ParseException {
		this.chunks = new ArrayList<>();
		OctetString aosChunk;
		int length = 0;
		for (int i = 0; i < seq.size(); i++) {
			// The cast throws ClassCastException, not ParseException, when an element is not an
			// octet string.
			aosChunk = (OctetString) seq.getElement(i);
			try {
				byte[] data = aosChunk.getValue();
				
				this.chunks.add(data);
				// An int sum; total chunk size above Integer.MAX_VALUE would overflow.
				length = length + data.length;
			}
			catch (IOException x) {
				Logger.logException(x);
				throw new ParseException ("Cannot reassemble OctetString: " + x, 0);
			}
		}
		
		this.value = new byte[length];
		int index = 0;
		for (byte[] ba : this.chunks) {
			System.arraycopy(ba, 0, this.value, index, ba.length);
			index += ba.length;
		}
	}
	
	@Override
	public long getContentLength() { 
		if (null != this.content) {
			return this.content.length;
		} else {
			return this.streamLength;
		}
	}

	@Override
	public long getEncodedLength() {
		try {
			ByteArrayOutputStream h = new ByteArrayOutputStream();
			// Use hard-coded false for the indefinite length flag, since this
			// will not be indefinite.
			long length = this.getContentLength();
			// Length plus DER header size, e.g. 200 content octets need a 3-octet header, giving
			// 203; the header is written to a throwaway stream only to measure it.
			return length + DerParser.writeDerHeader(h, 4, false, false, length);
		} 
		catch (IOException ex) {
			throw new Error("IOException baosC: " + ex.getMessage());
		}
	}
	
	@Override
	public void encodeTo(OutputStream out) throws IOException {
		// Write tag, and if this is a sequence of octet strings 
		// set indefinite length representation. Otherwise encode as
		// primitive (octet string).
		if (tag > 0) {
			// A tag of zero or any negative byte (0x80 and up) is never written.
			out.write(tag);
		}
		// When chunks exist, the header asks for an indefinite length.
		DerParser.writeDerHeader(out, 4, false, (null != this.chunks), this.getContentLength()); 
		writeContent(out);
	}

	@Override
	public byte[] getContent() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		this.writeContent(baos);
		return baos.toByteArray();
	}

	/**
	 * Write the contents of this octet string, either from memory or,
	 * once only, from the input stream.
	 * 
	 * @param os The stream to which the content should be
	 *           written
	 * @exception IOException if the stream was already read or an I/O error occurs
	 */
	public void writeContent(OutputStream os) throws IOException {
		if (null != this.content) {
			os.write(this.content);
		} else {
			// A stream-backed string can be written only once; later calls, including getContent
			// and toString, throw.
			if (streamConsumed) {
				throw new IOException ("The stream with the DER encoding cannot be read twice.");
			} else {
				streamConsumed = true;
			}
			byte[] buffer = new byte[2000];
			int toBeCopied = buffer.length;
			int copied;

			// Copies exactly streamLength octets in blocks of up to 2000; a short read just loops
			// again.
			for (long toCopy = streamLength; toCopy > 0; toCopy -= copied) {
				toBeCopied = (int) Math.min(toCopy, buffer.length);
				copied = inputStream.read(buffer, 0, toBeCopied);
				// The stream ending before streamLength octets have been copied is an error.
				if (copied < 0) {
					throw new IOException("EOF when reading InputStream in ASNOctetString.");
				} else {
					os.write(buffer, 0, copied);
				}
			}
		}
	}

	/**
	 * Get the octet string value. This will reassemble the octet chunks if necessary.
	 * 
	 * @return data octet string value
	 * 
	 * @throws IOException if I/O error occured
	 */
	public byte[] getValue() throws IOException {
		if (null == value) {
			// A stream-backed value is read now, consuming the stream, and is not cached in value.
			return this.getContent();
		}
		return value;
	}

	/**
	 * Returns a <code>String</code> representation of the string. The value of the string
	 * will appear as a sequence of hexadecimal digits.
	 * 
	 * @param indentStr
	 *            The string that should be used for indentation.
	 * @param noindent
	 *            if set to <code>true</code>, the first line is indented, too.
	 * @return the <code>String</code>
	 */
	@Override
	public String toIndentedString(String indentStr, boolean noindent) {
		return toIndentedString(indentStr, noindent, true);
	}

	/**
	 * Returns a <code>String</code> representation of the string. If the
	 * argument decodeOctets is <code>true</code>, the value of the string
	 * will appear as a sequence of hexadecimal digits. Bytes will be separated
	 * by a space character.
	 * 
	 * @param indentStr
	 *            The string that should be used for indentation.
	 * @param noindent
	 *            if set to <code>true</code>, the first line is indented, too.
	 * @param decodeOctets
	 *            if set to <code>true</code>, every single octet of the byte
	 *            string will be converted into a two digit hex number.
	 * 
	 * @return the string
	 */
	public String toIndentedString(String indentStr, boolean noindent, boolean decodeOctets) {
		StringBuilder sb = new StringBuilder();

		try {
			if (decodeOctets) {
				appendHex(this.getContent(), sb, indentStr, noindent);
			} else {
				if (noindent) {
					sb.append(indentStr);
				}
				sb.append("<...>");	
			}
		} catch (IOException ex) {
			if (noindent) {
				sb.append(indentStr);
			}
			sb.append("<error getting value of ASNOctetString: ");
			sb.append(ex.getMessage());
			sb.append('>');
		}
		return sb.toString();
	}
}

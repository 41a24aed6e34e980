package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * An ASN.1 sequence or set. 
 *
 */
public class Sequence extends Asn1Object implements AsnMarker, Iterable<Asn1Object> {
	/**
	 * The elements of this sequence.
	 */
	protected List<Asn1Object> elements;
	/**
	 * If set, the DER encoding if this sequence will
	 * encode a ASN.1 sequence (e.g. as a SEQUENCE structure) and
	 * a set otherwise.
	 */
	protected boolean isSequence;

	/**
	 * Parse an ASN.1 sequence or set from its content octets.
	 * 
	 * @param content the content octets of the sequence
	 * @param isSequence set for a sequence and cleared for a set-of operator
	 * @throws ParseException if the content cannot be parsed
	 */
	public Sequence(byte[] content, boolean isSequence) throws ParseException {
		this.setContent(content);
		this.isSequence = isSequence;
		// The whole content must be consumed by the parsed elements, otherwise a ParseException is
		// thrown.
		this.parseElements(content.length);
	}
	
	/**
    * Construct an ASN.1 sequence from a stream.
    * 
    * @param input stream from which to read the sequence of ASN.1 objects
    * @param length length of the sequence in bytes
    * @param isSequence set for a sequence and cleared for a set-of operator
    */
   protected Sequence(final InputStream input, long length, boolean isSequence) throws ParseException {
		super();
		this.setInputStream(input);
		this.isSequence = isSequence;
		this.parseElements(length);
	}

   /**
    * Construct an empty ASN.1 sequence or set.
    * 
    * @param isSequence if set, the result will be a sequence, else it will be a set
    */
	public Sequence(boolean isSequence) {
		// An empty sequence starts with a new list, so elements can be added without parsing.
		this.content = null;
		this.elements = new ArrayList<Asn1Object>(); 
		this.isSequence = isSequence;
	}
	
	/**
	 * Parse the elements enclosed by this sequence, either from the
	 * input stream or from the content octets.
	 * 
	 * @param encodedLength the number of bytes covered by this sequence
	 * @throws ParseException when parsing invalid elements from the sequence content
	 * @see #hasInputStream()
	 */
	private final void parseElements(long encodedLength) throws ParseException {
		this.elements = new ArrayList<Asn1Object>(); 
		InputStream input;

		// With neither stream nor content there are no elements and the length is not checked.
		if (null == this.inputStream) {
			if (null == this.content) {
				// Nothing to parse
				return;
			}
			else {
				input = new ByteArrayInputStream(this.content);
			}
		} else {
			input = this.inputStream;
		}

		// Read elements until input data is exhausted
		// Memorize where in a byte stream we are in, when parsing object, in order to know when the next object begins.
		long pos = 0;
		CountingInputStream countingInputStream = new CountingInputStream(input);

		int counter = 0;
		try {
			while (pos < encodedLength) {
				Asn1Object o = DerParser.readDerObject(countingInputStream);
				// pos is the total number of octets read so far, used to stop at exactly
				// encodedLength.
				pos = countingInputStream.getCount();

	
				this.elements.add(o);
				// An element still backed by the stream owns the rest of it, so parsing stops here
				// and the length check is skipped.
				if (o.hasInputStream()) {
					// next sequence cannot be parsed from the stream, since there is still
					// the contents of the previous object to be read from an InputStream
					return;
				}
				counter++;
			} 
		}
		catch ( IOException iox ) {
			// An I/O error is only logged; parsing continues to the length check, which throws
			// unless pos already reached the end.
			Logger.logError ("IOException occured when parsing ASNSequence");
		}
		catch (ParseException x) {
			Logger.logError ("DER decoder cannot parse the " + counter + "th component of ASN sequence: " + x.getMessage());
			throw new ParseException ("DER decoder cannot parse the " + counter + "th component of ASN sequence: " + x.getMessage(), counter);
		}

		if (pos != encodedLength) {
			throw new ParseException ("DER decoder found encoding error in ASN sequence length.", 0);
		}
		
		// We got what we needed from the content (encoding), it's no longer valid.
		this.content = null;
	}
	
	/**
	 * Check whether a DER sequence of bytes is lexicographically less than another byte sequence.
	 * 
	 * @param l left sequence, to be compared
	 * @param r right sequence, to be compared
	 * @return true if the left byte sequence is smaller than the right one, according to lexicographic order.
	 */
    protected static boolean lessThan(byte[] l, byte[] r) {
    	// Only the shared prefix is compared; when one array is a prefix of the other, false is
    	// returned both ways.
    	int shorter = l.length;
    	int r_l = r.length;
    	if (r_l < shorter) shorter = r_l; 
    	int lb, rb;
    	for (int i = 0; i < shorter; i++) {
    		lb = (l[i] & 255);
    		rb = (r[i] & 255);
    		if (lb != rb) {
    			if (lb < rb)
    				return true;
    			else
    				return false;
    		}
    	}

    	return false;
    }
	
	@Override
	public byte[] getContent() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			this.writeContent(out);
		} catch (IOException ex) {
			throw new IllegalStateException("IOException from BAOS in ASN sequence: " + ex.getMessage());
		}
		return out.toByteArray();
	}

	/**
	 * Write the encoded elements of this sequence, ordered if this is a set-of operator.
	 * 
	 * @param out stream to receive encoded data
	 * @throws IOException if an I/O error occurs.
	 */
	public void writeContent(OutputStream out) throws IOException {
		this.writeChildren(out, true);
	}
	
	/**
	 * Write the encoded elements of this sequence.
	 * 
	 * @param out stream to receive encoded data
	 * @param sortOf if set, a sequence of objects will be ordered in lexicographical order, if that is a set-of operator.
	 * @throws IOException if an I/O error occurs.
	 */
	public void writeChildren (OutputStream out, boolean sortOf) throws IOException {
		int elementCount = elements.size();
		// Only sets are sorted; sequences keep insertion order.
		boolean lexicographicalOrdering = sortOf && !this.isSequence;
		if (lexicographicalOrdering) {
			byte[][] elementOctets = new byte[elementCount][];
			int i = 0;
			for (Asn1Object elem: elements) {
				// Each element is encoded in full first so whole encodings can be compared.
				elementOctets[i++] = elem.getEncoded();
			}
			// Rudimentary sort by bubble
			boolean backupOccured = true;
			// Repeats passes until no swap happens; the cost is quadratic in the element count.
			while (backupOccured) {
				backupOccured = false;
				for (int z = 0; z < elementCount - 1; z++) {
					if (lessThan(elementOctets[z + 1], elementOctets[z])) {
						// Swap z+1, z
						byte[] h = elementOctets[z + 1];
						elementOctets[z + 1] = elementOctets[z];
						elementOctets[z] = h;
						backupOccured = true;
					}
				}
			}
			for (i = 0; i < elementCount; i++) {
				out.write(elementOctets[i]);
			}
		} 
		else {
			for (Asn1Object o: elements) {
				o.encodeTo(out);
			}
		}
	}
	
	@Override
	public void encodeTo(OutputStream out) throws IOException {
		this.writeTagged(out, true);
	}
	
	/**
	 * Write this sequence with tags, either in the order
	 * originally provided or as a lexicographically 
	 * ordered (low to high) sequence of objects.
	 * 
	 * @param out stream to receive encoded data
	 * @param sortOf if set, a sequence of objects will be ordered in lexicographical order, if that is a set-of operator.
	 * @throws IOException if an I/O error occurs.
	 */
	public void writeTagged (OutputStream out, boolean sortOf) throws IOException {
		// The constructed flag is set and the length is computed from the element encodings, so
		// each element is encoded twice.
		DerParser.writeDerHeader(out, this.isSequence ? 16 : 17, false, true, this.getContentLength()); 
		this.writeChildren(out, sortOf);
	}

	@Override
	public long getEncodedLength() {
		long contentLen = this.getContentLength();
		long headerLen;
		try {
			headerLen = DerParser.writeDerHeader(new ByteArrayOutputStream(), this.isSequence ? 16 : 17, false, true, this.getContentLength());
		} catch (IOException ex) {
			throw new Error ("IOException in ByteArrayOutputStream: " + ex.getMessage());
		}
		return contentLen + headerLen;
	}

	@Override
	public long getContentLength() {
		// An int total; summed long lengths beyond Integer.MAX_VALUE overflow.
		int contentLen = 0;
		
		for (Asn1Object o: this.elements) {
			contentLen += o.getEncodedLength();
		}
		
		return contentLen;
	}

	/**
	 * Add an object to the end of this sequence.
	 * 
	 * @param o object to add
	 */
	public void addElement(Asn1Object o) {
		Objects.requireNonNull(o, "ASN.1 object to add is null.");
		this.elements.add(o);
	}
	
	/**
	 * Insert an object at a position in this sequence.
	 * 
	 * @param o object to add
	 * @param pos position in the list where to add the object
	 */
	public void insertElement(Asn1Object o, int pos) {
		Objects.requireNonNull(o, "ASN.1 object to insert is null.");
		this.elements.add(pos, o);
	}

	/**
	 * Set an object at a position in this sequence.
	 * 
	 * @param o object to replace with
	 * @param pos position in the list where to add the object
	 */
	public void setElement(Asn1Object o, int pos) {
		Objects.requireNonNull(o, "ASN.1 object to replace is null.");
		this.elements.set(pos, o);
	}

	/**
	 * Obtain a certain object from this sequence.
	 * 
	 * @param pos element number in this sequence, 0-based
	 * 
	 * @return object at a position
	 */
	public Asn1Object getElement(int pos) {
		return this.elements.get(pos);
	}
	
	/**
	 * Get the number of objects in this sequence.
	 * 
	 * @return sequence length
	 */
	public int size() {
		return this.elements.size();
	}

	@Override
	public Iterator<Asn1Object> iterator() {
		return elements.iterator();
	}

	@Override
	public String toIndentedString (String indentStr, boolean noIndent) throws ParseException {
		StringBuilder sb = new StringBuilder();

		if (noIndent) {
			sb.append(indentStr);
		}
		
		sb.append(this.isSequence ? "{" + '\n' : "{set" + '\n');
		// Children get four more spaces; substring(4) removes them again for the closing brace.
		indentStr = indentStr + "    ";
		for (Asn1Object o : elements) {
			sb.append(o.toIndentedString(indentStr, true));
			sb.append('\n');
		}
		sb.append(indentStr.substring(4));
		sb.append("}");
		
		return sb.toString();
	}
}

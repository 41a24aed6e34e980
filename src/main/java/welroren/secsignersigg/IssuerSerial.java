package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * The IssuerSerial structure for ESS.
 * 
 */
public class IssuerSerial extends Asn1Object implements AsnMarker {

    /**
     * Backing sequence that is encoded and measured; issuer and serial number are only views of
     * its first two elements.
     */
    private Sequence sequence;

    /**
     * an X.500 distinguished name (DN).
     */
    protected DistinguishedName issuer;

    /**
     * the certificate serial number
     */
    protected BigInteger serialNumber;

    /**
     * True while issuer and serialNumber have not yet been read from the sequence; every getter
     * must check it first.
     */
    private boolean needsParse;

    /**
     * Initializes a new instance of the IssuerSerial class.
     */
    protected IssuerSerial(DistinguishedName issuer, BigInteger serialNumber) {
	this.sequence = new Sequence(true);
	this.issuer = issuer;
	this.serialNumber = serialNumber;
	// Element order matters: parse() reads the issuer at index 0 and the serial number at index 1.
	this.sequence.addElement(this.issuer);
	this.sequence.addElement(new AsnInteger(this.serialNumber));
	needsParse = false;
    }

    /**
     * Initializes a new instance of the IssuerSerial class from an encoded sequence, which is parsed lazily.
     */
    protected IssuerSerial(Sequence sequence) {
	this.sequence = sequence;
	needsParse = true;
    }

    /**
     * Casts assume element 0 is a Sequence and element 1 an AsnInteger; any other shape throws
     * ClassCastException to the calling getter.
     */
    private final void parse() {
	this.issuer = new DistinguishedName((Sequence) this.sequence.getElement(0));
	this.serialNumber = ((AsnInteger) this.sequence.getElement(1)).toBigInteger();
	needsParse = false;
    }

    /**
     * Get the issuer's distinguished name.
     * 
     * @return The distinguished name of the issuer of this certificate.
     */
    public DistinguishedName getIssuer() {
	if (needsParse)
	    parse();
	return this.issuer;
    }

    /**
     * Get the certificate serial number.
     * 
     * @return The certificate serial number.
     */
    public BigInteger getSerialNumber() {
	if (needsParse)
	    parse();
	return this.serialNumber;
    }

    /**
     * Compares this object with an other. Issuer and serial number are compared.
     * 
     * @param o
     *            The object to compare with.
     * @return <code>true</code> iff the certificates match.
     */
    @Override
    public boolean equals(Object o) {
	// hashCode is not overridden, so equal instances may hash differently in hash-based
	// collections.
	return matches(o, false);
    }

    /**
     * Compares this object with an other. Issuer and serial number are compared.
     * 
     * @param o
     *            The object to compare with.
     * 
     * @param exactMatch
     *            if set to true, a more precise comparison of the issuer may be made.
     * 
     * @return <code>true</code> iff this equals o.
     */
    protected boolean matches(Object o, boolean exactMatch) {
	if (!(o instanceof IssuerSerial))
	    return false;

	// Any exception, including a failed lazy parse or a null serial number, makes the objects
	// count as unequal.
	try {
	    // both must be non null
	    if (!((IssuerSerial) o).getSerialNumber().equals(getSerialNumber()))
		return false;
	    // The argument's issuer drives the comparison, so exactMatch semantics depend on
	    // DistinguishedName.matches.
	    return ((IssuerSerial) o).getIssuer().matches(getIssuer(), exactMatch);
	} catch (Exception ex) {
	    return false;
	}
    }

    @Override
    public byte[] getContent() {
	// Encoding always comes from the sequence, so a lazily parsed instance re-encodes its original
	// bytes unchanged.
	return sequence.getContent();
    }

    @Override
    public void encodeTo(OutputStream out) throws IOException {
	sequence.encodeTo(out);
    }

    @Override
    public long getContentLength() {
	return sequence.getContentLength();
    }

    @Override
    public long getEncodedLength() {
	return sequence.getEncodedLength();
    }

    @Override
    public String toIndentedString(String indent, boolean enclosed) throws ParseException {
	String nextIndent = indent + "    ";
	StringBuilder buf = new StringBuilder();
	if (enclosed) {
	    buf.append(indent);
	}
	buf.append("{\n");
	buf.append(nextIndent + "issuer =\n");
	buf.append(getIssuer().toIndentedString(nextIndent, true) + '\n');
	buf.append(nextIndent + "serial number = " + getSerialNumber() + '\n');
	buf.append(indent);
	buf.append("}");
	return buf.toString();
    };
}

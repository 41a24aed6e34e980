/*
 * Holds the nine key usage flags of an X.509 key usage extension, either decoded from a parsed bit
 * string or built from seven flags into a new critical extension with a one-octet value. The
 * getters and the text form read only the boolean fields, while getFlags reads the raw octets back
 * from the stored value.
 */
package welroren.secsignersigg;

/**
 * Key usage X.509 certificate extension.
 */
public class KeyUsage extends CertificateExtension
{
	/** digitalSignature: 0x80 */
	private boolean digitalSignature;
	
	/** nonRepudiation: 0x40 */
	private boolean nonRepudiation;
	
	/** keyEncipherment: 0x20 */
	private boolean keyEncipherment;
	
	/** dataEncipherment: 0x10 */
	private boolean dataEncipherment;
	
	/** keyAgreement: 8 */
	private boolean keyAgreement;
	
	/** keyCertSign: 4 */
	private boolean keyCertSign;
	
	/** cRLSign: 2 */
	private boolean crlSign;
	
	/** encipherOnly: 1 */
	private boolean encipherOnly;
	
	/** decipherOnly: bit 8 */
	private boolean decipherOnly;
	
	/** Constructor. */
	public KeyUsage(ObjectIdentifier oid, boolean critical, Asn1Object value)
	{
		this.oid = oid;
		this.critical = critical;
		this.value = value;
		// The value must be a bit string object; any other type throws ClassCastException here.
		final AsnOctetStringWithTag keyUsageValue = (AsnOctetStringWithTag)value;
		{
			// The first octet carries the eight flags from digitalSignature to encipherOnly; an
			// empty octet array fails at this index.
			final byte firstByte = keyUsageValue.getBitOctets()[0];
			
			// The byte is widened with its sign, but each mask keeps only one bit, so e.g. 0x86
			// sets digitalSignature, keyCertSign and crlSign.
			digitalSignature = (firstByte & 0x80) > 0;
			nonRepudiation = (firstByte & 0x40) > 0;
			keyEncipherment = (firstByte & 0x20) > 0;
			dataEncipherment = (firstByte & 0x10) > 0;
			keyAgreement = (firstByte & 8) > 0;
			keyCertSign = (firstByte & 4) > 0;
			crlSign = (firstByte & 2) > 0;
			encipherOnly = (firstByte & 1) > 0;
		}
		// decipherOnly lies past the first octet, so it is read through the bit accessor instead
		// of a mask.
		decipherOnly = keyUsageValue.getBit(8);
	}
	
	/** Constructor. Creates a new critical KeyUsage extension with the specified flags. */
	public KeyUsage(boolean digitalSignature, boolean nonRepudiation, boolean keyEncipherment,
		boolean dataEncipherment, boolean keyAgreement, boolean keyCertSign, boolean crlSign)
	{
		this.oid = ObjectIdentifier.fromDer(ObjectIdentifier.OID_KEY_USAGE);
		this.critical = true;
		this.digitalSignature = digitalSignature;
		this.nonRepudiation = nonRepudiation;
		this.keyEncipherment = keyEncipherment;
		this.dataEncipherment = dataEncipherment;
		this.keyAgreement = keyAgreement;
		this.keyCertSign = keyCertSign;
		this.crlSign = crlSign;
		// encipherOnly and decipherOnly are not parameters and stay false; e.g. digitalSignature
		// plus keyCertSign gives the octet 0x84.
		byte byte1 = (byte)((digitalSignature ? (byte)0x80 : (byte)0)
			| (nonRepudiation ? (byte)0x40 : (byte)0)
			| (keyEncipherment ? (byte)0x20 : (byte)0)
			| (dataEncipherment ? (byte)0x10 : (byte)0)
			| (keyAgreement ? (byte)8 : (byte)0)
			| (keyCertSign ? (byte)4 : (byte)0)
			| (crlSign ? (byte)2 : (byte)0));
		this.value = new AsnOctetStringWithTag((byte)1, new byte[] {byte1});
	}
	
	/** Returns the bytes of the key usage bit string: digitalSignature is 0x80 of the first byte. */
	public byte[] getFlags()
	{
		// For a parsed extension these are the original octets, for a built one the single octet
		// from the second constructor.
		return ((AsnOctetStringWithTag) value).getBitOctets();
	}

	/** Get digitalSignature flag. */
	public boolean isDigitalSignature()
	{
		return digitalSignature;
	}
	
	/** Get nonRepudiation flag. */
	public boolean isNonRepudiation()
	{
		return nonRepudiation;
	}
	
	/** Get keyEncipherment flag. */
	public boolean isKeyEncipherment()
	{
		return keyEncipherment;
	}
	
	/** Get dataEncipherment flag. */
	public boolean isDataEncipherment()
	{
		return dataEncipherment;
	}
	
	/** Get keyAgreement flag. */
	public boolean isKeyAgreement()
	{
		return keyAgreement;
	}
	
	/** Get keyCertSign flag. */
	public boolean isKeyCertSign()
	{
		return keyCertSign;
	}
	
	/** Get crlSign flag. */
	public boolean isCrlSign()
	{
		return crlSign;
	}
	
	/** Get encipherOnly flag. */
	public boolean isEncipherOnly()
	{
		return encipherOnly;
	}
	
	/** Get decipherOnly flag. */
	public boolean isDecipherOnly()
	{
		return decipherOnly;
	}

	@Override
	public String toIndentedString(String firstIndent, boolean indentFirst)
	{
		StringBuilder builder = new StringBuilder();
		// Every set flag appends its text, a line break and this indent, so the last one leaves a
		// dangling break and indent.
		final String indent = firstIndent + "    ";
		
		if (indentFirst)
			builder.append(firstIndent);
		if (digitalSignature)
		{
			builder.append("Generation of digital signatures");
			builder.append('\n');
			builder.append(indent);
		}
		if (nonRepudiation)
		{
			builder.append("Generation of non-repudiation signatures");
			builder.append('\n');
			builder.append(indent);
		}
		if (keyEncipherment)
		{
			builder.append("Encipherment of symmetric keys");
			builder.append('\n');
			builder.append(indent);
		}
		if (dataEncipherment)
		{
			builder.append("Direct data encipherment");
			builder.append('\n');
			builder.append(indent);
		}
		if (keyAgreement)
		{
			builder.append("Key agreement for Diffie/Hellman keys");
			builder.append('\n');
			builder.append(indent);
		}
		if (keyCertSign)
		{
			builder.append("Generation of certificate signatures");
			builder.append('\n');
			builder.append(indent);
		}
		if (crlSign)
		{
			builder.append("Generation of signatures for certificate revocation lists");
			builder.append('\n');
			builder.append(indent);
		}
		if (encipherOnly)
		{
			builder.append("Enciphering data while performing key agreement.");
			builder.append('\n');
			builder.append(indent);
		}
		if (decipherOnly)
		{
			builder.append("Deciphering data while performing key agreement.");
			builder.append('\n');
			builder.append(indent);
		}
		// remove the trailing line break and indent
		if (builder.length() > indent.length())
			builder.setLength(builder.length() - indent.length() - 1);
		// With no flag set the builder holds at most firstIndent, which is shorter than indent, so
		// nothing is cut. Example: empty firstIndent and only keyCertSign set gives the text plus
		// five trailing characters, which the trim removes.
		return builder.toString();
	}
}
